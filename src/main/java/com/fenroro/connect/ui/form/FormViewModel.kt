/*
 * Backs a screen that loads specialities, a speciality's doctors and the user's mobile number, and
 * sends appointment create, edit and question requests through the repository. Results land in
 * private MutableLiveData that the screen observes. Create, edit and question share one success
 * channel, and API errors from specialities, create, edit and question share one error channel.
 * Each network call hands baseView and the shared CompositeDisposable to a callback wrapper, and
 * onCleared disposes that container when the model is cleared.
 */
package com.fenroro.connect.ui.form

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.message.ApptCreateRequest
import com.fenroro.connect.model.message.ApptDetailResponse
import com.fenroro.connect.model.message.QuestionCreateRequest
import com.fenroro.connect.model.message.QuestionResponse
import com.fenroro.connect.model.service.master.ServiceData
import com.fenroro.connect.model.speciality.SpecialityResponse
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.network.CallbackWrapper
import com.fenroro.connect.network.SingleCallbackWrapper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.Collections

/**
 * Each public LiveData is a read-only view of a private MutableLiveData, so only this class sets
 * values. The screen hands itself in again when it is made anew, so a
 * retained model does not keep the one it was built with.
 */
class FormViewModel(dataManager: IDataManager, var baseView:  IBaseView) : ViewModel() {

    private val repository: DataRepository =  DataRepository.getInstance(dataManager)
    /**
     * Holds this model's subscriptions. fetchMobileNumber adds its own directly and the other
     * calls pass the container to their wrappers, so onCleared can cancel pending work in one
     * step.
     */
    private val disposable = CompositeDisposable()

    private val _errorMessage = MutableLiveData<String>()
    public var errorMessage: LiveData<String> = _errorMessage

    private val _success = MutableLiveData<String>()
    /**
     * Shared by bookAppointment, editAppointment and submitQuestion. An observer therefore sees
     * only the latest message and cannot tell from the value which call produced it.
     */
    public var success: LiveData<String> = _success

    private val _serviceData = MutableLiveData<List<ServiceData>>()
    public var serviceData: LiveData<List<ServiceData>> = _serviceData

    private val _specialityList = MutableLiveData<List<SpecialityResponse.Data>>()
    public var specialityList: LiveData<List<SpecialityResponse.Data>> = _specialityList

    private val _mobileNumber = MutableLiveData<String>()
    public var mobileNumber: LiveData<String> = _mobileNumber

    private val _doctors = MutableLiveData<List<SpecialityResponse.Data.Doctor>>()
    val doctors: LiveData<List<SpecialityResponse.Data.Doctor>> get() = _doctors

    /**
     * The empty error handler ignores failures, leaving the previous number, or none, in place. No
     * scheduler is set here, and LiveData.value may only be set on the main thread, so the
     * repository's stream must emit there.
     */
    fun fetchMobileNumber(){
        disposable.add(
            repository.getUserMobileNumber().subscribe({ mobile -> _mobileNumber.value = mobile }, {})
        )
    }

    fun bookAppointment(request: ApptCreateRequest){
        repository.createAppointment(request)
            .subscribe( object: CallbackWrapper<ApptDetailResponse>(baseView, disposable){
                override fun onSuccess(t: ApptDetailResponse) {
                    // A null server message falls back to the fixed confirmation text, so a
                    // successful booking always posts a non-null string.
                    _success.value = t.message ?: "Appointment Requested Successfully"
                }
                override fun onApiError(t: ApiServiceException) {
                    _errorMessage.value = t.message
                }
            })
    }

    fun fetchSpecialityDoctors(id: Int?){
        repository.getSpecialityDoctors(id)
            .subscribe(object: SingleCallbackWrapper<List<SpecialityResponse.Data.Doctor>>(baseView, disposable){
                override fun onSuccess(t: List<SpecialityResponse.Data.Doctor>) {
                    _doctors.value = t
                }
                override fun onApiError(t: ApiServiceException) {
                    // An API error posts an empty list, so the previous speciality's doctors stop
                    // showing. No error message is raised.
                    _doctors.value = Collections.emptyList()
                }
            })
    }

    fun submitQuestion(request: QuestionCreateRequest) {
        repository.createMessage(request)
            .subscribe( object: CallbackWrapper<QuestionResponse>(baseView, disposable){
                override fun onSuccess(t: QuestionResponse) {
                    _success.value = t.message
                }
                override fun onApiError(t: ApiServiceException) {
                    _errorMessage.value = t.message
                }
            })
    }


    override fun onCleared() {
        super.onCleared()
        Log.d("FormViewModel", "####onCleared")
        // The check keeps a repeated onCleared from disposing twice. Once disposed, the container
        // disposes anything added later right away.
        if (!disposable.isDisposed){
            disposable.dispose()
        }
    }

    /**
     * Unlike the other calls, this one sets its own threads. The request runs on the io scheduler
     * and results are delivered on the main thread, where LiveData.value may be set.
     */
    fun getSpecialities() {
        repository.getSpecialities()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: SingleCallbackWrapper<List<SpecialityResponse.Data>>(
                baseView, disposable){
                override fun onSuccess(response: List<SpecialityResponse.Data>) {
                    _specialityList.value = response
                }
                override fun onApiError(t: ApiServiceException) {
                    _errorMessage.value = t.message
                }
            })
    }

    fun editAppointment(request: ApptCreateRequest) {
        repository.editAppointment(request)
            .subscribe( object: CallbackWrapper<ApptDetailResponse>(baseView, disposable){
                override fun onSuccess(t: ApptDetailResponse) {
                    // Uses the same fallback text as bookAppointment, so an edit without a server
                    // message confirms with the wording used for a new request.
                    _success.value = t.message ?: "Appointment Requested Successfully"
                }
                override fun onApiError(t: ApiServiceException) {
                    _errorMessage.value = t.message
                }
            })
    }
}
