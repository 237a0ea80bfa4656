/*
 * Loads one service's detail by id through the shared repository. It publishes either the result
 * or an API error message as LiveData for the screen to observe. The subscription is given this
 * view model's CompositeDisposable, which is disposed when the view model is cleared.
 */
package com.fenroro.connect.ui.service

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.service.ServiceDetailResponse
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.network.CallbackWrapper

import io.reactivex.disposables.CompositeDisposable

class ServiceDetailViewModel (dataManager: IDataManager,var baseView: IBaseView) : ViewModel(){

    private val repository = DataRepository.getInstance(dataManager)
    private val disposable = CompositeDisposable()
    private val _errorMessage =  MutableLiveData<String>()
    private val _serviceDetail = MutableLiveData<ServiceDetailResponse.Data>()

    fun fetchServiceDetail(id:Int){
        repository.getServiceDetail(id)
            .subscribe(object : CallbackWrapper<ServiceDetailResponse.Data>(baseView = baseView,
                disposable = disposable) {
                // The LiveData value setter must run on the main thread, so the repository stream
                // has to deliver its result there.
                override fun onSuccess(t: ServiceDetailResponse.Data) {
                    _serviceDetail.value = t
                }

                override fun onApiError(t: ApiServiceException) {
                    _errorMessage.value = t.message
                }

            })
    }

    /**
     * Read-only view of the detail; only this class can write to it.
     */
    val serviceDetail:LiveData<ServiceDetailResponse.Data>
        get() = _serviceDetail

    val errorMessage:LiveData<String>
        get() = _errorMessage

    override fun onCleared() {
        super.onCleared()
        Log.d("ServiceDetailVM","####onCleared")
        // Disposing the composite ends the subscriptions tied to it, so no results are pushed
        // after the view model is cleared.
        if(!disposable.isDisposed)
            disposable.dispose()
    }
}
