package com.fenroro.connect.mvvm

import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable

/**
 * Holds the subscriptions of a view model and disposes them when it is cleared.
 */
abstract class BaseViewModel : ViewModel() {
    protected val compositeDisposable = CompositeDisposable()

    override fun onCleared() {
        // clear() disposes every subscription but leaves the container usable, unlike dispose().
        compositeDisposable.clear()
        super.onCleared()
    }
}
