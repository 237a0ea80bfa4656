/*
 * Builds the row actions for the appointment list owned by a SubAppointmentFragment, working
 * through that fragment's viewModel, listAdapter, mDisposable and baseActivity. A tap on the
 * option icon opens a popup menu whose entries depend on the appointment's flags, and a tap
 * anywhere else in the row starts a video call. The menu entries lead to a details dialog, the
 * edit form, a chat history screen, a feedback dialog or a cancel confirmation. Feedback and
 * cancel report their outcome back through the view model and then update or reload the adapter
 * rows.
 */
package com.fenroro.connect.ui.main.appointment

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenroro.connect.R
import com.fenroro.connect.extension.toast
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.model.IncomingCallResponse
import com.fenroro.connect.model.message.AppointmentDetail
import com.fenroro.connect.ui.call.VideoChatActivity
import com.fenroro.connect.ui.call.dialog.AppointmentInfoDialog
import com.fenroro.connect.ui.call.dialog.ItemInfo
import com.fenroro.connect.ui.call.feedback.CallFeedbackDialog
import com.fenroro.connect.ui.form.AppointmentFormActivity
import com.fenroro.connect.ui.main.appointment.chat.ChatHistoryActivity
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AppointmentItemClickListener(private val fragment: SubAppointmentFragment) :
    OnRecyclerViewClickListener<AppointmentDetail> {

    override fun onItemViewClick(obj: AppointmentDetail, holder: RecyclerView.ViewHolder, view: View, position: Int) {
        when(view.id) {
            R.id.img_option -> {
                // PopupMenu
                popupMenu(obj, view, position)
            }
            else -> {
                // The call screen gets everything it needs from this appointment: the pubnub user
                // name, the appointment id, the doctor's name and the patient user name.
                val callResponse =
                    IncomingCallResponse(obj.pubnubUsername, appointmentId = obj.id,
                        doctorFullName = obj.doctor?.fullName, userName = obj.patientUserName)
                val intent = Intent(fragment.baseActivity, VideoChatActivity::class.java)
                intent.putExtra("com.fenroro.connect.CALL_RESPONSE", callResponse)
                fragment.startActivity(intent)
            }
        }
    }

    private fun popupMenu(obj: AppointmentDetail, view: View, position: Int) {
        // LinkedHashMap keeps insertion order, so the menu reads View, Edit, Cancel, Feedback,
        // Conversation.
        // View is always added, so the map is never empty.
        val menuMap = LinkedHashMap<Int, String>()

        // View Details
        menuMap[R.id.item_view] = fragment.getString(R.string.label_view_details)

        // Edit Appointment
        if (obj.isEditable()) {
            menuMap[R.id.item_edit] = fragment.getString(R.string.label_edit_appt)
        }

        // Cancel Appointment
        if (obj.isCancelable()) {
            menuMap[R.id.item_cancel] = fragment.getString(R.string.label_cancel_appt)
        }

        // Share Feedback
        if (obj.getCanShareFeedback()) {
            menuMap[R.id.item_share_feedback] = "Share Feedback"
        }

        // View Conversation
        menuMap[R.id.item_conversation] = "View Conversation"

        // Each key is an item id, which the click listener below uses to pick the action.
        if (menuMap.size > 0) {
            val popupMenu = PopupMenu(view.context, view)
            for (entry in menuMap) {
                popupMenu.menu.add(0, entry.key, 0, entry.value)
            }

            popupMenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.item_view -> viewAppointment(obj)
                    R.id.item_edit -> editAppointment(obj)
                    R.id.item_cancel -> cancelAppointment(obj, view)
                    R.id.item_share_feedback -> shareFeedback(obj, position)
                    R.id.item_conversation -> viewConversation(obj)
                }
                // Returning true marks every click as handled, including an id that matches no
                // branch.
                true
            }

            // Show
            popupMenu.show()
        }
    }

    /**
     * Shows at most one feedback dialog. On success it copies the sent rating and comments into
     * this row's model and redraws the row at position, so the list shows them without a reload.
     */
    fun shareFeedback(appointmentDetail: AppointmentDetail, position: Int) {
        try {

            Log.d("VideoChatActivity", "ShowDialogFeedback")
            // Any feedback dialog already showing under the same tag is closed first, so a second
            // tap does not stack two dialogs.
            val dialogFragment = fragment.baseActivity?.supportFragmentManager?.findFragmentByTag("feedback-dialog")
            if (dialogFragment is CallFeedbackDialog) {
                dialogFragment.dismiss()
            }

            val feedbackDialog = CallFeedbackDialog()
            // A missing id is sent as 0.
            feedbackDialog.setAppointmentId(appointmentDetail.id ?: 0)
            feedbackDialog.doctorName = appointmentDetail.doctor?.fullName
            feedbackDialog.rating = appointmentDetail.rating
            feedbackDialog.comments = appointmentDetail.comments

            // The dialog hands back the JSON it built and itself. It stays open on failure so the
            // user can retry, and the progress dialog is hidden in both cases.
            feedbackDialog.callback = { jsonObject, dialog ->
                fragment.baseActivity?.showProgressDialog()
                fragment.viewModel.sendAppointmentFeedback(jsonObject) {
                    if(it) {
                        try {
                            // This reads the same "rating" and "comments" keys that were sent. If
                            // either is missing, the row update is skipped, but the success toast
                            // still shows.
                            appointmentDetail.rating = jsonObject["rating"].asString
                            appointmentDetail.comments = jsonObject["comments"].asString
                            fragment.listAdapter.notifyItemChanged(position)
                        } catch (e: Exception){
                            e.printStackTrace()
                        }
                        fragment.baseActivity?.let { ba ->
                            ba.toast("Feedback sent successfully")
                        }
                        dialog?.dismiss()
                    } else {
                        fragment.baseActivity?.let { ba ->
                            ba.toast("Feedback not sent successfully")
                        }
                    }
                    fragment.baseActivity?.hideProgressDialog()
                }
            }

            feedbackDialog.show(
                checkNotNull(fragment.baseActivity?.supportFragmentManager),
                "feedback-dialog"
            )
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun viewAppointment(obj: AppointmentDetail) {
        // The map comes after observeOn, so the rows are built on the main thread. Only the
        // subscription is added to mDisposable, which onDestroyView clears.
        val disposable = Single.just(obj)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map {  appointmentObj ->
                val list= ArrayList<ItemInfo>()

                // Reference number
                appointmentObj.id?.let { id ->
                    if (id > 0) {
                        list.add(ItemInfo(fragment.getString(R.string.label_ref_no), id.toString()))
                    }
                }

                // Doctor
                val doctorName = appointmentObj.doctor?.fullName
                if (!doctorName.isNullOrEmpty()) {
                    list.add(ItemInfo(fragment.getString(R.string.label_doctor), doctorName))
                } else {
                    // The Doctor row is always present and falls back to the any_doctor text, so
                    // the list holds at least one entry.
                    list.add(ItemInfo(fragment.getString(R.string.label_doctor),
                        fragment.getString(R.string.any_doctor)))
                }

                // Speciality
                val specialization = appointmentObj.speciality?.name
                if (!specialization.isNullOrEmpty()) {
                    list.add(ItemInfo(fragment.getString(R.string.label_speciality), specialization))
                }

                // Requested On
                val createdOn = appointmentObj.createdOn
                if (!createdOn.isNullOrEmpty()) {
                    list.add(ItemInfo(fragment.getString(R.string.label_requested_on), createdOn))
                }

                // Appointment Datetime
                val apptDt = appointmentObj.appointmentDateTime
                if (!apptDt.isNullOrEmpty()) {
                    list.add(ItemInfo(fragment.getString(R.string.label_appt_dt), apptDt))
                }

                // Appointment Type
                val apptType = appointmentObj.appointmentType
                if (!apptType.isNullOrEmpty()) {
                    list.add(ItemInfo(fragment.getString(R.string.label_appt_type), apptType))
                }

                // Appointment Status
                val apptStatus = appointmentObj.apptStatus
                if (!apptStatus.isNullOrEmpty()) {
                    list.add(ItemInfo(fragment.getString(R.string.label_appt_status), apptStatus))
                }

                // Reason for Appt
                val reasonForAppt = appointmentObj.reasonForAppointment
                if (!reasonForAppt.isNullOrEmpty()) {
                    list.add(ItemInfo(fragment.getString(R.string.label_reason_for_appt), reasonForAppt))
                }

                return@map list
            }
            .subscribe({
                if (it.size > 0) {
                    val infoDialog = AppointmentInfoDialog.getInstance()
                    infoDialog.itemInfoList = it

                    // Show Dialog
                    infoDialog.show(
                        checkNotNull(fragment.baseActivity?.supportFragmentManager),
                        "Dialog")
                }
            }, {

            })
        fragment.mDisposable.add(disposable)
    }

    fun editAppointment(obj: AppointmentDetail) {
        // The form opens in edit mode. Its RESULT_OK comes back to
        // SubAppointmentFragment.onActivityResult under APPOINTMENT_REQ_CODE, which clears the
        // list and reloads it.
        val intent = Intent(fragment.baseActivity, AppointmentFormActivity::class.java)
        intent.action = AppointmentFormActivity.ACTION_EDIT_APPOINTMENT
        intent.putExtra(AppointmentFormActivity.APPOINTMENT_DETAILS, obj)
        fragment.startActivityForResult(intent, SubAppointmentFragment.APPOINTMENT_REQ_CODE)
    }

    fun viewConversation(obj: AppointmentDetail) {
        val intent = Intent(fragment.baseActivity, ChatHistoryActivity::class.java)
        intent.putExtra(ChatHistoryActivity.APPOINTMENT_ID, obj.id)
        intent.putExtra(ChatHistoryActivity.DOCTOR_NAME, obj.doctor?.fullName)
        fragment.startActivity(intent)
    }

    fun cancelAppointment(obj: AppointmentDetail, view: View) {
        // Asks for confirmation with the status shown in bold. On yes it sends the cancel request
        // and listens once for its answer on viewModel.cancelStatus.
        val message = "Your appointment is ${obj.apptStatus}. Are you sure you want to cancel it?"

        val spannableString = SpannableString(message)

        // Regex to find the appointment status in the message
        val pattern = "(\\s?(${obj.apptStatus})\\s?)".toRegex()

        // The match may include the space before the status. Starting at first + 1 skips that
        // space, and the end is exclusive. Example: "Your appointment is " is 20 characters, so a
        // 6-letter status gives a match of 19..25 and a bold span of 20 to 26, which covers
        // exactly the status.
        val result: MatchResult? = pattern.find(message, 0)
        if (result != null) {
            spannableString.setSpan(
                StyleSpan(Typeface.BOLD),
                result.range.first + 1,
                result.range.last + 1, 0)
        }

        val cancelDialog = AlertDialog.Builder(view.context)
            .setMessage(spannableString)
            .setPositiveButton(R.string.yes) { _, _ ->
                val cancelObserver = object : Observer<Boolean> {
                    // An earlier cancel's answer is handed over at once when observing starts;
                    // only this cancel's answer counts, and the row goes only when it succeeded.
                    var replayed = fragment.viewModel.cancelStatus.value != null

                    override fun onChanged(t: Boolean?) {
                        if (replayed) {
                            replayed = false
                            return
                        }
                        // A failed cancel keeps the row. Either way the list is reloaded from the
                        // server, and the observer removes itself so a later cancel does not run
                        // it again.
                        if (t == true) fragment.listAdapter.removeItem(obj)
                        fragment.setRefreshing(true)
                        fragment.viewModel.fetchUserAppointments()
                        fragment.viewModel.cancelStatus.removeObserver(this)
                    }
                }
                // The observer is registered before the request is sent, so the answer cannot
                // arrive before anyone is listening. It is tied to the view lifecycle, so it is
                // dropped if the view is destroyed first.
                fragment.viewModel.cancelStatus.observe(fragment.viewLifecycleOwner,
                    cancelObserver)
                fragment.viewModel.cancelAppointment(checkNotNull(obj.id))
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        // The dialog can close only through its buttons, not through back or an outside tap.
        cancelDialog.setCancelable(false)
        cancelDialog.setCanceledOnTouchOutside(false)
        cancelDialog.show()
    }
}
