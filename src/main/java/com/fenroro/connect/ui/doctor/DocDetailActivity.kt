/*
 * Shows one doctor's profile. A doctor id comes from the last path segment of a VIEW link or from
 * an int extra, and an id of zero or less closes the screen. Once app configuration reaches
 * initAppConfiguration, its colours are applied and the view model is asked for the doctor's
 * details. The result either fills the image, name, specialities, HTML bio, service list and
 * action bar, or arrives as an error message shown in a dialog that closes the screen. mId must be
 * set before initAppConfiguration runs, because that method starts the fetch with it.
 */
package com.fenroro.connect.ui.doctor

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.request.RequestOptions
import com.makeramen.roundedimageview.RoundedImageView
import com.fenroro.connect.R
import com.fenroro.connect.custom.ActionButton
import com.fenroro.connect.extension.openDialApp
import com.fenroro.connect.extension.onBindThumbnailImage
import com.fenroro.connect.extension.setNavigationTint
import com.fenroro.connect.extension.showAlertDialog
import com.fenroro.connect.helper.VMFactory
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.model.doctor.DoctorDetailResponse
import com.fenroro.connect.model.service.ServiceResponse
import com.fenroro.connect.model.service.master.DoctorData
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.ui.form.AppointmentFormActivity
import com.fenroro.connect.ui.form.QuestionFormActivity
import com.fenroro.connect.ui.main.me.appointment.UserAppointmentFragment
import com.fenroro.connect.ui.main.me.message.UserQuestionFragment
import com.fenroro.connect.ui.service.ServiceDetailActivity
import com.fenroro.connect.utils.StyleUtil

class DocDetailActivity : BaseActivity() {

    companion object {
        const val TAG = "DocDetailActivity"
        const val DOCTOR_ID = "doctor_id"
    }

    private lateinit var mViewModel: DoctorDetailViewModel

    /**
     * Zero means no id has been read; handleIntent rejects any value of zero or less.
     */
    private var mId: Int = 0
    /**
     * Stays null until the first successful bind, so a question or appointment tap before then
     * sends a DoctorData with a null id and name.
     */
    private var mDoctorDetails: DoctorDetailResponse.Data? = null

    private lateinit var serviceAdapter: DocSerAdapter

    private lateinit var nestedScrollView: NestedScrollView

    private lateinit var progressBar: ProgressBar
    private lateinit var rvService: RecyclerView
    private lateinit var layoutAction: ViewGroup

    private lateinit var itemAppointment: ActionButton
    private lateinit var itemQuestion: ActionButton
    private lateinit var itemCall: ActionButton

    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView.setBackgroundColor(ContextCompat.getColor(this, R.color.card_background_color))
        super.onCreate(savedInstanceState)

        StyleUtil.statusBarLightMode(this, true)

        setContentView(R.layout.activity_doc_detail)

        val toolbar = findViewById<Toolbar>(R.id.app_toolbar)
        setUpToolbar(toolbar)

        nestedScrollView = findViewById(R.id.nested_scroll_view)

        progressBar = findViewById(R.id.progress_bar)

        serviceAdapter = DocSerAdapter(this, recyclerViewListener)
        rvService = findViewById<RecyclerView>(R.id.rv_service).apply {
            layoutManager = LinearLayoutManager(this@DocDetailActivity)
            // With nested scrolling off, the list moves with the enclosing NestedScrollView
            // instead of scrolling on its own.
            isNestedScrollingEnabled = false
            adapter = serviceAdapter
        }

        layoutAction = findViewById(R.id.layout_action)
        itemAppointment = findViewById<ActionButton>(R.id.item_appointment).apply {
            setOnClickListener(this@DocDetailActivity::onClickAppointment)
        }
        itemQuestion = findViewById<ActionButton>(R.id.item_question).apply {
            setOnClickListener(this@DocDetailActivity::onClickQuestion)
        }
        itemCall = findViewById<ActionButton>(R.id.item_call).apply {
            // onClickCall takes no View, so it is wrapped in a lambda instead of passed as a
            // method reference.
            setOnClickListener { onClickCall() }
        }

        // A model kept across a configuration change is handed this activity in place of the old one.
        mViewModel = ViewModelProviders.of(this, VMFactory.getFactory {
            DoctorDetailViewModel(dataManager, this@DocDetailActivity)
        }).get(DoctorDetailViewModel::class.java).also { it.baseView = this }

