/*
 * Exposes a notification list, a single notification's detail and an error text as read-only
 * LiveData, filling them from repository streams. Each fetch subscribes with a CallbackWrapper
 * that is given the current baseView and the shared CompositeDisposable. Success writes the
 * payload into the matching LiveData, while any API error from either fetch writes its message
 * into the one errorMessage stream. onCleared clears the composite when the ViewModel is
 * destroyed.
 */
package com.fenroro.connect.ui.notification

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.notification.NotificationResponse
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.network.CallbackWrapper

import io.reactivex.disposables.CompositeDisposable

class NotificationViewModel(
    dataManager: IDataManager,
    var baseView: IBaseView
) : ViewModel() {

    private val repository: DataRepository = DataRepository.getInstance(dataManager)
    /**
     * Shared by every subscription made here and cleared only in onCleared.
     */
    private val disposable = CompositeDisposable()

    private val _list = MutableLiveData<List<NotificationResponse.Data>>()
    var list: LiveData<List<NotificationResponse.Data>> = _list

    private val _detail = MutableLiveData<NotificationResponse.Data>()
    var detail: LiveData<NotificationResponse.Data> = _detail

    private val _errorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String> = _errorMessage

    fun fetchNotifications() {
        repository.getNotifications()
            .subscribe(object : CallbackWrapper<List<NotificationResponse.Data>>(baseView, disposable) {
                // LiveData.setValue is used, so this callback must arrive on the main thread.
                override fun onSuccess(t: List<NotificationResponse.Data>) {
                    _list.value = t
                }

                // Both fetch methods report errors through this same stream, so observers cannot
                // tell which request failed.
                override fun onApiError(t: ApiServiceException) {
                    _errorMessage.value = t.message
                }
            })
    }

    fun fetchNotificationDetail(id: Int) {
        repository.getNotification(id)
            .subscribe(object : CallbackWrapper<NotificationResponse.Data>(baseView, disposable) {
                override fun onSuccess(t: NotificationResponse.Data) {
                    _detail.value = t
                }

                override fun onApiError(t: ApiServiceException) {
                    _errorMessage.value = t.message
                }
            })
    }

    override fun onCleared() {
        super.onCleared()
        // clear() disposes the subscriptions but leaves the composite usable, so isDisposed stays
        // false after this call.
        if (!disposable.isDisposed){
            disposable.clear()
        }
    }
}
