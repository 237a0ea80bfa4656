/*
 * Applies the primary color to the chat screen's widgets, subscribes the activity to its view
 * model's message list and appointment detail, then starts both fetches for
 * activity.appointmentId. It finally either reuses an already running connection or goes through
 * permission validation. The observers are attached before the fetches start. All the state it
 * reads and writes lives on the passed activity.
 */
package com.fenroro.connect.ui.call

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer
import com.fenroro.connect.R
import com.fenroro.connect.extension.toast
import com.fenroro.connect.mvvm.Status

class AppConfigurationRunnable(private val activity: VideoChatActivity, private val primaryColorInt: Int) : Runnable {
    override fun run() {
        // Tint lists need API 21, so older devices keep the default progress color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.chatProgressBar.progressTintList = ColorStateList.valueOf(Color.WHITE)
        }

        activity.mChatAdapter.primaryColor = primaryColorInt
        activity.fabSend.backgroundTintList = ColorStateList.valueOf(primaryColorInt)
        // On API 21 and up the attachment icon is tinted through imageTintList. Below that, a
        // SRC_ATOP color filter recolors its drawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.findViewById<AppCompatImageButton>(R.id.fab_attachment).imageTintList = ColorStateList.valueOf(primaryColorInt)
        } else {
            activity.findViewById<AppCompatImageButton>(R.id.fab_attachment).colorFilter =
                PorterDuffColorFilter(primaryColorInt, PorterDuff.Mode.SRC_ATOP)
        }
        activity.viewModel.appointmentMessages.observe(activity, Observer {
            // A successful list is appended to the adapter. The bar is visible only while the
            // status is LOADING, so both success and error hide it.
            if (it.status == Status.SUCCESS) activity.mChatAdapter.addItems(it.data!!.toMutableList())
            activity.chatProgressBar.visibility = if (it.status == Status.LOADING) View.VISIBLE else View.GONE
        })

        activity.viewModel.appointmentDetail.observe(activity, Observer {
            activity.hideProgressDialog()
            when {
                it.status == Status.SUCCESS -> {
                    activity.lastApptStatus = it.data?.apptStatus
                    // While activity.service is null, the status label shows the appointment
                    // status, or the offline string when that status is null.
                    if (activity.service == null) {
                        activity.textCallUserStatus.text = activity.lastApptStatus ?: activity.getString(R.string.label_offline)
                    }
                    activity.appointmentDetail = it.data!!
                }
                // A failed detail load toasts the error message, or a fixed fallback text, and
                // closes the screen.
                it.status == Status.ERROR -> {
                    activity.toast(it.exception?.errorMessage ?: "Appointment Details not found")
                    activity.finish()
                }
            }
        })
        activity.viewModel.fetchAppointmentDetail(activity.appointmentId)
        activity.viewModel.fetchAppointmentMessages(activity.appointmentId)
        // keyInChat chooses between resuming the running connection and starting with the
        // permission check.
        if (activity.keyInChat) activity.initAlreadyRunningConnection() else activity.validatePermission()
    }
}
