package com.fenroro.connect.network

import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.mvvm.ICredentialCallback
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver

/**
 * Observer of an API call, kept in the given disposables. With a view, an unauthorised error
 * signs the member out (503: offline mode); every other error goes to onApiError.
 */
abstract class CallbackWrapper<T : Any>(
    private val baseView: ICredentialCallback? = null,
    disposable: CompositeDisposable
) : DisposableObserver<T>() {

    init {
        // Registers itself on construction, so clearing the view model disposes even calls still
        // in flight.
        disposable.add(this)
    }

    protected abstract fun onSuccess(t: T)

    protected abstract fun onApiError(t: ApiServiceException)

    /**
     * Called once per emission; an Observable that emits twice calls onSuccess twice.
     */
    override fun onNext(t: T) = onSuccess(t)

    override fun onError(e: Throwable) = ApiErrorRouter.route(e, baseView, ::onApiError)

    /**
     * Completion needs no handling, since results arrive through onNext.
     */
    override fun onComplete() {}
}
