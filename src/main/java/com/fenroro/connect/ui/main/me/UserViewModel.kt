/*
 * Loads user appointments, questions and point transactions from the repository and publishes each
 * result through LiveData for the views. Every fetch subscribes with a CallbackWrapper that
 * receives baseView and the one CompositeDisposable. onSuccess writes the result to the matching
 * LiveData, and onApiError writes the message to errorMessage, which all three fetches share.
 * onCleared disposes the composite when the owning ViewModelStore clears the model.
 */
package com.fenroro.connect.ui.main.me

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.message.DMCAppointmentResponse
import com.fenroro.connect.model.message.MessageDetail
import com.fenroro.connect.model.user.UserDetail
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.network.CallbackWrapper
import com.fenroro.connect.ui.main.me.point.PointDataSet

import io.reactivex.disposables.CompositeDisposable

class UserViewModel(dataManager: IDataManager, var baseView: IBaseView) : ViewModel() {
    private val repository = DataRepository.getInstance(dataManager)
    /**
     * Shared by every CallbackWrapper created here and disposed in onCleared.
     */
    private val disposable = CompositeDisposable()
    private val _userDetails = MutableLiveData<UserDetail>()
    private val _userAppointments = MutableLiveData<List<DMCAppointmentResponse.Data>>()
    private val _userMessages = MutableLiveData<List<MessageDetail>>()
    private val _pointDataSet = MutableLiveData<PointDataSet>()
    private val _errorMessage = MutableLiveData<String>()

    val userDetails: MutableLiveData<UserDetail> = _userDetails
    val userAppointments: MutableLiveData<List<DMCAppointmentResponse.Data>> = _userAppointments
    val userMessages: MutableLiveData<List<MessageDetail>> = _userMessages
    val userPoints: MutableLiveData<PointDataSet> = _pointDataSet
    /**
     * Only errorMessage is exposed as read-only LiveData; the other public fields are typed as
     * MutableLiveData.
     */
    val errorMessage: LiveData<String> = _errorMessage

    fun fetchUserAppointments() {
        // The LiveData object itself is passed, not its current value.
        repository.getDMCAppointments(_userDetails).subscribe(object :
            CallbackWrapper<List<DMCAppointmentResponse.Data>>(baseView, disposable) {
            override fun onSuccess(t: List<DMCAppointmentResponse.Data>) {
                // Assigning value uses setValue, which must run on the main thread, so the
                // repository stream has to deliver results there.
                _userAppointments.value = t
            }
            override fun onApiError(t: ApiServiceException) {
                // One error stream serves all fetches, so an observer cannot tell which request
                // failed.
                _errorMessage.value = t.errorMessage
            }
        })
    }

    fun fetchUserQuestions() {
        repository.getQuestions().subscribe(object :
            CallbackWrapper<List<MessageDetail>>(baseView, disposable) {
            override fun onSuccess(t: List<MessageDetail>) {
                _userMessages.value = t
            }
            override fun onApiError(t: ApiServiceException) {
                _errorMessage.value = t.errorMessage
            }
        })
    }

    /**
     * Each call opens a new subscription; repeated refreshes can overlap, and each result that
     * arrives overwrites the points value.
     */
    fun fetchPoints() {
        repository.getPointSectionTransactions().subscribe(object :
            CallbackWrapper<PointDataSet>(baseView, disposable) {
            override fun onSuccess(t: PointDataSet) {
                _pointDataSet.value = t
            }
            override fun onApiError(t: ApiServiceException) {
                _errorMessage.value = t.errorMessage
            }
        })
    }

    override fun onCleared() {
        super.onCleared()
        Log.d("UserVM", "####onCleared")
        // The guard keeps dispose from running on a composite that is already disposed.
        if (!disposable.isDisposed) disposable.dispose()
    }
}
