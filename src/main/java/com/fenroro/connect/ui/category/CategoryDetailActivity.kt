/*
 * Shows one category's detail: a header image, the title, an HTML description, a two-column grid
 * of doctors and a bottom action bar for appointment, question and call. The id comes from the
 * last path segment of a VIEW deep link or from the DATA_ID extra. handleIntent checks it,
 * attaches an observer to the view model's categoryDetail and asks for the app configuration. The
 * detail itself is requested only in initAppConfiguration, using mId. Results show the progress
 * bar, bind the views, or open a dialog that closes the screen.
 */
package com.fenroro.connect.ui.category

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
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
import com.fenroro.connect.model.category.CategoryDetailResponse
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.model.doctor.DoctorResponse
import com.fenroro.connect.mvvm.Status
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.ui.doctor.DocDetailActivity
import com.fenroro.connect.ui.form.AppointmentFormActivity
import com.fenroro.connect.ui.form.QuestionFormActivity
import com.fenroro.connect.utils.StyleUtil

class CategoryDetailActivity : BaseActivity() {

    companion object {

        /**
         * Tag for the debug log of a deep link's path.
         */
        private const val TAG = "ServiceDetailActivity"

        /**
         * Extra key read with getInt, so callers must put an Int; a missing key or a value of 0 or
         * less closes the screen with "Invalid id".
         */
        const val DATA_ID = "_id"

    }

    private val viewModel by viewModels<CategoryDetailViewModel> { viewModelFactory }


    private var maxLines = 5
    /**
     * Category id. 0 means none; it is set in handleIntent and read when the detail is requested.
     */
    private var mId = 0

    /**
     * Assigned only in onBindDetail; reading it before the first successful result throws.
     */
    private lateinit var detail: CategoryDetailResponse.Data
    private lateinit var layoutCoordinator: CoordinatorLayout
    private lateinit var layoutAction: ViewGroup
    private lateinit var itemAppointment: ActionButton
    private lateinit var itemQuestion: ActionButton
    private lateinit var itemCall: ActionButton
    private lateinit var textDescription: TextView
    private lateinit var rvDoctor: RecyclerView

    private lateinit var categoryDocAdapter: CategoryDocAdapter

    private lateinit var progressBar: ProgressBar
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout

    /**
     * When this is null, the margin step and the whole of onBindDetail's posted block are skipped,
     * so nothing is bound.
     */
    private var nestedScroll: NestedScrollView? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        // Set before super.onCreate and setContentView, so the window already has the card colour
        // as the content is inflated.
        window.decorView.setBackgroundColor(ContextCompat.getColor(this, R.color.card_background_color))

        super.onCreate(savedInstanceState)

        // Starts with light mode off; the app bar offset listener below switches it as the bar
        // collapses or expands.
        StyleUtil.statusBarLightMode(this, false)

        setContentView(R.layout.activity_category_detail)
        // A model kept across a configuration change is handed this activity in place of the old one.
        viewModel.baseView = this

        initView()

