/*
 * Message kinds, each carrying a fixed English text in value.
 */
package com.fenroro.connect.model.message

enum class EMessageType(val value: String) {
    QUESTION("Question"), APPOINTMENT("Appointment")
}
