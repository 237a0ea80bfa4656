/*
 * Loads the messages of one appointment through the shared data repository and publishes the
 * outcome as a Resource on LiveData. fetchAppointmentMessages subscribes with a callback wrapper
 * that is given the current baseView and the CompositeDisposable. Its success callback stores the
 * list and its API-error callback stores the exception, and onCleared disposes the composite once
 * the ViewModel is finished.
 */
package com.fenroro.connect.ui.main.appointment.chat

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.message.ApptMessage
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.mvvm.Resource
import com.fenroro.connect.network.SingleCallbackWrapper
import io.reactivex.disposables.CompositeDisposable

/**
 * Results land in appointmentMessages. The screen hands itself in again when it is made anew.
 */
class AppointmentMessageVM(dataManager: IDataManager, var baseView: IBaseView) :
    ViewModel() {

    private val repository = DataRepository.getInstance(dataManager)
    /**
     * Handed to each callback wrapper so that onCleared can end outstanding work with one dispose
     * call.
     */
    private val disposable = CompositeDisposable()

    private val _appointmentMessages = MutableLiveData<Resource<List<ApptMessage>>>()
    val appointmentMessages: MutableLiveData<Resource<List<ApptMessage>>>
        get() = _appointmentMessages

    fun fetchAppointmentMessages(appointmentId: Int) {
        repository.getAppointmentMessages(appointmentId)
            .subscribe(object : SingleCallbackWrapper<List<ApptMessage>>(
                this.baseView,
                disposable
            ) {
                override fun onSuccess(t: List<ApptMessage>) {
                    // Assigning value rather than posting it means this callback has to run on the
                    // main thread.
                    _appointmentMessages.value = Resource.success(t)
                }

                override fun onApiError(t: ApiServiceException) {
                    _appointmentMessages.value = Resource.error(t)
                }

            })
    }

    override fun onCleared() {
        super.onCleared()
        if (!disposable.isDisposed) {
            disposable.dispose()
        }
    }

}
