/*
 * Loads one speciality's details and publishes each stage to observers as a Resource in LiveData.
 * fetchSpecialityDetail first sets loading, then subscribes to the repository stream through a
 * CallbackWrapper that is given the view and the shared CompositeDisposable. Its callbacks replace
 * the loading state with success or error. onCleared disposes that composite when the view model
 * is cleared.
 */
package com.fenroro.connect.ui.speciality.detail

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.speciality.SpecialityDetailResponse
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.mvvm.Resource
import com.fenroro.connect.network.CallbackWrapper
import androidx.lifecycle.ViewModelProvider
import com.fenroro.connect.helper.VMFactory
import com.fenroro.connect.ui.BaseActivity
import io.reactivex.disposables.CompositeDisposable

class SpecialityDetailViewModel(dataManager: IDataManager, var baseView: IBaseView) :
    ViewModel() {

    private val disposable = CompositeDisposable()
    private val repository: DataRepository = DataRepository.getInstance(dataManager)
    /**
     * Private mutable holder; observers only see it through the read-only specialityDetail.
     */
    private val _specialityDetail = MutableLiveData<Resource<SpecialityDetailResponse.Data>>()
    val specialityDetail: LiveData<Resource<SpecialityDetailResponse.Data>>
        get() = _specialityDetail


    fun fetchSpecialityDetail(id: Int) {
        // Set synchronously before subscribing so observers see loading first; setting value must
        // happen on the main thread, and the callbacks below set it the same way.
        _specialityDetail.value = Resource.loading()
        repository.getSpecialityDetail(id)
            .subscribe(
                object :
                    CallbackWrapper<SpecialityDetailResponse.Data>(baseView,
                        disposable) {
                    override fun onSuccess(t: SpecialityDetailResponse.Data) {
                        // A result replaces the loading state, so observers leave loading on
                        // either outcome handled here.
                        _specialityDetail.value = Resource.success(t)
                    }

                    override fun onApiError(t: ApiServiceException) {
                        // The ApiServiceException travels inside Resource.error, so observers can
                        // read it.
                        _specialityDetail.value = Resource.error(t)
                    }

                }
            )
    }

    override fun onCleared() {
        super.onCleared()
        Log.d("ServiceDetailVM", "####onCleared")
        // Disposing the composite ends any subscriptions it holds, so they can no longer set
        // values after the view model is cleared.
        if (!disposable.isDisposed) {
            disposable.dispose()
        }
    }
}

/**
 * Builds the screen's view model with the screen's data manager, the screen being its view.
 */
fun specialityDetailViewModelFactory(activity: BaseActivity): ViewModelProvider.Factory =
    VMFactory.viewModelFactory { SpecialityDetailViewModel(activity.dataManager, activity) }
