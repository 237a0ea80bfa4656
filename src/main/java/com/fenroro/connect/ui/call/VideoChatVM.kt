/*
 * Holds the video chat screen's appointment data. The appointment detail and message list are
 * fetched through the repository and exposed as read-only LiveData wrapped in Resource.
 * Single-message fetches and multipart uploads report to a caller-supplied callback instead. Every
 * request goes through SingleCallbackWrapper with the shared baseView and one CompositeDisposable,
 * which is disposed when the view model is cleared. publishMessage builds a JSON packet that
 * points at a stored message and hands it to the PubNub manager for a channel.
 */
package com.fenroro.connect.ui.call

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.message.AppointmentDetail
import com.fenroro.connect.model.message.ApptMessage
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.mvvm.Resource
import com.fenroro.connect.network.SingleCallbackWrapper
import io.reactivex.disposables.CompositeDisposable
import okhttp3.MultipartBody
import org.json.JSONObject

class VideoChatVM(private val dataManager: IDataManager, var baseView: IBaseView)
    : ViewModel() {

    /**
     * This one container is handed to every SingleCallbackWrapper below and is disposed in
     * onCleared.
     */
    private val disposable = CompositeDisposable()
    private val repository = DataRepository.getInstance(dataManager)
    /**
     * The mutable backing fields stay private, so only this class can post states and observers
     * get the LiveData views.
     */
    private val _appointmentMessages = MutableLiveData<Resource<List<ApptMessage>>>()
    val appointmentMessages: LiveData<Resource<List<ApptMessage>>> = _appointmentMessages
    private val _appointmentDetail = MutableLiveData<Resource<AppointmentDetail>>()
    val appointmentDetail: LiveData<Resource<AppointmentDetail>> = _appointmentDetail

    /**
     * Unlike fetchAppointmentMessages, no loading state is posted first, so observers see only
     * success or error.
     */
    fun fetchAppointmentDetail(appointmentId: Int) {
        repository.getAppointmentDetail(appointmentId)
                .subscribe(object :
                        SingleCallbackWrapper<AppointmentDetail>(baseView, disposable) {

                    override fun onSuccess(data: AppointmentDetail) {
                        _appointmentDetail.value = Resource.success(data)
                    }

                    override fun onApiError(e: ApiServiceException) {
                        _appointmentDetail.value = Resource.error(e)
                    }
                })
    }

    fun fetchAppointmentMessages(appointmentId: Int) {
        // Loading is emitted before the request so the screen can show progress; setting value
        // directly requires the main thread.
        _appointmentMessages.value = Resource.loading()
        repository.getAppointmentMessages(appointmentId)
                .subscribe(object :
                        SingleCallbackWrapper<List<ApptMessage>>(baseView, disposable) {

                    override fun onSuccess(data: List<ApptMessage>) {
                        _appointmentMessages.value = Resource.success(data)
                    }

                    override fun onApiError(e: ApiServiceException) {
                        _appointmentMessages.value = Resource.error(e)
                    }
                })
    }

    /**
     * Results go straight to the callback rather than to LiveData, so each caller gets its own
     * one-off answer and nothing is cached here.
     */
    fun fetchAppointmentMessage(appointmentId: Int, apptMessageId: Int, callback: (Resource<ApptMessage>) -> Unit) {
        repository.getAppointmentMessage(appointmentId, apptMessageId)
                .subscribe(object :
                        SingleCallbackWrapper<ApptMessage>(baseView, disposable) {

                    override fun onSuccess(data: ApptMessage) {
                        callback(Resource.success(data))
                    }

                    override fun onApiError(e: ApiServiceException) {
                        callback(Resource.error(e))
                    }
                })
    }

    /**
     * The multipart body is passed through as built by the caller; the stored message comes back
     * through the callback.
     */
    fun sendAppointmentMessagePart(multipartBody: MultipartBody, callback: (Resource<ApptMessage>) -> Unit) {
        repository.sendAppointmentMessagePart(multipartBody)
                .subscribe(object :
                        SingleCallbackWrapper<ApptMessage>(baseView, disposable) {

                    override fun onSuccess(data: ApptMessage) {
                        callback(Resource.success(data))
                    }

                    override fun onApiError(e: ApiServiceException) {
                        callback(Resource.error(e))
                    }
                })
    }

    /**
     * The packet is shaped as {"packet":{"usermsg":{msg_uuid, appointment_id,
     * appointment_message_id, msg_timestamp}}, "number": userName}, so only ids and a timestamp
     * are sent and not the message content.
     */
    fun publishMessage(userName: String, channel: String, data: ApptMessage) {
        Log.d("VideoChatActivity", "userName - $userName = $channel")
        try {
            val msgObject = JSONObject()
            msgObject.put("msg_uuid", dataManager.uuid)
            msgObject.put("appointment_id", data.appointmentId)
            msgObject.put("appointment_message_id", data.id)
            msgObject.put("msg_timestamp", System.currentTimeMillis())
            val userMsgObject = JSONObject()
            userMsgObject.put("usermsg", msgObject)
            val packetObject = JSONObject()
            packetObject.put("packet", userMsgObject)
            packetObject.put("number", userName)
            Log.d("VideoChatActivity", "userName - $userName and $channel -> message = $packetObject")
            dataManager.pubNubManager.publishMessage(channel, packetObject)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("VideoChatActivity", "Error - ${e.message}")
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The check skips disposing a container that is already disposed.
        if (!disposable.isDisposed)
            disposable.dispose()
    }
}
