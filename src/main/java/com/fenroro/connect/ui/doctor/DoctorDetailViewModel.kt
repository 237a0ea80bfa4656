/*
 * Loads one doctor's detail for a screen. fetchDoctorDetail subscribes to the repository call
 * through a CallbackWrapper built with baseView and the shared CompositeDisposable, then publishes
 * a result to doctorDetail or an API error message to errorMessage. onCleared disposes that
 * container when the ViewModel is destroyed.
 */
package com.fenroro.connect.ui.doctor

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.doctor.DoctorDetailResponse.Data
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.network.CallbackWrapper
import io.reactivex.disposables.CompositeDisposable

class DoctorDetailViewModel(dataManager: IDataManager, var baseView: IBaseView) : ViewModel() {

    private val repository: DataRepository = DataRepository.getInstance(dataManager)
    private val disposable = CompositeDisposable()

    private val _errorMessage = MutableLiveData<String>()
    /**
     * Observers get the read-only LiveData view, while only this class writes through the private
     * mutable field.
     */
    var errorMessage: LiveData<String> = _errorMessage
    private val _doctorDetail = MutableLiveData<Data>()
    var doctorDetail: LiveData<Data> = _doctorDetail

    fun fetchDoctorDetail(id: Int) {
        repository.getDoctorDetail(id).subscribe(object : CallbackWrapper<Data>(baseView, disposable) {
            override fun onSuccess(t: Data) {
                // LiveData's value setter must run on the main thread, so this relies on the
                // callback arriving there.
                _doctorDetail.value = t
            }

            override fun onApiError(t: ApiServiceException) {
                _errorMessage.value = t.message
            }
        })
    }

    override fun onCleared() {
        super.onCleared()
        Log.d("DoctorDetailVM", "####onCleared")
        // The check means dispose runs only if the container has not already been disposed.
        if (!disposable.isDisposed) {
            disposable.dispose()
        }
    }
}
