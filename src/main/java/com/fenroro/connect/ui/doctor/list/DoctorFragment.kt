/*
 * Shows doctors in a two-column grid that can be narrowed by local text search and by a set of
 * chosen specialities. The speciality selection and the speciality list live in the
 * activity-scoped HomeViewModel, while loading doctors goes through this fragment's own
 * DoctorViewModel. Removing a chip, picking in the dialog, pulling to refresh and the snackbar
 * action each call fetchDoctors with the selected ids, and the clear button calls it with null.
 * Results come back through the doctors LiveData observed in onActivityCreated, which fills the
 * adapter, drives the refresh spinner and, after a delay, shows errors in a snackbar. Specialities
 * are fetched on the first press of the filter icon, and the requested flag ties that response to
 * the press.
 */
package com.fenroro.connect.ui.doctor.list

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.fenroro.connect.R
import com.fenroro.connect.extension.hideSoftInput
import com.fenroro.connect.extension.setImageTintColor
import com.fenroro.connect.extension.showAlertDialog
import com.fenroro.connect.extension.showSoftInput
import com.fenroro.connect.extension.toast
import com.fenroro.connect.helper.VMFactory
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.model.doctor.DoctorResponse
import com.fenroro.connect.model.speciality.SpecialityResponse
import com.fenroro.connect.mvvm.Status
import com.fenroro.connect.ui.BaseFragment
import com.fenroro.connect.ui.doctor.DocDetailActivity
import com.fenroro.connect.ui.main.HomeViewModel
import com.fenroro.connect.ui.main.IHomeCallback
import com.fenroro.connect.ui.speciality.multiselect.MultiSpecialityDialog

class DoctorFragment : BaseFragment() {

    /**
     * Scoped to the host activity, so the chosen specialities and the fetched speciality list
     * outlive this fragment's view.
     */
    private val viewModel: HomeViewModel by activityViewModels { defaultViewModelProviderFactory }
    /**
     * Scoped to this fragment; the factory force-unwraps dataManager and baseActivity, so both
     * must be set when the model is first read.
     */
    internal val doctorViewModel: DoctorViewModel by viewModels {
        VMFactory.viewModelFactory { DoctorViewModel(dataManager!!, baseActivity!!) }
    }

    /**
     * Stays null when the host does not implement IHomeCallback, and then the drawer toggle is
     * never set up.
     */
    private var iHomeCallback: IHomeCallback? = null

    /**
     * Kept so that a later successful load can dismiss the indefinite error snackbar.
     */
    var snackBar: Snackbar? = null

    private lateinit var imgSearch: AppCompatImageView
    private lateinit var imgFilter: AppCompatImageView
    private lateinit var imgClear: AppCompatImageView
    private lateinit var recyclerView: RecyclerView
    private lateinit var doctorAdapter: DoctorAdapter
    private lateinit var editSearch: EditText

    private lateinit var layoutFilter: ConstraintLayout
    private lateinit var filterSpecialityAdapter: FilterSpecialityAdapter

