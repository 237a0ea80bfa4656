/*
 * Loads the services for one category from a shared repository and publishes loading, success or
 * error states through LiveData. Each subscription is handed to CallbackWrapper together with the
 * view and a CompositeDisposable, and the CompositeDisposable is cleared when the ViewModel ends.
 */
package com.fenroro.connect.ui.main.service

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.service.ServiceResponse
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.mvvm.Resource
import com.fenroro.connect.network.CallbackWrapper
import io.reactivex.disposables.CompositeDisposable

class ServiceViewModel(dataManager: IDataManager, var baseView: IBaseView) : ViewModel() {
    private val repository = DataRepository.getInstance(dataManager)
    private val disposable = CompositeDisposable()

    private val _services = MutableLiveData<Resource<List<ServiceResponse.Data>>>()
    /**
     * Exposes the state as read-only LiveData so observers cannot set values.
     */
    var services : LiveData<Resource<List<ServiceResponse.Data>>> = _services

    /**
     * Passing refresh = false skips the loading state, so the data already shown stays in place
     * while the reload runs.
     */
    fun fetchServices(categoryId : Int, refresh : Boolean = true){
        if(refresh){
            _services.value = Resource.loading()
        }

        repository.getServices(categoryId)
            .subscribe(object : CallbackWrapper<List<ServiceResponse.Data>>(
                baseView,
                disposable
            ){
                override fun onSuccess(t: List<ServiceResponse.Data>) {
                    _services.value = Resource.success(t)
                }

                // API failures become an error Resource that carries the exception.
                override fun onApiError(t: ApiServiceException) {
                    _services.value = Resource.error(t)
                }

            })

    }

    override fun onCleared() {
        super.onCleared()
        if (!disposable.isDisposed){
            // clear disposes the tracked subscriptions, so no result reaches the LiveData after
            // the ViewModel is gone.
            disposable.clear()
        }
    }
}
