/*
 * Shows one service's details and lets the user ask a question, book an appointment, call, or open
 * one of the service's doctors. The flow is: onCreate wires the views; handleIntent reads the
 * service id into mId, registers observers and calls fetchAppConfiguration; when
 * initAppConfiguration receives the configuration, it applies colours and only then asks the view
 * model for the detail. A serviceDetail emission hides the progress bar and binds the screen,
 * while an errorMessage emission shows a dialog that closes the activity. The bound detail is kept
 * in a field, and the question and appointment buttons copy it into ServiceData for the form
 * screens.
 */
package com.fenroro.connect.ui.service

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.fenroro.connect.R
import com.fenroro.connect.custom.ActionButton
import com.fenroro.connect.extension.addOnOffsetListener
import com.fenroro.connect.extension.getViewHeight
import com.fenroro.connect.extension.onBindThumbnailImage
import com.fenroro.connect.extension.openDialApp
import com.fenroro.connect.extension.setNavigationTint
import com.fenroro.connect.extension.showAlertDialog
import com.fenroro.connect.extension.updateHeight
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.model.doctor.DoctorResponse
import com.fenroro.connect.model.service.ServiceCategory
import com.fenroro.connect.model.service.ServiceDetailResponse
import com.fenroro.connect.model.service.master.DoctorData
import com.fenroro.connect.model.service.master.ServiceData
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.ui.doctor.DocDetailActivity
import com.fenroro.connect.ui.form.AppointmentFormActivity
import com.fenroro.connect.ui.form.QuestionFormActivity
import com.fenroro.connect.utils.StyleUtil
import java.util.Locale

class ServiceDetailActivity : BaseActivity() {

    companion object {
        private const val TAG = "ServiceDetailActivity"
        /**
         * Extra key for the id, read with getInt and a default of 0, so a missing extra gives 0
         * and the activity finishes as invalid.
         */
        const val SERVICE_ID = "_id"
    }

    /**
     * Only values above 0 count as valid; handleIntent sets this and initAppConfiguration fetches
     * with it.
     */
    private var mId: Int = 0
    private lateinit var mViewModel: ServiceDetailViewModel
    private lateinit var progressBar: ProgressBar
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var layoutCoordinator: CoordinatorLayout
    private lateinit var layoutTitle: ViewGroup
    private lateinit var layoutAction: ViewGroup
    private lateinit var itemQuestion: ActionButton
    private lateinit var itemCall: ActionButton
    private lateinit var itemAppointment: ActionButton
    private lateinit var textDescription: TextView
    private lateinit var rvDoctor: RecyclerView
    private lateinit var serDocAdapter: SerDocAdapter

    /**
     * Collapsed [TextView] max line
     */
    private var maxLines: Int = 5

    private var nestedScroll: NestedScrollView? = null

    /**
     * Null until the first detail is bound; a question or appointment tapped before then sends a
     * ServiceData whose fields are null and whose category holds two nulls.
     */
    private var detail: ServiceDetailResponse.Data? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        window.decorView.setBackgroundColor(ContextCompat.getColor(this@ServiceDetailActivity, R.color.card_background_color))

        super.onCreate(savedInstanceState)

        StyleUtil.statusBarLightMode(this@ServiceDetailActivity, false)

        setContentView(R.layout.activity_service_detail)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setUpToolbar(toolbar)

