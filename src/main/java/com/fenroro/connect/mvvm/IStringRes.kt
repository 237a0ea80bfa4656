/*
 * Resolves string resources by id, optionally formatted with arguments.
 */
package com.fenroro.connect.mvvm

import androidx.annotation.StringRes

interface IStringRes {
    fun getStringRes(@StringRes resId: Int): String
    fun getStringRes(@StringRes resId: Int, vararg formatArgs: Any?): String
}