        handleIntent()
    }

    private fun initView() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setUpToolbar(toolbar)
        toolbar.setNavigationTint(primaryColor)

        collapsingToolbarLayout = findViewById(R.id.toolbar_layout)
        layoutCoordinator = findViewById(R.id.coordinator_layout)
        progressBar = findViewById(R.id.progress_bar)

        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar)
        appBarLayout.updateHeight()
        // Light status bar while expanded, off once collapsed.
        appBarLayout.addOnOffsetListener { isCollapsed -> StyleUtil.statusBarLightMode(this, !isCollapsed) }

        nestedScroll = findViewById(R.id.nested_scroll_view)

        layoutAction = findViewById<ConstraintLayout>(R.id.layout_action)
        layoutAction.setBackgroundColor(primaryColor)

        itemAppointment = findViewById<ActionButton>(R.id.item_appointment)
        itemAppointment.setOnClickListener { onClickAppointment(it) }

        itemQuestion = findViewById<ActionButton>(R.id.item_question)
        itemQuestion.setOnClickListener { onClickQuestion(it) }

        itemCall = findViewById<ActionButton>(R.id.item_call)
        itemCall.setOnClickListener { onClickCall(it) }

        textDescription = findViewById<AppCompatTextView>(R.id.text_description)

        maxLines = textDescription.maxLines
        // recyclerViewClickListener is declared further down, but property initializers run at
        // construction, before onCreate, so it is already set here.
        categoryDocAdapter = CategoryDocAdapter(this, recyclerViewClickListener)

        rvDoctor = findViewById<RecyclerView>(R.id.rv_doctor)

        // Two columns; nested scrolling is off so the grid moves with the NestedScrollView instead
        // of scrolling on its own.
        rvDoctor.layoutManager = GridLayoutManager(this, 2)
        rvDoctor.isNestedScrollingEnabled = false
        rvDoctor.adapter = categoryDocAdapter

        // keep the scroll content clear of the action bar at the bottom
        val paddingBottom = layoutAction.getViewHeight()
        nestedScroll?.let { scrollView ->
            val layoutParams = scrollView.layoutParams as CoordinatorLayout.LayoutParams
            layoutParams.bottomMargin = paddingBottom
            scrollView.layoutParams = layoutParams
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // handleIntent reads the activity's intent, so without setIntent it would process the
        // first intent again.
        setIntent(intent)
        handleIntent()
    }

    private fun handleIntent() {
        val action = intent.action
        val uri = intent.data

        // For example, a path ending in "/42" gives mId 42; one ending in "/abc" gives 0 and the
        // screen closes.
        if (Intent.ACTION_VIEW == action) {
            // A deep link carries the id as the last path segment; if it does not parse as an
            // integer, mId becomes 0 and the screen closes below.
            val id = uri?.lastPathSegment?.toIntOrNull()
            mId = id ?: 0

            val path = uri?.path
            if (path != null) {
                Log.d(TAG, "####path - $path")
            }
        } else {
            // If there are no extras, mId keeps whatever value it already held.
            val extras = intent.extras
            if (extras != null) {
                mId = extras.getInt(DATA_ID, 0)
            }
        }

        // Negative ids are rejected as well as 0.
        if (mId <= 0) {
            showToast("Invalid id")
            finish()
            return
        }

        // This runs again on every onNewIntent, so the observer of an earlier intent is removed
        // first.
        viewModel.categoryDetail.removeObservers(this)
        viewModel.categoryDetail.observe(this, Observer { result ->
            when (result.status) {
                Status.SUCCESS -> {
                    progressBarVisibility(false)
                    // On SUCCESS the result must carry non-null data, or the assertion throws.
                    onBindDetail(result.data!!)

                }
                Status.ERROR -> {
                    progressBarVisibility(false)
                    // On ERROR the exception and its errorMessage must be non-null.
                    showDialogMessage(result.exception?.errorMessage!!)
                }
                Status.LOADING -> progressBarVisibility(true)
            }
        })

        // Loading steps run in order: configuration first, then detail, because the detail request
        // is made from initAppConfiguration and not here.
        fetchAppConfiguration()
    }

    override fun initAppConfiguration(configDetail: AppConfigDetail) {
        super.initAppConfiguration(configDetail)
        // mId has already passed the positive check in handleIntent before the configuration is
        // fetched.
        viewModel.fetchCategoryDetail(mId)
    }

    private fun onBindDetail(detail: CategoryDetailResponse.Data) {
        this.detail = detail

        // The binding is posted to the scroll view, so it runs later on the UI thread rather than
        // inside the observer callback. Views are looked up by id on each bind.
        nestedScroll?.post {

            val imgHeader = findViewById<ImageView>(R.id.img_header)
            // A failed load shows a flat grey drawable; the image is centre-cropped.
            imgHeader.onBindThumbnailImage(detail.image, RequestOptions()
                    .error(ColorDrawable(ContextCompat.getColor(this@CategoryDetailActivity, R.color.md_grey_300)))
                    .centerCrop())

            val textTitle = findViewById<AppCompatTextView>(R.id.text_title)
            textTitle.text = detail.name

            val html = detail.description
            // A null or empty description leaves whatever text the view already had.
            if (!html.isNullOrEmpty()) {
                textDescription.movementMethod = LinkMovementMethod.getInstance()
                // API 24 and up use FROM_HTML_MODE_LEGACY; older versions use the one-argument
                // form. The LinkMovementMethod makes links in the text tappable.
                val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    Html.fromHtml(html)
                }
                textDescription.setText(spanned, TextView.BufferType.SPANNABLE)
            }

            val listDoctor = detail.doctors
            val groupDoctor = findViewById<Group>(R.id.group_doctors)
            // If the list is empty, the group is hidden but the adapter keeps its previous items.
            groupDoctor.visibility = if (listDoctor.isNullOrEmpty()) View.GONE else View.VISIBLE
            if (!listDoctor.isNullOrEmpty()) {
                categoryDocAdapter.submitList(listDoctor)
            }

            val groupAppointment = findViewById<Group>(R.id.group_appointment)
            val groupCall = findViewById<Group>(R.id.group_call)

            groupAppointment.visibility = View.VISIBLE
            groupCall.visibility = View.VISIBLE

            itemQuestion.visibility = View.VISIBLE

            // The bar shows if any one of the three is visible; with all three set visible just
            // above, that is every time.
            layoutAction.visibility = if (groupAppointment.visibility == View.VISIBLE ||
                    groupCall.visibility == View.VISIBLE ||
                    itemQuestion.visibility == View.VISIBLE) View.VISIBLE else View.GONE

        }
    }

    /**
     * Opens the question form with no extras.
     */
    private fun onClickQuestion(view: View?) {
        startActivity(Intent(this, QuestionFormActivity::class.java))
    }

    /**
     * Opens the appointment form with no extras.
     */
    private fun onClickAppointment(view: View?) {
        startActivity(Intent(this, AppointmentFormActivity::class.java))
    }

    private fun onClickCall(view: View?) {
        // The number comes from the app configuration, which loads before the detail. A null or
        // empty number makes the tap do nothing.
        val contactNumber = appConfigDetail.contactNumber
        if (contactNumber.isNullOrEmpty()) {
            return
        }

        openDialApp(contactNumber)
    }

    /**
     * Passed to CategoryDocAdapter. A tap on a doctor opens DocDetailActivity with the doctor's id
     * under "doctor_id", but only when the network is connected; otherwise it shows a
     * no-connection alert.
     */
    private val recyclerViewClickListener: OnRecyclerViewClickListener<DoctorResponse.Data> = object : OnRecyclerViewClickListener<DoctorResponse.Data> {
        override fun onItemViewClick(obj: DoctorResponse.Data, holder: RecyclerView.ViewHolder, view: View, position: Int) {

            if (!isNetworkConnected()) {
                showAlertDialog(message = getString(R.string.msg_no_connection))
                return
            }

            val intent = Intent(this@CategoryDetailActivity, DocDetailActivity::class.java)
            intent.putExtra("doctor_id", obj.id)

            startActivity(intent)
        }
    }

    private fun progressBarVisibility(isVisible: Boolean) {
        progressBar.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Shown for load errors. Cancel and outside touches are disabled, so the only way out is OK,
     * which finishes the activity.
     */
    private fun showDialogMessage(message: String) {
        val dialog = AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok) { _, _ -> finish() }
                .create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow acts like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
