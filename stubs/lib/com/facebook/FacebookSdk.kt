package com.facebook

/**
 * Stand-in for the Facebook SDK's FacebookSdk (com.facebook.android:facebook-core), whose services no
 * registry here serves and whose servers can't be reached: only what the app calls.
 */
object FacebookSdk {
    /** First request code of the stand-in's own results (LoginManager's sign-in). */
    internal const val REQUEST_CODE_OFFSET = 0xfb00

    /** Nothing to load: the stand-in has no app id to check and no server to reach. */
    fun fullyInitialize() {}

    fun isFacebookRequestCode(requestCode: Int) = requestCode in REQUEST_CODE_OFFSET until REQUEST_CODE_OFFSET + 100
}
