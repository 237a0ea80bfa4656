/*
 * Collects a star rating and a comment for one appointment and returns them as a JSON object
 * through callback. Before showing the dialog, the caller sets appointmentId, an optional prefill
 * rating and comments, and the callback. onViewCreated prefills the bar and text and tints the
 * close and submit controls with the activity's action colour. On submit the code checks the
 * network and a non-zero rating, then builds the JSON and passes it to callback along with the
 * dialog.
 */
package com.fenroro.connect.ui.call.feedback

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RatingBar
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.ImageViewCompat
import com.google.gson.JsonObject
import com.fenroro.connect.R
import com.fenroro.connect.custom.CardButton
import com.fenroro.connect.custom.FormEditText
import com.fenroro.connect.extension.hideSoftInput
import com.fenroro.connect.extension.isInternetConnected
import com.fenroro.connect.extension.toast
import com.fenroro.connect.ui.BaseActivity
import android.app.Dialog

class CallFeedbackDialog() : AppCompatDialogFragment() {

    companion object {
        const val TAG = "CallFeedbackDialog"
    }

    /**
     * Stays 0, and is sent as appointment_id, if setAppointmentId is never called.
     */
    private var appointmentId = 0
    /**
     * Prefill given as text and parsed as a float; "4" shows four stars and "Rating 4/5" on a
     * five-star bar.
     */
    var rating: String? = null
    var comments: String? = null
    var doctorName: String? = null
    /**
     * Called on every submit that passes validation; it receives the request body and the current
     * dialog.
     */
    var callback: ((jsonObject: JsonObject, dialog: Dialog?) -> Unit)? = null

    fun getAppointmentId(): Int {
        return appointmentId
    }

    fun setAppointmentId(appointmentId: Int) {
        this.appointmentId = appointmentId
    }


    private lateinit var ratingBar: RatingBar
    private lateinit var editMessage: FormEditText
    private var btnSend: CardButton? = null
    private var baseActivity: BaseActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a BaseActivity; any other context makes this cast throw.
        baseActivity = context as BaseActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_call_feedback, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val textRating = requireView().findViewById<AppCompatTextView>(R.id.text_rating)
        ratingBar = requireView().findViewById(R.id.rating_bar)
        // Read once and used as the denominator in both rating texts.
        val stars = ratingBar.numStars
        // A non-numeric prefill makes toFloat throw; the exception is caught, so the bar and its
        // text keep their layout defaults.
        try {
            // set rating.
            val rating = rating?.toFloat() ?: 0f
            ratingBar.rating = rating
            // toInt truncates, so a prefill of "3.5" fills three and a half stars but the text
            // reads "Rating 3/5".
            textRating.text = String.format("Rating %s/%s", rating.toInt(), stars)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        editMessage = requireView().findViewById(R.id.edit_message)
        editMessage.setText(comments)

        val imgClose = requireView().findViewById<AppCompatImageView>(R.id.img_close)
        imgClose.setOnClickListener {
            dialog?.dismiss()
        }
        // When appConfigDetail is null, the close icon keeps its default tint.
        baseActivity?.appConfigDetail?.let {
            ImageViewCompat.setImageTintList(imgClose, ColorStateList.valueOf(it.actionColorInt))
        }

        btnSend = requireView().findViewById<CardButton>(R.id.btn_submit)
        btnSend?.setOnClickListener { onSendClick(it) }
        baseActivity?.appConfigDetail?.let { btnSend?.updateCardBackgroundColor(it.actionColorInt) }

        // Keeps the text in step with the bar as the user changes it, using the same truncation.
        ratingBar.setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            Log.d(TAG, "Change Listener $rating, $fromUser")
            textRating.text = String.format("Rating %s/%s", rating.toInt(), stars)
        }



    }

    private fun onSendClick(view: View) {
        val activity = requireActivity()
        activity.hideSoftInput(view)
        // The network is checked first, so no JSON is built while offline.
        if (!activity.isInternetConnected()) {
            activity.toast(getString(R.string.no_network))
            return
        }
        // Clears any error still showing on the message field from earlier.
        editMessage.error = null

        // Validating rating
        val rating = ratingBar.rating
        // Zero stars blocks the submit, but an empty comment is allowed.
        if (rating <= 0) {
            activity.toast("Select Rating")
            return
        }

        var message = editMessage.text.toString()
        val jsonObject = JsonObject()
        // The rating is sent as a whole-number string, so 4.5 stars becomes "4", while
        // appointment_id is sent as a number.
        jsonObject.addProperty("rating", rating.toInt().toString())
        jsonObject.addProperty("appointment_id", appointmentId)
        // The trim predicate strips leading and trailing spaces and control characters.
        jsonObject.addProperty("comments", message.trim { it <= ' ' })
        // The dialog does not dismiss itself here, so closing it after a submit is left to the
        // callback.
        callback?.invoke(jsonObject, dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AppCompatDialog(requireContext(), R.style.AppCompatDialogStyle).apply {
            window?.apply {
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                // Gravity is changed on a copy of the attributes and reassigned, because the
                // window applies changed attributes only when they are set again.
                val params = attributes
                params.gravity = Gravity.CENTER_VERTICAL
                attributes = params
            }
        }
    }

    /**
     * Full width and content height, applied each time the fragment starts.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // Set X and Y sizes of parent layout in the dialog
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