        // This runs after mViewModel is assigned because handleIntent registers observers on the
        // model's LiveData.
        handleIntent()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, handleIntent would read the intent that first started the activity.
        setIntent(intent)
        handleIntent()
    }

    private fun handleIntent() {
        val action: String? = intent.action
        val data: Uri? = intent.data

        // For a link whose last segment is "42", mId becomes 42; a null data URI or segment leaves
        // mId at its previous value.
        if (Intent.ACTION_VIEW == action) {
            data?.lastPathSegment?.also {
                // A non-numeric segment falls through to the invalid id check below
                mId = it.toIntOrNull() ?: 0
            }
            data?.path?.also {
                Log.d(TAG, "####path - $it")
            }
        } else {
            // With no extras mId keeps its previous value: 0 on first start, which is rejected, or
            // the earlier id when a new intent arrives.
            intent.extras?.let {
                mId = it.getInt(DOCTOR_ID, 0)
            }
        }

        // The return skips observer registration and the configuration fetch, so nothing loads for
        // a rejected id.
        if (mId <= 0) {
            showToast("Invalid id")
            finish()
            return
        }


        // handleIntent runs again on onNewIntent, so the observers of an earlier intent are removed
        // first and each result binds and reports once.
        mViewModel.doctorDetail.removeObservers(this)
        mViewModel.errorMessage.removeObservers(this)
        mViewModel.doctorDetail.observe(this, Observer {
            hideProgressBar()
            onBindDoctorDetails(it)
        })

        mViewModel.errorMessage.observe(this, Observer {
            hideProgressBar()
            // The dialog's button finishes the activity, so a failed load never leaves a
            // half-filled profile on screen.
            showAlertDialog(message = it, onClickListener = DialogInterface.OnClickListener { _, _ ->
                finish()
            })
        })


        fetchAppConfiguration()
    }

    /**
     * The configuration colours are pushed into the toolbar, service adapter and action bar before
     * the fetch starts, so rows bound later already carry them.
     */
    override fun initAppConfiguration(configDetail: AppConfigDetail) {
        super.initAppConfiguration(configDetail)
        val primary = configDetail.primaryColorInt
        val toolbar = findViewById<Toolbar>(R.id.app_toolbar)
        toolbar.setNavigationTint(primary)
        serviceAdapter.primaryColor = primary
        serviceAdapter.actionColor = configDetail.actionColorInt
        layoutAction.setBackgroundColor(primary)

        showProgressBar()

        // Every call of this method starts a new fetch for the current mId, and the progress bar
        // stays until an observer hides it.
        mViewModel.fetchDoctorDetail(mId)
    }

    private fun onClickQuestion(v: View) {
        // Only the id and full name are copied across to the form screen.
        val doctorData = DoctorData()
        doctorData.id = mDoctorDetails?.id
        doctorData.fullName = mDoctorDetails?.fullName
        val intent = Intent(this, QuestionFormActivity::class.java)
        intent.putExtra("doctor_details", doctorData)
        // The result is requested under the code that UserQuestionFragment defines.
        startActivityForResult(intent, UserQuestionFragment.QUESTION_REQ_CODE)
    }

    private fun onClickAppointment(v: View) {
        val doctorData = DoctorData()
        doctorData.id = mDoctorDetails?.id
        doctorData.fullName = mDoctorDetails?.fullName
        val intent = Intent(this, AppointmentFormActivity::class.java)
        intent.putExtra("doctor_details", doctorData)
        // The result is requested under the code that UserAppointmentFragment defines.
        startActivityForResult(intent, UserAppointmentFragment.APPOINTMENT_REQ_CODE)
    }

    private fun onClickCall() {
        // A null or empty contact number makes the tap do nothing.
        appConfigDetail.contactNumber?.takeIf { it.isNotEmpty() }?.let {
            openDialApp(it)
        }
    }

    private fun onBindDoctorDetails(detail: DoctorDetailResponse.Data) {
        mDoctorDetails = detail
        // post queues the binding on the main thread to run after pending view work, and the views
        // are looked up inside it on each bind.
        nestedScrollView.post {
            val imgProfile = findViewById<RoundedImageView>(R.id.img_doctor)
            val url: String? = detail.image
            // One drawable covers a null URL, loading and a failed load alike.
            val requestOptions = RequestOptions()
                    .fallback(R.drawable.doctor_error_drawable)
                    .placeholder(R.drawable.doctor_error_drawable)
                    .error(R.drawable.doctor_error_drawable)
                    .centerCrop()
            imgProfile.onBindThumbnailImage(url, requestOptions)
            findViewById<AppCompatTextView>(R.id.text_name).text = detail.fullName
            findViewById<AppCompatTextView>(R.id.text_speciality).text = detail.concatSpecialities

            @Suppress("DEPRECATION")
            val bio = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(detail.bio, Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(detail.bio)
            }
            findViewById<AppCompatTextView>(R.id.text_description).setText(bio, TextView.BufferType.SPANNABLE)

            val services = detail.services
            // A null or empty service list hides the whole service group rather than showing an
            // empty header; addItems replaces the list, so a second bind shows only its services.
            if (!services.isNullOrEmpty()) {
                serviceAdapter.addItems(services)
                findViewById<Group>(R.id.service_group).visibility = View.VISIBLE
            } else {
                findViewById<Group>(R.id.service_group).visibility = View.GONE
            }

            // Only the first "Dr." is removed, so "Dr. John" becomes " John" with its leading
            // space, and a null first name gives an empty string.
            itemQuestion.setText(getString(R.string.ask_question_doc_concat, detail.firstName?.replaceFirst("Dr.", "") ?: ""))

            // The action bar stays hidden until a doctor has been bound at least once.
            layoutAction.visibility = View.VISIBLE
        }
    }

    private val recyclerViewListener = object : OnRecyclerViewClickListener<ServiceResponse.Data> {
        override fun onItemViewClick(obj: ServiceResponse.Data, holder: RecyclerView.ViewHolder, view: View, position: Int) {
            // Offline taps show a no-connection dialog and open nothing.
            if (!isNetworkConnected()) {
                showAlertDialog(message = getString(R.string.msg_no_connection))
                return
            }

            val intent = Intent(this@DocDetailActivity, ServiceDetailActivity::class.java)
            // The service id travels under the "_id" key.
            intent.putExtra("_id", obj.id)
            startActivity(intent)
        }
    }

    private fun showProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }
}
