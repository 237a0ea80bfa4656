/*
 * Maps a generic response to its message, or a fixed archive confirmation text when the message is
 * null.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.GenericResponse

import io.reactivex.functions.Function

object ArchiveMessageMapper : Function<GenericResponse, String> {
    override fun apply(response: GenericResponse) = response.message ?: "Message has been marked as Archived"
}
