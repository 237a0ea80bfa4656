/*
 * Shows one message and its reply, found by an id passed in the launching intent, and lets the
 * user archive that message. onCreate checks the id, styles the toolbar and buttons, and binds the
 * view fields. It then builds the view model, starts the detail fetch and observes the result. A
 * successful load goes to onBindView, which fills the sender and reply bubbles. The archive button
 * asks for confirmation before calling the view model. When archiving succeeds, the activity
 * returns RESULT_OK to its caller and closes.
 */
package com.fenroro.connect.ui.main.me

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.fenroro.connect.R
import com.fenroro.connect.extension.colorizeToolbar
import com.fenroro.connect.extension.isInternetConnected
import com.fenroro.connect.extension.setButtonDrawable
import com.fenroro.connect.extension.setChatBackgroundTint
import com.fenroro.connect.extension.toast
import com.fenroro.connect.helper.VMFactory
import com.fenroro.connect.model.message.MessageDetail
import com.fenroro.connect.mvvm.Status
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.utils.LocaleHelper
import com.fenroro.connect.utils.StyleUtil

class ViewReplyActivity : BaseActivity() {

    /**
     * Zero stands for "no id given"; onCreate treats any value of zero or below as a missing
     * message.
     */
    private var messageId = 0

    private lateinit var viewModel: ViewReplyViewModel

