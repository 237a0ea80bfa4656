package com.fenroro.connect.utils

/**
 * Base for companion objects of singletons built from one argument: the first call creates the
 * instance, later calls return it.
 */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        // The fast path takes no lock; @Volatile makes an instance set by another thread visible
        // here.
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator!!(arg).also {
                instance = it
                // The creator is dropped so that what it captured can be collected; the argument
                // of any later call is ignored.
                creator = null
            }
        }
    }
}
