/*
 * Loads the user's appointments, cancels one, and posts appointment feedback, each through a
 * repository call subscribed with a SingleCallbackWrapper. Each wrapper receives baseView and the
 * shared CompositeDisposable, and onCleared disposes that container. The list and the cancel
 * outcome are published as LiveData. The feedback outcome goes only to the callback the caller
 * passes in.
 */
package com.fenroro.connect.ui.main.appointment

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.JsonObject
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.GenericResponse
import com.fenroro.connect.model.appointment.PostApptFeedbackResponse
import com.fenroro.connect.model.message.AppointmentDetail
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.mvvm.Resource
import com.fenroro.connect.network.SingleCallbackWrapper
import io.reactivex.disposables.CompositeDisposable

class MyAppointmentVM(dataManager: IDataManager, var baseView: IBaseView) : ViewModel() {
    private val repository = DataRepository.getInstance(dataManager)
    private val disposable = CompositeDisposable()

    /**
     * On success it holds Resource.success with the list; on an ApiServiceException it holds
     * Resource.error. Each fetch replaces the previous value.
     */
    val userAppointments = MutableLiveData<Resource<List<AppointmentDetail>>>()
    /**
     * Writable only inside this class; observers read it through cancelStatus.
     */
    private val cancelAppointmentResponse = MutableLiveData<Boolean>()
    val cancelStatus: LiveData<Boolean> get() = cancelAppointmentResponse

    fun fetchUserAppointments(){
        repository.getAppointments()
                .subscribe(object : SingleCallbackWrapper<List<AppointmentDetail>>(baseView, disposable) {
                    override fun onSuccess(t: List<AppointmentDetail>) {
                        // LiveData.setValue must be called on the main thread, so this callback
                        // has to be delivered there.
                        userAppointments.value = Resource.success(t)
                    }
                    override fun onApiError(t: ApiServiceException) {
                        userAppointments.value = Resource.error(t)
                    }
                })
    }

    override fun onCleared() {
        super.onCleared()
        Log.d("UserVM", "####onCleared")
        // Disposing ends every subscription added to the container, and a disposed
        // CompositeDisposable also disposes anything added to it afterward.
        if (!disposable.isDisposed) {
            disposable.dispose()
        }
    }

    fun cancelAppointment(appointmentId: Int){
        repository.cancelAppointment(appointmentId)
                .subscribe(object : SingleCallbackWrapper<GenericResponse>(baseView, disposable) {
                    override fun onSuccess(t: GenericResponse) {
                        // True only for a successful cancel and false on an ApiServiceException.
                        // The value carries no appointmentId.
                        cancelAppointmentResponse.value = true
                    }
                    override fun onApiError(t: ApiServiceException) {
                        cancelAppointmentResponse.value = false
                    }
                })
    }


    /**
     * Unlike the other calls, this one stores nothing in LiveData: the caller gets true on success
     * or false on an ApiServiceException through the callback, on whatever thread the wrapper
     * calls back on.
     */
    fun sendAppointmentFeedback(jsonObject: JsonObject,
                                callback: (Boolean) -> Unit
                                ){
        repository.sendAppointmentFeedback(jsonObject)
                .subscribe(object : SingleCallbackWrapper<PostApptFeedbackResponse>(baseView, disposable) {
                    override fun onSuccess(t: PostApptFeedbackResponse) {
                        callback(true)
                    }
                    override fun onApiError(t: ApiServiceException) {
                        callback(false)
                    }
                })
    }
}
