/*
 * Observer for Single API calls, with the same error routing as CallbackWrapper through
 * ApiErrorRouter.
 */
package com.fenroro.connect.network

import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.mvvm.ICredentialCallback
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableSingleObserver

/**
 * CallbackWrapper for a Single.
 */
abstract class SingleCallbackWrapper<T : Any>(
    private val baseView: ICredentialCallback? = null,
    disposable: CompositeDisposable
) : DisposableSingleObserver<T>() {

    /**
     * Registering in init lets the owner's CompositeDisposable cancel the call when it is cleared,
     * even before a result arrives.
     */
    init {
        disposable.add(this)
    }

    /**
     * Kept public to match DisposableSingleObserver's public onSuccess, which subclasses implement
     * directly.
     */
    public abstract override fun onSuccess(t: T)

    protected abstract fun onApiError(t: ApiServiceException)

    override fun onError(e: Throwable) = ApiErrorRouter.route(e, baseView, ::onApiError)
}
