/*
 * Shows one speciality's detail: a header image, its name, an HTML description, a two-column grid
 * of its doctors and a bottom bar with appointment, question and call actions. onCreate binds the
 * views and then calls handleIntent, which reads the id, attaches the observer to the view model's
 * specialityDetail and asks for the app configuration. The speciality fetch is not started there
 * but in initAppConfiguration, after the primary color is applied, so the data request waits for
 * the configuration. Each observed result shows the progress bar, binds the data, or opens an
 * error dialog that closes the screen.
 */
package com.fenroro.connect.ui.speciality.detail

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.fenroro.connect.R
import com.fenroro.connect.custom.ActionButton
import com.fenroro.connect.extension.addOnOffsetListener
import com.fenroro.connect.extension.onBindThumbnailImage
import com.fenroro.connect.extension.openDialApp
import com.fenroro.connect.extension.setNavigationTint
import com.fenroro.connect.extension.showAlertDialog
import com.fenroro.connect.extension.updateHeight
import com.fenroro.connect.extension.getViewHeight
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.model.doctor.DoctorResponse
import com.fenroro.connect.model.speciality.SpecialityDetailResponse
import com.fenroro.connect.mvvm.Status
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.ui.doctor.DocDetailActivity
import com.fenroro.connect.ui.form.AppointmentFormActivity
import com.fenroro.connect.ui.form.QuestionFormActivity
import com.fenroro.connect.utils.StyleUtil

class SpecialityDetailActivity : BaseActivity() {

  private val viewModel by viewModels<SpecialityDetailViewModel> {
    specialityDetailViewModelFactory(
      activity = this
    )
  }

  private var nestedScroll: NestedScrollView? = null

  private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
  private lateinit var layoutCoordinator: CoordinatorLayout
  private lateinit var textDescription: TextView
  private lateinit var layoutAction: ViewGroup
  private lateinit var itemAppointment: ActionButton
  private lateinit var itemQuestion: ActionButton
  private lateinit var itemCall: ActionButton
  private lateinit var progressBar: ProgressBar

  private lateinit var specDocAdapter: SpecDocAdapter
  private lateinit var rvDoctor: RecyclerView

  private var detail: SpecialityDetailResponse.Data? = null
  private var maxLines: Int = 5
  private var mId: Int = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    // The window background is set before super.onCreate and setContentView, so the window has
    // this color from the start.
    window.decorView.setBackgroundColor(ContextCompat.getColor(this, R.color.card_background_color))
    super.onCreate(savedInstanceState)
    // Starts with the status bar not in light mode; the app bar listener below then sets light
    // mode to the negation of the boolean it is given.
    StyleUtil.statusBarLightMode(this, false)
    setContentView(R.layout.activity_speciality_detail)
    // A model kept across a configuration change is handed this activity in place of the old one.
    viewModel.baseView = this
    setUpToolbar(findViewById(R.id.toolbar))

    collapsingToolbarLayout = findViewById(R.id.toolbar_layout)
    layoutCoordinator = findViewById(R.id.coordinator_layout)
    progressBar = findViewById(R.id.progress_bar)

