/*
 * Collects a free-text question from the user, optionally tied to a service or a doctor passed in
 * through the launching intent, and submits it through FormViewModel. onCreate builds the view
 * model, reads the intent extras into serviceId, doctorId and the header text, and subscribes to
 * the success and errorMessage LiveData before any submit can happen. onClickSubmit validates the
 * text, builds a QuestionCreateRequest and shows a progress dialog, which the observers then hide
 * before showing an alert. On success, confirming the alert sets RESULT_OK and finishes the
 * activity. Theme colors are applied in the initAppConfiguration override, and
 * fetchAppConfiguration is started at the end of onCreate.
 */
package com.fenroro.connect.ui.form

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenroro.connect.R
import com.fenroro.connect.custom.CardButton
import com.fenroro.connect.custom.FormEditText
import com.fenroro.connect.extension.hideSoftInput
import com.fenroro.connect.extension.setNavigationTint
import com.fenroro.connect.extension.showAlertDialog
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.model.message.EMessageType
import com.fenroro.connect.model.message.QuestionCreateRequest
import com.fenroro.connect.model.service.master.DoctorData
import com.fenroro.connect.model.service.master.ServiceData
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.utils.StyleUtil
import java.util.Locale

/**
 *
 * Question form screen.
 *
 * Grab input from user.
 * Check validations.
 * Submit Query.
 * Show alert message.
 * Quit activity.
 *
 */
class QuestionFormActivity : BaseActivity() {

    companion object {
        private const val TAG = "QuestionForm"

        /**
         * Intent extra keys. Only a ServiceData or DoctorData Parcelable is used; any other value
         * under these keys fails the safe cast and is treated as absent.
         */
        const val SERVICE_DETAILS = "service_details"
        const val DOCTOR_DETAILS = "doctor_details"
    }

    private lateinit var editMessage : FormEditText
    private lateinit var textServiceName : TextView

    private lateinit var mViewModel : FormViewModel
    /**
     * Both ids are filled only from the intent extras and stay null otherwise, in which case the
     * request is sent without them.
     */
    private var serviceId : Int? = null
    private var serviceData : ServiceData? = null
    private var doctorId : Int? = null
    private var doctorData : DoctorData? = null

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_question_form)
        StyleUtil.statusBarLightMode(this, true)

        val toolbar = findViewById<Toolbar>(R.id.app_toolbar)
        setUpToolbar(toolbar)

        val viewModelFactory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(aClass : Class<T>) : T =
                FormViewModel(dataManager, this@QuestionFormActivity) as T
        }
        // The factory only runs when the provider has no instance yet, but baseView is reassigned
        // on every onCreate, so it points to the current activity.
        mViewModel = ViewModelProvider(this, viewModelFactory).get(FormViewModel::class.java).also { it.baseView = this }

        findViewById<CardButton>(R.id.btn_submit).setOnClickListener { onClickSubmit(it) }
        textServiceName = findViewById(R.id.text_service_name)
        editMessage = findViewById(R.id.edit_message)

        intent?.let {
            //
            // Service the question is about
            //
            serviceData = it.getParcelableExtra<Parcelable>(SERVICE_DETAILS) as? ServiceData

            serviceData?.let { serviceData ->
                textServiceName.visibility = View.VISIBLE

                // Produces "<ask_question_about_concat> <name>, <category>"; with a null category,
                // %s formats it as the text "null".
                textServiceName.text =
                    String.format(
                            Locale.getDefault(), "%s %s, %s",
                            getString(R.string.ask_question_about_concat),
                            serviceData.name, serviceData.category?.name
                    )

                serviceId = serviceData.id
            }

            //
            // Doctor the question is addressed to
            //
            doctorData = it.getParcelableExtra<Parcelable>(DOCTOR_DETAILS) as? DoctorData

            // When both extras are present, this overwrites the service header, but both ids are
            // kept and both are sent.
            doctorData?.let { doctorData ->
                textServiceName.visibility = View.VISIBLE

                // replaceFirst removes only the first "Dr." and keeps the following space, so "Dr.
                // A B" becomes " A B". A null name gives an empty argument.
                textServiceName.text =
                    getString(R.string.ask_question_doc_concat,
                            doctorData.fullName?.replaceFirst("Dr.", "") ?: "")

                doctorId = doctorData.id
            }
        }

        mViewModel.success.observe(this, Observer {
            hideProgressDialog()

            // show prompt, falling back to the default success message
            val message = it ?: getString(R.string.msg_question_success)
            // The result is set and the screen closed only when the dialog button is tapped, not
            // when the message arrives.
            showAlertDialog(null, message, DialogInterface.OnClickListener { _, _ ->
                setResult(Activity.RESULT_OK)

                // submit success, you can end it.
                finish()
            })
        })

        // Failures keep the screen open so the user can edit and submit again.
        mViewModel.errorMessage.observe(this, Observer {
            hideProgressDialog()
            showAlertDialog(null, it)
        })

        fetchAppConfiguration()
    }

    override fun initAppConfiguration(configDetail : AppConfigDetail) {
        super.initAppConfiguration(configDetail)

        val primaryColorInt = configDetail.primaryColorInt
        val rootView = findViewById<RelativeLayout>(R.id.question_root_view)
        // post queues the tinting on the view's message queue, so it runs after the current call
        // returns rather than inside it.
        rootView.post {
            // form edit set tint.
            editMessage.setTintColor(primaryColorInt)

            // ui theme
            val button = findViewById<CardButton>(R.id.btn_submit)
            button.updateCardBackgroundColor(configDetail.actionColorInt)

            // navigation tint
            val toolbar = findViewById<Toolbar>(R.id.app_toolbar)
            toolbar.setNavigationTint(primaryColorInt)
        }
    }

    /**
     * Validates the message and submits the question with the
     * service / doctor id when present.
     */
    private fun onClickSubmit(view : View) {
        // Clears the previous error first, so a corrected message does not keep showing an old
        // error.
        editMessage.error = null

        hideSoftInput(view)

        val message = editMessage.text

        // Only emptiness is checked, so a message made of spaces is accepted and sent.
        if (message.isEmpty()) {
            editMessage.error = getString(R.string.err_enter_message)
            return
        }

        val data = QuestionCreateRequest()
        data.messageType = EMessageType.QUESTION.value
        data.message = message

        // Ids of zero or less are skipped, e.g. serviceId 0 leaves data.serviceId at the request's
        // default.
        serviceId?.let {
            if (it > 0) {
                data.serviceId = it
            }
        }

        doctorId?.let {
            if (it > 0) {
                data.doctorId = it
            }
        }

        // The dialog stays up until the success or errorMessage observer hides it.
        showProgressDialog(R.string.sending)

        //
        // This will return success and will be update on subscribed listener
        // error message will also be  updated subscribed listener
        //
        mViewModel.submitQuestion(data)
    }

    override fun onOptionsItemSelected(item : MenuItem) : Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else              -> super.onOptionsItemSelected(item)
        }
    }

}