    private lateinit var textType: TextView
    private lateinit var textDoctor: TextView
    private lateinit var textService: TextView
    private lateinit var textAppointmentDate: TextView
    private lateinit var textAppointmentTime: TextView
    private lateinit var textMessage: TextView
    private lateinit var textSentDateTime: TextView
    private lateinit var senderMsgContainer: ConstraintLayout
    private lateinit var replyContainer: ConstraintLayout
    private lateinit var textReply: TextView
    private lateinit var textReplyDateTime: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView.setBackgroundColor(ContextCompat.getColor(this, R.color.card_background_color))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_reply)

        // A missing extras bundle and a missing key both end up as 0, so both are rejected by the
        // check below.
        messageId = intent.extras?.getInt(MESSAGE_ID) ?: 0

        // Returning here means no view is looked up and no fetch starts for an invalid id.
        if (messageId <= 0) {
            toast("Message not found")
            onBackPressed()
            return
        }

        StyleUtil.statusBarLightMode(this, true)

        val actionColor = dataManager.sharedPreferenceManager.actionColor
        val primaryColor = dataManager.sharedPreferenceManager.primaryColor

        val toolbar = findViewById<Toolbar>(R.id.app_toolbar)
        toolbar.colorizeToolbar(primaryColor)
        setUpToolbar(toolbar)

        findViewById<ConstraintLayout>(R.id.btn_archived).apply {
            setButtonDrawable(actionColor)

            setOnClickListener(::onClickArchived)
        }

        findViewById<ConstraintLayout>(R.id.btn_close).apply {
            setButtonDrawable(actionColor)

            setOnClickListener {
                onBackPressed()
            }
        }

        textType = findViewById(R.id.text_type)
        textDoctor = findViewById(R.id.text_doctor)
        textService = findViewById(R.id.text_service)
        textAppointmentDate = findViewById(R.id.text_appointment_date)
        textAppointmentTime = findViewById(R.id.text_appointment_time)
        textMessage = findViewById(R.id.text_message)
        textSentDateTime = findViewById(R.id.text_sender_date)
        senderMsgContainer = findViewById(R.id.sender_msg_container)
        replyContainer = findViewById(R.id.reply_container)
        textReply = findViewById(R.id.text_reply)
        textReplyDateTime = findViewById(R.id.text_reply_date_time)

        // The factory is used only when the provider has no model stored yet for this activity.
        val factory = VMFactory.create {
            ViewReplyViewModel(dataManager, this)
        }
        // A model kept across a configuration change is handed this activity in place of the old one.
        viewModel = ViewModelProvider(this, factory)
                .get(ViewReplyViewModel::class.java).also { it.baseView = this }

        // LiveData gives a newly attached observer its latest value, so a result that arrives
        // before observe runs is still delivered.
        viewModel.fetchMessageDetail(messageId)
        viewModel.detail.observe(this, Observer { resource ->

            when(resource.status) {
                Status.LOADING -> showProgressDialog()

                // A failed load closes the screen, so the user never sees an empty message.
                Status.ERROR -> {
                    hideProgressDialog()
                    toast("Message not found")
                    onBackPressed()
                }

                Status.SUCCESS -> {
                    hideProgressDialog()
                    // On SUCCESS the data is assumed non-null; a null value would throw here.
                    onBindView(resource.data!!)
                }

                else -> { }
            }

        })
    }

    /**
     * Takes a View so that it fits OnClickListener when passed as ::onClickArchived; the view
     * itself is not read.
     */
    private fun onClickArchived(view: View) {
        if (!isInternetConnected()) {
            toast(getString(R.string.msg_no_connection))
            return
        }

        // markArchive reports LOADING, ERROR and SUCCESS through the callback below. Only SUCCESS
        // sets a result and ends the activity.
        val dialog = AlertDialog.Builder(this)
                .setMessage("Are you sure you want to mark this message as archive?")
                .setPositiveButton("Confirm") { dialog, which ->
                    viewModel.markArchive(messageId) { resource ->
                        when(resource.status) {
                            Status.LOADING -> {
                                showProgressDialog()
                            }

                            Status.ERROR -> {
                                hideProgressDialog()
                                // The error text is forced non-null, so an error with no exception
                                // or no message would throw.
                                toast(resource.exception?.errorMessage!!)
                            }

                            Status.SUCCESS -> {
                                hideProgressDialog()

                                setResult(Activity.RESULT_OK)
                                toast(resource.data!!)
                                finish()
                            }

                            else -> {}
                        }
                    }
                }
                .setNegativeButton("Cancel") { dialog, which ->
                }
                .create()

        // With both flags off, the dialog can be closed only through Confirm or Cancel.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Each optional field is shown only when its value is non-null and non-empty. ifEmpty { null }
     * turns "" into null, so let is skipped and the view keeps its layout visibility. For example,
     * a doctor fullName of "" leaves textDoctor untouched. This code only makes views visible and
     * never hides them, apart from the reply container.
     */
    private fun onBindView(item: MessageDetail) {
        val rtlEnabled = LocaleHelper.isRtlEnabled(this)

        // setup sender
        item.doctor?.fullName?.ifEmpty { null }?.let { doctor ->
            textDoctor.text = getString(R.string.doctor_concat, doctor)
            textDoctor.visibility = View.VISIBLE
        }
        item.service?.name?.ifEmpty { null }?.let { service ->
            textService.text = getString(R.string.service_concat, service)
            textService.visibility = View.VISIBLE
        }
        item.appointmentDate?.ifEmpty { null }?.let { date ->
            textAppointmentDate.text = getString(R.string.appointment_date_concat, date)
            textAppointmentDate.visibility = View.VISIBLE
        }
        val primaryColor = dataManager.sharedPreferenceManager.primaryColor
        // The two bubble sides swap with layout direction. In left-to-right layouts the sender
        // gets the end bubble and the reply the start bubble; in right-to-left layouts this is
        // reversed.
        senderMsgContainer.background = ContextCompat.getDrawable(
                senderMsgContainer.context,
                if (rtlEnabled) R.drawable.chat_start_bubble else R.drawable.chat_end_bubble)
        senderMsgContainer.setChatBackgroundTint(primaryColor)
        senderMsgContainer.visibility = View.VISIBLE

        // setup replier
        replyContainer.background = ContextCompat.getDrawable(
                replyContainer.context,
                if (rtlEnabled) R.drawable.chat_end_bubble else R.drawable.chat_start_bubble)
        // The reply bubble always uses the fixed grey tint, while the sender bubble follows the
        // stored primary color.
        replyContainer.setChatBackgroundTint(ContextCompat.getColor(replyContainer.context, R.color.md_grey_200))

        item.appointmentTime?.ifEmpty { null }?.let { time ->
            textAppointmentTime.text = getString(R.string.appointment_time_concat, time)
            textAppointmentTime.visibility = View.VISIBLE
        }
        if (!item.message.isNullOrEmpty()) {
            textMessage.text = item.message
            textMessage.visibility = View.VISIBLE
        }
        textSentDateTime.text = item.messageSentDate
        textReplyDateTime.text = item.repliedOnDate ?: ""
        // The reply bubble is hidden whenever the reply is null or empty.
        replyContainer.visibility = if (!item.reply.isNullOrEmpty()) View.VISIBLE else View.GONE
        // On API 24 and above, the HTML is parsed with FROM_HTML_MODE_LEGACY; older devices use
        // the deprecated one-argument form. A null reply is parsed as "".
        val reply = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(item.reply ?: "", Html.FROM_HTML_MODE_LEGACY)
        else @Suppress("DEPRECATION")
            Html.fromHtml(item.reply ?: "")
        // SPANNABLE keeps the spans produced by the HTML parser, so formatting in the reply stays
        // in the text.
        textReply.setText(reply, TextView.BufferType.SPANNABLE)
    }

    companion object {
        /**
         * Extras key under which the caller passes the message id as an Int.
         */
        const val MESSAGE_ID = "message_id"
    }

}
