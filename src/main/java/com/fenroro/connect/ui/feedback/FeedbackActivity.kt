/*
 * Shows a feedback form with a radio group of types and a message field, checks the input when
 * Send is pressed, and passes a FeedbackRequest to FeedbackViewModel, which sends it off the main
 * thread. The activity observes the view model's response and errorMessage LiveData. Either one
 * closes the progress dialog opened on send: a success opens an alert that finishes the activity,
 * and an error is shown as a toast. Colours from the fetched app configuration are applied later
 * through initAppConfiguration.
 */
package com.fenroro.connect.ui.feedback

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenroro.connect.R
import com.fenroro.connect.custom.CardButton
import com.fenroro.connect.custom.FormEditText
import com.fenroro.connect.extension.hideSoftInput
import com.fenroro.connect.extension.setNavigationTint
import com.fenroro.connect.extension.showAlertDialog
import com.fenroro.connect.extension.toast
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.model.feedback.FeedbackRequest
import com.fenroro.connect.model.feedback.FeedbackResponse
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.utils.StyleUtil

class FeedbackActivity : BaseActivity() {

    private lateinit var rgType: RadioGroup
    private lateinit var editMessage: FormEditText
    private lateinit var btnSend: CardButton

    private lateinit var mViewModel: FeedbackViewModel

    override fun onCreate(savedInstanceState: Bundle?) {

        // Set before super.onCreate and setContentView, so the card colour is already behind the
        // layout when it first appears.
        val windowBackground = ContextCompat.getColor(this, R.color.card_background_color)
        window.decorView.setBackgroundColor(windowBackground)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        StyleUtil.statusBarLightMode(this, true)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setUpToolbar(toolbar)

        rgType = findViewById(R.id.rg_support)
        editMessage = findViewById(R.id.edit_message)
        btnSend = findViewById(R.id.btn_send)

        btnSend.setOnClickListener(::onSendClick)

        // create ignores aClass and always builds a FeedbackViewModel with the activity's
        // dataManager, so this factory only suits that class.
        mViewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(aClass: Class<T>): T {
                return FeedbackViewModel(dataManager) as T
            }
        }).get(FeedbackViewModel::class.java)

        // Preselects the feedback option, so checkedRadioButtonId is normally non-negative by the
        // time Send is pressed.
        rgType.check(R.id.rb_feedback)

        mViewModel.response.observe(this, object : Observer<FeedbackResponse> {
            override fun onChanged(response: FeedbackResponse) {
                hideProgressDialog()
                // Falls back to the string resource when the server message is null, and the
                // dialog's button closes the screen.
                showAlertDialog("Success", response.message ?: getString(R.string.msg_feedback_success), DialogInterface.OnClickListener { _, _ ->
                    finish()
                })
            }
        })

        mViewModel.errorMessage.observe(this, object: Observer<String> {
            override fun onChanged(error: String) {
                hideProgressDialog()
                toast(error)
            }
        })

        fetchAppConfiguration()

    }

    override fun initAppConfiguration(configDetail: AppConfigDetail) {
        super.initAppConfiguration(configDetail)
        val primaryColor = configDetail.primaryColorInt
        val accentColor = configDetail.actionColorInt

        val root = findViewById<CoordinatorLayout>(R.id.feedback_root)
        // Queued with post so the colours are applied after the views attach; the lambda uses the
        // two colour values captured above.
        root.post {
            StyleUtil.setStatusBarColor(this, primaryColor)

            val toolbar: Toolbar = findViewById(R.id.toolbar)
            toolbar.setNavigationTint(primaryColor)

            // Only AppCompatRadioButton children are tinted, and any other child of the group is
            // skipped.
            for(r in 0 until rgType.childCount) {
                if(rgType.getChildAt(r) is AppCompatRadioButton) {
                    val radioButton = rgType.getChildAt(r) as AppCompatRadioButton
                    CompoundButtonCompat.setButtonTintList(radioButton, ColorStateList.valueOf(primaryColor))
                }
            }

            editMessage.setTintColor(primaryColor)

            btnSend.updateCardBackgroundColor(accentColor)
        }

    }

    /**
     * Checks run in a fixed order: network, selected button, mapped type string, then a non-blank
     * message. Each failure shows feedback and returns before the progress dialog opens, so only
     * input that passes every check reaches the view model.
     */
    private fun onSendClick(view: View) {

        hideSoftInput(view)

        if(!isNetworkConnected()) {
            toast(getString(R.string.no_network))
            return
        }

        // Clears an earlier "Enter message" error before the checks run again.
        editMessage.error = null

        val rgId = rgType.checkedRadioButtonId
        if(rgId < 0) {
            toast("Select feedback type")
            return
        }

        // Matches the checked radio id against each EFeedbackType's itemId, and gives null when no
        // entry has that id.
        val type = EFeedbackType.values().firstOrNull {
            it.itemId == rgId
        }

        val feedbackType = type?.type

        if(feedbackType == null || feedbackType.isEmpty()) {
            toast("Select feedback type")
            return
        }

        // Drops leading and trailing characters up to and including space, control characters
        // among them, so "  \n hi " becomes "hi" and a message of only whitespace counts as empty.
        val msg = editMessage.text.toString().trim { it <= ' ' }

        if(msg.isEmpty()) {
            editMessage.error = "Enter message"
            return
        }

        val feedbackRequest = FeedbackRequest(feedbackType, msg)

        // The dialog stays open until one of the two observers in onCreate hides it.
        showProgressDialog(R.string.sending)
        mViewModel.sendFeedback(feedbackRequest)

    }
}
