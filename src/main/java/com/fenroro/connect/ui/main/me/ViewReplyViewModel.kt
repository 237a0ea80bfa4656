/*
 * Shows one message's detail as a stream of loading, success or error states, and lets the caller
 * archive that message. fetchMessageDetail posts a loading state, then subscribes to the
 * repository's getMessage through a CallbackWrapper that writes the success or error result into
 * the same LiveData. markArchive follows the same steps but reports each state through a callback
 * the caller passes in. Both requests hand the shared CompositeDisposable to their wrappers, and
 * onCleared clears it when the ViewModel is discarded.
 */
package com.fenroro.connect.ui.main.me

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.message.MessageDetail
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.mvvm.Resource
import com.fenroro.connect.network.CallbackWrapper
import com.fenroro.connect.network.SingleCallbackWrapper

import io.reactivex.disposables.CompositeDisposable

class ViewReplyViewModel(
    dataManager: IDataManager,
    var baseView: IBaseView
) : ViewModel() {
    private val repository: DataRepository = DataRepository.getInstance(dataManager)
    private val disposable = CompositeDisposable()
    private val _detail = MutableLiveData<Resource<MessageDetail>>()
    /**
     * Observers read the states written to _detail through this LiveData type rather than the
     * mutable one.
     */
    var detail: LiveData<Resource<MessageDetail>> = _detail


    fun fetchMessageDetail(id: Int) {
        // Loading is set before the subscription starts, so an observer can show progress before
        // any result comes back.
        _detail.value = Resource.loading()
        repository.getMessage(id)
            .subscribe(object :
                CallbackWrapper<MessageDetail>(
                    baseView,
                    disposable
                ) {
                override fun onSuccess(t: MessageDetail) {
                    _detail.value = Resource.success(t)
                }

                override fun onApiError(t: ApiServiceException) {
                    _detail.value = Resource.error(t)
                }

            })
    }

    override fun onCleared() {
        super.onCleared()
        if (!disposable.isDisposed) {
            // clear() disposes the tracked subscriptions but, unlike dispose(), leaves the
            // container usable.
            disposable.clear()
        }
    }

    fun markArchive(messageId: Int, callback: (resource: Resource<String>) -> Unit) {
        // The loading state is sent straight away, on the caller's thread, before the archive
        // request is made.
        callback(Resource.loading())
        repository.markArchive(messageId)
            .subscribe(object : SingleCallbackWrapper<String>(
                baseView,
                disposable
            ) {
                override fun onApiError(t: ApiServiceException) {
                    callback(Resource.error(t))
                }

                override fun onSuccess(t: String) {
                    callback(Resource.success(t))
                }

            })
    }
}
