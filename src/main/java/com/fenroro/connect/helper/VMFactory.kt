/*
 * Builds a ViewModelProvider.Factory from a lambda, exposed under several names that all return
 * the same kind of factory.
 */
package com.fenroro.connect.helper

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

object VMFactory {
    /**
     * create ignores modelClass and returns whatever f builds, so the caller must request the same
     * type VM.
     */
    inline fun <reified VM : ViewModel> viewModelFactory(crossinline f: () -> VM) = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = f() as T
    }

    // the same factory under the names the screens call it by
    inline fun <reified VM : ViewModel> create(crossinline f: () -> VM) = viewModelFactory(f)
    inline fun <reified VM : ViewModel> getFactory(crossinline f: () -> VM) = viewModelFactory(f)
    inline operator fun <reified VM : ViewModel> invoke(crossinline f: () -> VM) = viewModelFactory(f)
}