        // A custom factory is needed because the view model takes constructor arguments; the
        // provider keeps one instance across configuration changes, and the also block runs on
        // every get, so each new activity becomes the baseView.
        mViewModel = ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(aClass: Class<T>): T =
                    ServiceDetailViewModel(dataManager, this@ServiceDetailActivity) as T
        }).get(ServiceDetailViewModel::class.java).also { it.baseView = this }

        collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)

        layoutCoordinator = findViewById(R.id.coordinator_layout)
        layoutTitle = findViewById<ConstraintLayout>(R.id.layout_title)

        progressBar = findViewById(R.id.progress_bar)

        val appBarLayout: AppBarLayout = findViewById(R.id.app_bar)
        appBarLayout.updateHeight()
        // Passes the negation of the collapsed state, so the status bar style flips each time the
        // app bar collapses or expands.
        appBarLayout.addOnOffsetListener { isCollapsed ->
            StyleUtil.statusBarLightMode(this@ServiceDetailActivity, !isCollapsed)
        }

        nestedScroll = findViewById<NestedScrollView?>(R.id.nested_scroll_view)

        layoutAction = findViewById<ConstraintLayout>(R.id.layout_action)

        itemAppointment = findViewById<ActionButton>(R.id.item_appointment)
        // The handlers below ignore the view; the listener always passes the clicked view.
        itemAppointment.setOnClickListener { view: View? ->
            onClickAppointment(view!!)
        }

        itemQuestion = findViewById<ActionButton>(R.id.item_question)
        itemQuestion.setOnClickListener { view: View? ->
            onClickQuestion(view!!)
        }

        itemCall = findViewById<ActionButton>(R.id.item_call)
        itemCall.setOnClickListener { view: View? ->
            onClickCall(view!!)
        }

        textDescription = findViewById<AppCompatTextView>(R.id.text_description)
        // Replaces the field's default of 5 with the line limit set on the view in the layout.
        maxLines = textDescription.maxLines

        serDocAdapter = SerDocAdapter(this@ServiceDetailActivity, recyclerViewClickListener)
        rvDoctor = findViewById<RecyclerView>(R.id.rv_doctor)
        // Doctors appear as a two-column grid; nested scrolling is off so the grid scrolls with
        // the NestedScrollView instead of on its own.
        rvDoctor.layoutManager = GridLayoutManager(this@ServiceDetailActivity, 2)
        rvDoctor.isNestedScrollingEnabled = false
        rvDoctor.adapter = serDocAdapter


        // The scroll view gets a bottom margin equal to the height that getViewHeight reports for
        // the action bar, so the last content is not covered by that bar.
        val bottomMargin = layoutAction.getViewHeight()
        nestedScroll?.apply {
            val layoutParams: CoordinatorLayout.LayoutParams = layoutParams as CoordinatorLayout.LayoutParams
            layoutParams.bottomMargin = bottomMargin
            this.layoutParams = layoutParams
        }

        handleIntent()
    }

    /**
     * Copies only the id and fullName of each doctor; unlike onClickAppointment, it does not set
     * showDoctorInAppointment.
     */
    private fun onClickQuestion(view: View) {
        val serviceData = ServiceData().apply {
            id = detail?.id
            name = detail?.name
            category = ServiceCategory(detail?.category?.id, detail?.category?.name)
            doctorData = detail?.doctors?.map {
                DoctorData().apply {
                    id = it.id
                    fullName = it.fullName
                }
            }
        }
        // Both form screens receive the service under the same "service_details" extra key.
        Intent(this@ServiceDetailActivity, QuestionFormActivity::class.java).apply {
            putExtra("service_details", serviceData)
            startActivity(this)
        }
    }

    private fun onClickAppointment(v: View) {
        val serviceData = ServiceData().apply {
            id = detail?.id
            name = detail?.name
            showDoctorInAppointment = detail?.showDoctorInAppointment
            category = ServiceCategory(detail?.category?.id, detail?.category?.name)
            doctorData = detail?.doctors?.map {
                DoctorData().apply {
                    id = it.id
                    fullName = it.fullName
                }
            }
        }
        Intent(this@ServiceDetailActivity, AppointmentFormActivity::class.java).apply {
            putExtra("service_details", serviceData)
            startActivity(this)
        }
    }

    private fun onClickCall(v: View) {
        // Dials only when the configured number is non-null and non-empty; otherwise the tap does
        // nothing.
        appConfigDetail.contactNumber?.takeIf { it.isNotEmpty() }?.let {
            openDialApp(it)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, handleIntent would keep reading the intent that first started the
        // activity.
        setIntent(intent)
        handleIntent()
    }

    private fun handleIntent() {
        val action: String? = intent.action
        val data: Uri? = intent.data
        // For a view link the id is the last path segment, e.g. a path ending in "/services/42"
        // gives 42. If the link has no data, or the extras are missing in the other branch, mId
        // keeps its earlier value: 0 on first creation, or the previous id when a new intent
        // arrives.
        if (Intent.ACTION_VIEW == action) {

            // A non-numeric last path segment is treated as an invalid id
            if (data != null)
                data.lastPathSegment?.let { mId = it.toIntOrNull() ?: 0 }

            val path: String? = data?.path

            // The path is only logged and is not otherwise used.
            if (path != null) Log.d(TAG, "####path - $path")
        } else {
            val bundle = intent.extras
            bundle?.apply {
                mId = getInt(SERVICE_ID, 0)
            }
        }

        // No fetch or observer setup happens for an invalid id.
        if (mId <= 0) {
            showToast("Invalid id")
            finish()
            return
        }

        // onNewIntent calls this method again, so the observers of an earlier intent are removed
        // first and each emission binds or shows the dialog once.
        mViewModel.serviceDetail.removeObservers(this)
        mViewModel.errorMessage.removeObservers(this)
        mViewModel.serviceDetail.observe(this@ServiceDetailActivity, Observer<ServiceDetailResponse.Data> {
            progressBarVisibility(false)
            onBindServiceDetail(it)
        })

        mViewModel.errorMessage.observe(this@ServiceDetailActivity, Observer<String> {
            progressBarVisibility(false)
            showDialogMessage(it)
        })

        // The spinner stays until one of the two observers fires.
        progressBarVisibility(true)

        // The detail fetch waits for the configuration and starts in initAppConfiguration.
        fetchAppConfiguration()
    }

    /**
     * The toolbar, action bar and adapter colours are set before the detail is fetched, so the
     * doctor rows added later already use these colours.
     */
    override fun initAppConfiguration(configDetail: AppConfigDetail) {
        super.initAppConfiguration(configDetail)
        val primaryColorInt = configDetail.primaryColorInt

        findViewById<Toolbar>(R.id.toolbar).setNavigationTint(primaryColorInt)
        layoutAction.setBackgroundColor(primaryColorInt)
        serDocAdapter.primaryColor = primaryColorInt
        serDocAdapter.actionColor = configDetail.actionColorInt

        mViewModel.fetchServiceDetail(mId)
    }

    private fun onBindServiceDetail(detail: ServiceDetailResponse.Data) {

        this.detail = detail

        // Binding runs later in a Runnable posted to the scroll view's message queue, not within
        // the observer call.
        nestedScroll?.post(Runnable {
            findViewById<AppCompatImageView>(R.id.img_service).onBindThumbnailImage(detail.image)

            detail.price?.takeIf { it.isNotEmpty() }?.let {
                val tvPrice : AppCompatTextView = findViewById(R.id.text_price)
                tvPrice.visibility = View.VISIBLE
                // The currency comes first, e.g. currency "USD" with price "50" shows "USD 50"; a
                // null currency shows the price alone.
                tvPrice.text = String.format(Locale.getDefault(), "%s %s", detail.currency ?: "", it).trim()
            }

            // The title reads "category: name", and missing parts become empty strings, e.g. no
            // category with name "Cardio" gives ": Cardio".
            findViewById<AppCompatTextView>(R.id.text_service_title).text = String.format("%s: %s", detail.category?.name ?: "", detail.name ?: "")
            findViewById<AppCompatTextView>(R.id.text_short_desc).text = detail.shortDescription

            layoutTitle.visibility = View.VISIBLE

            // The description section stays hidden when the long description is null or empty, and
            // LinkMovementMethod makes links in the HTML clickable.
            detail.longDescription?.takeIf { it.isNotEmpty() }?.let {
                textDescription.apply {
                    movementMethod = LinkMovementMethod.getInstance()
                }

                // API 24 and higher need the flagged fromHtml overload; older devices only have
                // the single-argument form.
                val text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY)
                }else{
                    Html.fromHtml(it)
                }
                textDescription.setText(text, TextView.BufferType.SPANNABLE)

                findViewById<LinearLayout>(R.id.layout_description).visibility = View.VISIBLE
            }

            // The doctor section is shown only for a non-empty list and is hidden when the list is
            // null or empty.
            detail.doctors?.takeIf { it.isNotEmpty() }?.let {
                serDocAdapter.addItems(it)
                findViewById<ConstraintLayout>(R.id.layout_branches).visibility = View.VISIBLE
            } ?: run {
                findViewById<ConstraintLayout>(R.id.layout_branches).visibility = View.GONE
            }

            val groupAppointment = findViewById<Group>(R.id.group_appointment)
            val groupCall = findViewById<Group>(R.id.group_call)
            // The comparison with true treats a null flag as false, so that action is hidden.
            groupAppointment.visibility = if (detail.bookAppointmentCta == true) View.VISIBLE else View.GONE
            groupCall.visibility = if (detail.callNowCta == true) View.VISIBLE else View.GONE
            itemQuestion.visibility = if (detail.askAQuestionCta == true) View.VISIBLE else View.GONE

            // The bottom bar is hidden only when all three actions are hidden.
            val isBottomLayoutVisible = groupAppointment.visibility == View.VISIBLE ||
                    groupCall.visibility == View.VISIBLE ||
                    itemQuestion.visibility == View.VISIBLE

            layoutAction.visibility = if (isBottomLayoutVisible) View.VISIBLE else View.GONE
        })
    }

    private fun progressBarVisibility(visible: Boolean) {
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so OK is the only way out, and
     * it finishes the activity.
     */
    private fun showDialogMessage(message: String) {
        val dialog = AlertDialog.Builder(this@ServiceDetailActivity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, { _, _ -> finish() })
                .create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private val recyclerViewClickListener = object : OnRecyclerViewClickListener<DoctorResponse.Data> {
        // Without a connection it shows an alert and stays here; otherwise it opens the doctor
        // screen with the row's id as "doctor_id".
        override fun onItemViewClick(obj: DoctorResponse.Data, holder: RecyclerView.ViewHolder, view: View, position: Int) {

            if (!isNetworkConnected()) {
                showAlertDialog(message = getString(R.string.msg_no_connection))
                return
            }

            val intent = Intent(this@ServiceDetailActivity, DocDetailActivity::class.java)
            intent.putExtra("doctor_id", obj.id)
            startActivity(intent)
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow acts like the back button, and the event counts as handled.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Resolves each image source name in HTML to a drawable resource of the same name in the app's
     * package, bounded to the drawable's intrinsic size so it draws at its natural dimensions.
     */
    inner class ResourceImageGetter constructor(val context: Context) : Html.ImageGetter {
        override fun getDrawable(source: String): Drawable? {
            val id = context.resources.getIdentifier(source, "drawable", context.packageName)
            val wrapper = ContextCompat.getDrawable(context, id)
            wrapper?.setBounds(0, 0, wrapper.intrinsicWidth, wrapper.intrinsicHeight)
            return wrapper
        }
    }
}