    internal lateinit var layoutDoctor: CoordinatorLayout

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * True only from a filter press that had to fetch specialities until that fetch succeeds or
     * fails; speciality updates seen while it is false never open the dialog.
     */
    private var requested: Boolean = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d(TAG, "####onAttach")
        if (context is IHomeCallback) iHomeCallback = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "####onCreate")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_doctors, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A model kept while the fragment is made again is handed the activity now hosting it.
        doctorViewModel.baseView = baseActivity!!

        iHomeCallback?.let {
            val toolbar = requireView().findViewById<Toolbar>(R.id.app_toolbar)
            it.setupDrawerToggle(toolbar, getString(R.string.title_doctors), primaryColor)
        }
        // Anchor view for the error snackbar.
        layoutDoctor = requireView().findViewById(R.id.layout_doctors)
        filterSpecialityAdapter = FilterSpecialityAdapter(
            primaryColor,
            object : OnRecyclerViewClickListener<SpecialityResponse.Data> {
                // Removes the tapped chip's speciality from the selected list and refetches with
                // the ids that remain: with [A, B] selected, tapping A fetches with [B.id].
                override fun onItemViewClick(obj: SpecialityResponse.Data, holder: RecyclerView.ViewHolder, view: View, position: Int) {
                    val selectedSpecialities = viewModel.getSelectedSpecialities()
                    selectedSpecialities.remove(obj)

                    doctorViewModel.fetchDoctors(
                        selectedSpecialities.map { it.id!! }.toTypedArray()
                    )
                    filterSpecialityAdapter.submitList(selectedSpecialities)
                    filterSpecialityAdapter.notifyDataSetChanged()
                    // When the last chip goes, the fetch above gets an empty array, not the null
                    // the clear button sends.
                    if (selectedSpecialities.size == 0) layoutFilter.visibility = View.GONE
                }
            }
        ).also {
            // Starts from the selection held in the activity model, so chips come back when the
            // view is recreated.
            it.submitList(viewModel.getSelectedSpecialities())
        }
        requireView().findViewById<RecyclerView>(R.id.rv_selected).also {
            it.layoutManager = LinearLayoutManager(it.context, LinearLayoutManager.HORIZONTAL, false)
            it.adapter = filterSpecialityAdapter
        }
        layoutFilter = requireView().findViewById<ConstraintLayout>(R.id.layout_filter).also {
            it.visibility = if (viewModel.getSelectedSpecialities().size > 0) View.VISIBLE else View.GONE
        }
        requireView().findViewById<AppCompatImageButton>(R.id.img_clear_filter).also {
            it.setImageTintColor(primaryColor)
            // Replaces the selection with a new empty list and fetches with null.
            it.setOnClickListener {
                viewModel.setSelectedSpecialities(ArrayList<SpecialityResponse.Data>())
                doctorViewModel.fetchDoctors(null)
                filterSpecialityAdapter.submitList(viewModel.getSelectedSpecialities())
                layoutFilter.visibility = View.GONE
            }
        }

        imgSearch = requireView().findViewById(R.id.img_search)
        imgSearch.setImageTintColor(primaryColor)

        imgFilter = requireView().findViewById(R.id.img_filter)
        imgFilter.setImageTintColor(primaryColor)
        // The filter icon opens the speciality dialog through onClickDropDown.
        imgFilter.setOnClickListener(this::onClickDropDown)

        imgClear = requireView().findViewById(R.id.img_clear)
        imgClear.setImageTintColor(primaryColor)
        imgClear.setOnClickListener(this::onClickClear)

        doctorAdapter = DoctorAdapter(requireContext(), recyclerViewClickListener).also {
            it.primaryColor = primaryColor
            it.actionColor = actionColor
        }
        requireView().findViewById<RecyclerView>(R.id.recycler_view).also {
            it.layoutManager = GridLayoutManager(context, 2)
            it.setHasFixedSize(true)
            it.adapter = doctorAdapter
            recyclerView = it
        }

        requireView().findViewById<TextInputEditText>(R.id.edit_search).also {
            it.setTextColor(primaryColor)
            it.setHintTextColor(primaryColor)
            // Each keystroke only filters the loaded items in the adapter; no fetch is made.
            it.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    doctorAdapter.filter(s.toString())
                }
            })
            // Taps go through onClickSearch because focus is switched off on focus loss and on
            // clear.
            it.setOnClickListener(this::onClickSearch)
            it.onFocusChangeListener = View.OnFocusChangeListener(this::onSearchFocusChange)
            it.setOnEditorActionListener { textView, actionId, _ -> onSearchActionListener(textView, actionId) }
            editSearch = it
        }

        swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).also {
            it.setOnRefreshListener {
                // With no connection no load starts, so the spinner the gesture turned on is
                // stopped here.
                if (baseActivity != null && baseActivity!!.isNetworkConnected()) {
                    doctorViewModel.fetchDoctors(
                        viewModel.getSelectedSpecialities().map { it.id!! }.toTypedArray()
                    )
                } else {
                    baseActivity?.toast(getString(R.string.msg_no_connection))
                    swipeRefreshing(false)
                }
            }
        }
    }


    /* Callbacks ------------------------------------------------------------------------------------------------ */

    private val recyclerViewClickListener = object : OnRecyclerViewClickListener<DoctorResponse.Data> {
        // Opens the detail screen with the doctor's id under "doctor_id"; offline, an alert is
        // shown instead.
        override fun onItemViewClick(obj: DoctorResponse.Data, holder: RecyclerView.ViewHolder, view: View, position: Int) {
            baseActivity?.let {
                if (it.isNetworkConnected()) {
                    val intent = Intent(it, DocDetailActivity::class.java)
                    intent.putExtra("doctor_id", obj.id)
                    startActivity(intent)
                } else it.showAlertDialog(null, getString(R.string.msg_no_connection))
            }
        }
    }

    /**
     * Returns true only for the search action, which consumes the key; other actions get default
     * handling.
     */
    private fun onSearchActionListener(textView: TextView, actionId: Int): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            val search: String = textView.text.toString()
            if (search.isNotEmpty()) doctorAdapter.filter(search)
            else doctorAdapter.filter("")
            return true
        }
        return false
    }

    /**
     * Losing focus hides the clear icon and turns focusability off, so the next tap is handled by
     * onClickSearch.
     */
    private fun onSearchFocusChange(edtSearch: View?, hasFocus: Boolean) {
        val searchView = edtSearch as EditText
        imgClear.visibility = if (hasFocus) View.VISIBLE else View.GONE
        searchView.also {
            it.isFocusable = hasFocus
            it.isFocusableInTouchMode = hasFocus
            it.isCursorVisible = hasFocus
        }
    }

    /**
     * Focusability must be turned on again before requestFocus, and the keyboard opens only if
     * focus is granted.
     */
    private fun onClickSearch(edtSearch: View?) {
        val searchView = edtSearch as EditText
        searchView.also {
            it.isFocusable = true
            it.isFocusableInTouchMode = true
            it.isCursorVisible = true
        }
        if (edtSearch.requestFocus()) requireActivity().showSoftInput(searchView)
    }

    /**
     * Empties the field, switches its focus off and resets the adapter filter so all loaded
     * doctors show again.
     */
    private fun onClickClear(view: View) {
        requireActivity().hideSoftInput(view)
        editSearch.also {
            it.text = null
            it.isFocusable = false
            it.isFocusableInTouchMode = false
            it.isCursorVisible = false
        }
        doctorAdapter.filter("")
    }

    /**
     * Observers use viewLifecycleOwner, so they end with the view and are registered again for a
     * new view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        doctorViewModel.doctors.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                Status.SUCCESS -> {
                    // SUCCESS is expected to carry data; a null here throws.
                    doctorAdapter.addItems(it.data!!)
                    snackBar?.dismiss()
                }
                Status.ERROR -> {
                    // Shows the message only after the delay in showSnackBar, and only if the
                    // status is still ERROR then.
                    showSnackBar(it.exception?.errorMessage!!)
                }
                else -> {}
            }
            // The spinner is on only while LOADING, and the grid stays hidden during that time.
            swipeRefreshing(it.status == Status.LOADING)
            recyclerView.visibility = when (it.status) {
                Status.LOADING -> View.GONE
                else -> View.VISIBLE
            }
        })

        viewModel.specialities.observe(viewLifecycleOwner, Observer {
            // Ignores updates not caused by a filter press that had to fetch, such as the value
            // replayed on registration.
            if (!requested) return@Observer
            when (it.status) {
                Status.LOADING -> baseActivity?.showProgressDialog()
                Status.ERROR -> {
                    baseActivity?.hideProgressDialog()
                    requested = false
                }
                Status.SUCCESS -> {
                    baseActivity?.hideProgressDialog()
                    // An empty list shows a toast instead of an empty dialog.
                    if (it.data!!.isEmpty())
                        requireActivity().toast("No Specialities")
                    else populateSpeciality(it.data!!)
                    requested = false
                }
            }
        })
        // Every new view loads with the current selection, so a recreated screen refetches.
        swipeRefreshing(true)
        doctorViewModel.fetchDoctors(
            viewModel.getSelectedSpecialities().map { it.id!! }.toTypedArray()
        )
    }

    /**
     * Clears the search first, then uses cached specialities if any; otherwise it sets requested
     * and waits for the observer to call populateSpeciality.
     */
    private fun onClickDropDown(view: View?) {
        imgClear.performClick()
        val list = viewModel.specialities.value?.data
        if (!list.isNullOrEmpty()) {
            populateSpeciality(list)
        } else {
            requested = true
            viewModel.fetchSpecialities()
        }
    }

    /**
     * Marks each item selected if its id is in the selection: with list [A, B, C] and selection
     * [B], only B is marked. A dialog already shown under "select-dialog" is dismissed first so
     * two are never stacked.
     */
    private fun populateSpeciality(list: List<SpecialityResponse.Data>) {
        val selectedSpecialities = viewModel.getSelectedSpecialities()
        list.iterator().forEach {
            it.isSelected = selectedSpecialities.any { obj -> obj.id == it.id }
        }

        val shownDialog = baseActivity?.supportFragmentManager?.findFragmentByTag("select-dialog")
        if (shownDialog != null && shownDialog is DialogFragment) shownDialog.dismiss()

        MultiSpecialityDialog.newInstance().also {
            it.list = list
            // Replaces the selection's contents in place, shows the chip bar, fetches with the new
            // ids and unmarks the list items so the cached list carries no stale marks.
            it.onMultiSelectResponse = { dialog, selectedList ->
                dialog?.dismiss()
                selectedSpecialities.clear()
                selectedSpecialities.addAll(selectedList)
                layoutFilter.visibility = View.VISIBLE
                filterSpecialityAdapter.submitList(selectedList)
                filterSpecialityAdapter.notifyDataSetChanged()
                doctorViewModel.fetchDoctors(
                    Array(selectedList.size) { selectedList[it].id!! }
                )
                list.iterator().forEach { it.isSelected = false }
            }
        }.show(baseActivity?.supportFragmentManager!!, "select-dialog")
    }

    /**
     * Waits 600 ms on the main looper before showing the snackbar.
     */
    private fun showSnackBar(errorMessage: String) {
        Log.d(TAG, "####showSnackBar -> $errorMessage")
        Handler(Looper.getMainLooper()).postDelayed({
            Log.d(TAG, "####errorMessage -> $errorMessage")
            // A load that succeeded in the meantime shows no error.
            if (doctorViewModel.doctors.value?.status != Status.ERROR) return@postDelayed

            Snackbar.make(layoutDoctor, errorMessage, Snackbar.LENGTH_INDEFINITE).also {
                it.view.findViewById<TextView>(R.id.snackbar_text)?.setTextColor(Color.WHITE)
                it.setAction("Refresh") {
                    swipeRefreshing(true)
                    // Refresh fetches with the selected specialities, as the filter still shows them.
                    doctorViewModel.fetchDoctors(
                        viewModel.getSelectedSpecialities().map { it.id!! }.toTypedArray()
                    )
                }
                // The action takes the activity's primary color when the activity is present.
                baseActivity?.let { activity -> it.setActionTextColor(activity.primaryColor) }
            }.also { snackBar = it }.show()
        }, 600)
    }

    /**
     * Called by the observer, the refresh gesture and the snackbar action to keep the spinner in
     * step with loading.
     */
    internal fun swipeRefreshing(flag: Boolean) {
        swipeRefreshLayout.isRefreshing = flag
    }

    /**
     * The lifecycle overrides from here on only log and call super.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "####onDestroy")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "####onDestroyView")
    }

    override fun onDetach() {
        super.onDetach()
        Log.d(TAG, "####onDetach")
    }

    companion object {
        /**
         * Prefix for this fragment's log lines.
         */
        const val TAG = "Doctor"
    }
}
