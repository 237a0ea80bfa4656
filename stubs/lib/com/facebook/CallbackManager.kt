package com.facebook

import android.content.Intent

/** Stand-in for the Facebook SDK's CallbackManager: hands a result to the callback registered for its request code. */
class CallbackManager private constructor() {
    private val callbacks = HashMap<Int, (Int, Intent?) -> Unit>()

    internal fun registerCallback(requestCode: Int, callback: (resultCode: Int, data: Intent?) -> Unit) {
        callbacks[requestCode] = callback
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        callbacks[requestCode]?.invoke(resultCode, data) != null

    object Factory {
        fun create() = CallbackManager()
    }
}
