/*
 * Sends appointment feedback JSON through the data repository as a function the dialog can call,
 * with the progress dialog shown during the request. The subscription is registered with the
 * activity's compositeDisposable through SingleCallbackWrapper.
 */
package com.fenroro.connect.ui.call

import android.app.Dialog
import com.google.gson.JsonObject
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.extension.toast
import com.fenroro.connect.model.appointment.PostApptFeedbackResponse
import com.fenroro.connect.network.SingleCallbackWrapper

class FeedbackSender(private val activity: VideoChatActivity) : (JsonObject, Dialog?) -> Unit {
    override fun invoke(feedback: JsonObject, dialog: Dialog?) {
        activity.showProgressDialog()
        DataRepository.getInstance(activity.dataManager)
            .sendAppointmentFeedback(feedback)
            .subscribe(object : SingleCallbackWrapper<PostApptFeedbackResponse>(activity, activity.compositeDisposable) {
                override fun onSuccess(t: PostApptFeedbackResponse) {
                    activity.hideProgressDialog()
                    activity.toast("Feedback sent successfully")
                    // Only success dismisses the feedback dialog, which may be null. On an API
                    // error the dialog stays open.
                    dialog?.dismiss()
                }

                override fun onApiError(t: ApiServiceException) {
                    activity.hideProgressDialog()
                    activity.toast("Feedback not sent successfully")
                }
            })
    }
}