    val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar)
    appBarLayout.updateHeight()
    appBarLayout.addOnOffsetListener(updateView = { StyleUtil.statusBarLightMode(this, !it) })

    nestedScroll = findViewById(R.id.nested_scroll_view)
    layoutAction = findViewById(R.id.layout_action)
    itemAppointment = findViewById<ActionButton>(R.id.item_appointment).apply {
      setOnClickListener { onClickAppointment(it) }
    }
    itemQuestion = findViewById<ActionButton>(R.id.item_question).apply {
      setOnClickListener { onClickQuestion(it) }
    }
    itemCall = findViewById<ActionButton>(R.id.item_call).apply {
      setOnClickListener { onClickCall(it) }
    }
    textDescription = findViewById(R.id.text_description)
    maxLines = textDescription.maxLines

    // The adapter is built before any color is known; its primaryColor is set later in
    // initAppConfiguration.
    specDocAdapter = SpecDocAdapter(context = this, onRecyclerViewClickListener = recyclerViewClickListener)
    rvDoctor = findViewById<RecyclerView>(R.id.rv_doctor).apply {
      layoutManager = GridLayoutManager(this@SpecialityDetailActivity, 2)
      // With nested scrolling off, the grid does not scroll by itself and moves with the
      // surrounding NestedScrollView.
      isNestedScrollingEnabled = false
      adapter = specDocAdapter
    }

    // Keep the scroll content clear of the bottom action bar
    val actionHeight = layoutAction.getViewHeight()
    nestedScroll?.updateLayoutParams<CoordinatorLayout.LayoutParams> {
      bottomMargin = actionHeight
    }

    handleIntent()
  }

  private fun onClickQuestion(view: View) {
    val intent = Intent(this, QuestionFormActivity::class.java)
    startActivity(intent)
  }

  private fun onClickAppointment(view: View) {
    val intent = Intent(this, AppointmentFormActivity::class.java)
    startActivity(intent)
  }

  /**
   * Does nothing when the configured contact number is null or empty.
   */
  private fun onClickCall(view: View) {
    appConfigDetail.contactNumber?.takeIf { it.isNotEmpty() }?.let {
      openDialApp(it)
    }
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // Replaces the stored intent so that handleIntent reads the new one and not the one that first
    // started the activity.
    setIntent(intent)
    handleIntent()
  }

  private fun handleIntent() {
    val appLinkIntent = intent
    val appLinkAction = appLinkIntent.action
    val appLinkData = appLinkIntent.data

    // App links carry the id as the last path segment, otherwise it comes as an extra
    if (Intent.ACTION_VIEW == appLinkAction) {
      if (appLinkData != null) {
        // A segment that is not a number becomes 0, which the id check below rejects; for example
        // a path ending in 42 gives 42, and one ending in abc gives 0.
        appLinkData.lastPathSegment?.let { mId = it.toIntOrNull() ?: 0 }
      }
      if (appLinkData != null) {
        appLinkData.path?.let {
          Log.d(TAG, "####path - $it")
        }
      }
    } else {
      // When there are no extras, mId keeps whatever value it already had.
      val extras = intent.extras
      if (extras != null) {
        mId = extras.getInt(SPECIALITY_ID, 0)
      }
    }
    // An id of 0 or less counts as missing, whether it comes from the link or from the extra.
    if (mId <= 0) {
      showToast("Invalid id")
      finish()
      return
    }

    // Every handleIntent call, including from onNewIntent, replaces the observer of an earlier
    // intent on the same LiveData for this owner.
    viewModel.specialityDetail.removeObservers(this)
    // requireNotNull throws if a SUCCESS result has no data or an ERROR result has no message.
    viewModel.specialityDetail.observe(this, Observer { res ->
      when (res.status) {
        Status.SUCCESS -> {
          progressBarVisibility(isVisible = false)
          onBindSpecialityDetail(requireNotNull(res.data))
        }
        Status.ERROR -> {
          progressBarVisibility(isVisible = false)
          val errMsg = res.exception?.errorMessage
          showDialogMessage(requireNotNull(errMsg))
        }
        Status.LOADING -> progressBarVisibility(isVisible = true)
      }
    })

    // initAppConfiguration handles the configuration, and it is from there that the speciality
    // detail is requested.
    this.fetchAppConfiguration()
  }

  override fun initAppConfiguration(configDetail: AppConfigDetail) {
    super.initAppConfiguration(configDetail)

    val colorPrimary = configDetail.primaryColorInt

    findViewById<Toolbar>(R.id.toolbar).setNavigationTint(colorPrimary)
    layoutAction.setBackgroundColor(colorPrimary)
    specDocAdapter.primaryColor = colorPrimary
    // mId was set by handleIntent before the configuration was requested, so the fetch uses the
    // current intent's id.
    viewModel.fetchSpecialityDetail(mId)
  }

  private fun onBindSpecialityDetail(data: SpecialityDetailResponse.Data) {
    detail = data

    // The binding is posted to the scroll view's queue, so it runs later on the UI thread rather
    // than inside the observer call.
    nestedScroll?.post(Runnable {

      val imgHeader = findViewById<ImageView>(R.id.img_header)
      val requestOptions = RequestOptions()
        .error(ColorDrawable(ContextCompat.getColor(this@SpecialityDetailActivity, R.color.md_grey_300)))
        .centerCrop()
      imgHeader.onBindThumbnailImage(thumbnailUrl = data.image, requestOptions)

      findViewById<TextView>(R.id.text_service_title).text = data.name

      val desc = data.description
      // An empty or null description leaves the text view unchanged, so text bound earlier stays
      // in place.
      if (desc.isNullOrEmpty().not()) {
        textDescription.apply {
          movementMethod = LinkMovementMethod.getInstance()
          // FROM_HTML_MODE_LEGACY needs API 24 (N); older versions fall back to the one-argument
          // fromHtml.
          val description = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(desc, Html.FROM_HTML_MODE_LEGACY)
          } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(desc)
          }
          setText(description, TextView.BufferType.SPANNABLE)
        }
      }

      val doctors = data.doctors

      findViewById<View>(R.id.group_doctors).visibility =
        if (doctors.isNullOrEmpty().not())
          VISIBLE
        else
          GONE

      // An empty or null list leaves the adapter unchanged, and the group above is hidden.
      if (doctors.isNullOrEmpty().not()) {
        specDocAdapter.submitList(doctors)
      }

      val groupAppointment = findViewById<View>(R.id.group_appointment).apply {
        visibility = VISIBLE
      }
      val groupCall = findViewById<View>(R.id.group_call).apply {
        visibility = VISIBLE
      }

      itemQuestion.apply {
        visibility = VISIBLE
      }
      // All three controls are made visible just above, so in practice the bar is always shown
      // here.
      layoutAction.visibility =
        if (groupAppointment.visibility == VISIBLE ||
          groupCall.visibility == VISIBLE ||
          itemQuestion.visibility == VISIBLE
        ) {
          VISIBLE
        } else {
          GONE
        }
    })
  }

  private fun progressBarVisibility(isVisible: Boolean) {
    progressBar.visibility = if (isVisible) VISIBLE else GONE
  }

  /**
   * The dialog cannot be dismissed by back or by an outside touch; pressing OK closes the
   * activity, so any load error ends the screen.
   */
  private fun showDialogMessage(message: String) {
    val alert =
      AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(R.string.ok) { _, _ ->
          finish()
        }
        .create()
    alert.setCancelable(false)
    alert.setCanceledOnTouchOutside(false)
    alert.show()
  }

  /**
   * Opens the doctor detail screen only when the network is connected, passing the doctor's id
   * under the doctor_id extra; offline it shows a no-connection message.
   */
  private val recyclerViewClickListener = object : OnRecyclerViewClickListener<DoctorResponse.Data> {
    override fun onItemViewClick(
      obj: DoctorResponse.Data,
      holder: RecyclerView.ViewHolder,
      view: View,
      position: Int
    ) {
      if (isNetworkConnected()) {
        val intent = Intent(this@SpecialityDetailActivity, DocDetailActivity::class.java)
        intent.putExtra("doctor_id", obj.id)
        startActivity(intent)
      } else {
        showAlertDialog(message = getString(R.string.msg_no_connection))
      }
    }

  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      // The toolbar's up button behaves the same as the back button.
      android.R.id.home -> {
        onBackPressed()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  companion object {
    /**
     * Used only as the tag of the debug log for the app link path.
     */
    private const val TAG = "ServiceDetailActivity"
    /**
     * The extra key under which callers pass the speciality id when they start this screen without
     * a view link.
     */
    const val SPECIALITY_ID = "_id"
  }
}
