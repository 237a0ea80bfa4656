/*
 * Collects and submits a request to book a new appointment or to edit an existing one, depending
 * on whether the launching intent carries the edit action. onCreate first sends logged-out users
 * to login, then wires the form fields to pickers: speciality and doctor lists come from
 * FormViewModel LiveData and appear in a searchable ListDialogFragment, while time and type come
 * from enum popup menus and the date from a date picker. Chosen ids and raw values are kept in
 * view tags and in the two selected fields, separate from the text shown to the user. On submit,
 * onClickSubmit or onClickUpdate validates those stored values, builds an ApptCreateRequest and
 * hands it to the view model. The success and error observers then close the progress dialog and
 * show the outcome.
 */
package com.fenroro.connect.ui.form

import android.app.Activity
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.R
import com.fenroro.connect.custom.FormEditText
import com.fenroro.connect.extension.hideSoftInput
import com.fenroro.connect.extension.setNavigationTint
import com.fenroro.connect.extension.showAlertDialog
import com.fenroro.connect.extension.toast
import com.fenroro.connect.helper.ListDialogFragment
import com.fenroro.connect.helper.VMFactory
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.model.message.AppointmentDetail
import com.fenroro.connect.model.message.ApptCreateRequest
import com.fenroro.connect.model.message.EAppointmentTime
import com.fenroro.connect.model.message.EAppointmentType
import com.fenroro.connect.model.message.EMessageType
import com.fenroro.connect.model.service.master.DoctorData
import com.fenroro.connect.model.service.master.ServiceData
import com.fenroro.connect.model.speciality.SpecialityResponse
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.ui.login.LoginActivityV2
import com.fenroro.connect.utils.ColorUtil
import com.fenroro.connect.utils.DateTimeUtil
import com.fenroro.connect.utils.StyleUtil
import com.fenroro.connect.utils.ValidationUtil
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.util.Calendar

/**
 * Screen for creating or editing one appointment, whose result is RESULT_OK once the server
 * reports success and the user dismisses the alert.
 */
class AppointmentFormActivity : BaseActivity() {

    /**
     * Intent extra keys and the intent action that switches the screen into edit mode.
     */
    companion object {
        const val SERVICE_DETAILS = "service_details"
        const val DOCTOR_DETAILS = "doctor_details"
        const val APPOINTMENT_DETAILS = "appointment_details"
        const val ACTION_EDIT_APPOINTMENT = "com.fenroro.connect.EDIT_APPOINTMENT"
    }

    private lateinit var mViewModel: FormViewModel
    private lateinit var editMobileNumber: FormEditText
    private lateinit var editSpeciality: FormEditText
    private lateinit var editDoctor: FormEditText
    private lateinit var editAppointmentDate: FormEditText
    private lateinit var editAppointmentTime: FormEditText
    private lateinit var editAppointmentType: FormEditText
    private lateinit var editReason: FormEditText
    private lateinit var labelEditInfo: View

    /**
     * Set from the SERVICE_DETAILS extra and read by nothing below; only serviceId, copied from
     * it, reaches the request.
     */
    private var serviceData: ServiceData? = null
    private var doctorData: DoctorData? = null
    /**
     * The speciality last picked in the dialog; its doctors list, when present, lets the doctor
     * picker open without a fetch.
     */
    private var speciality: SpecialityResponse.Data? = null
    /**
     * Sent as serviceId only when it is greater than zero.
     */
    private var serviceId: Int? = null
    /**
     * Holds the EAppointmentTime value sent to the server, not the localized title shown in the
     * field; empty until a time is chosen or loaded from an appointment.
     */
    private var selectedAppointmentTime: String = ""
    /**
     * Holds the EAppointmentType value sent to the server; new appointments start as ONLINE, while
     * edits take the stored type.
     */
    private var selectedEAppointmentType: String = ""

    /**
     * The appointment being edited; its fields are the baseline that onClickUpdate compares
     * against to set updateStatus.
     */
    private var appointmentDetail: AppointmentDetail? = null
    private var isEditAction: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment_form)
        StyleUtil.statusBarLightMode(this, true)
        val toolbar: Toolbar = findViewById(R.id.app_toolbar)
        setUpToolbar(toolbar)

        // The login check runs before any view lookups, so a logged-out user never reaches the
        // form setup or network calls.
        if (!dataManager.sharedPreferenceManager.isUserLoggedIn) {
            LoginActivityV2.navigateTo(this)
            finish()
            return
        }

        isEditAction = intent.action == ACTION_EDIT_APPOINTMENT
        if (isEditAction) {
            findViewById<Toolbar>(R.id.app_toolbar).title = "Edit Appointment"
        }

        // The factory lambda passes this activity and the data manager into the view model; the
        // provider reuses the same instance across configuration changes, which is handed this
        // activity in place of the one it was built with.
        mViewModel = ViewModelProvider(this, VMFactory { FormViewModel(dataManager, this) })
            .get(FormViewModel::class.java).also { it.baseView = this }

        // A single button serves both modes; isEditAction is fixed at creation, so the branch
        // taken never changes while the screen lives.
        findViewById<AppCompatButton>(R.id.btn_request).setOnClickListener {
            if (isEditAction) {
                onClickUpdate(it)
            } else {
                onClickSubmit(it)
            }
        }

        editMobileNumber = findViewById(R.id.edit_mobile_number)

        editSpeciality = findViewById<FormEditText>(R.id.edit_speciality).apply {
            setActionClickListener(this@AppointmentFormActivity::onClickSpeciality)
        }

        // Tag 0 stands for "any doctor"; both submit paths send doctorId only when the tag is a
        // positive Int.
        editDoctor = findViewById<FormEditText>(R.id.edit_doctor).apply {
            setText(getString(R.string.any_doctor))
            tag = 0
            setActionClickListener(this@AppointmentFormActivity::onClickDoctor)
        }

        editAppointmentDate = findViewById<FormEditText>(R.id.edit_appointment_date).apply {
            setActionClickListener(this@AppointmentFormActivity::onClickAppointment)
        }

        editAppointmentTime = findViewById<FormEditText>(R.id.edit_appointment_time).apply {
            setActionClickListener(this@AppointmentFormActivity::onClickAppointmentTime)
        }

        editAppointmentType = findViewById<FormEditText>(R.id.edit_appointment_type).apply {
            setActionClickListener(this@AppointmentFormActivity::onClickAppointmentType)
            if (!isEditAction) {
                selectedEAppointmentType = EAppointmentType.ONLINE.getValue()
                setText(EAppointmentType.ONLINE.getStringValue(this.context))
            }
        }

        editReason = findViewById(R.id.edit_reason)
        labelEditInfo = findViewById<AppCompatTextView>(R.id.label_edit_info)


        (intent?.getParcelableExtra<Parcelable>(SERVICE_DETAILS) as? ServiceData)?.let {
            onBindServiceData(it)
            serviceData = it
        }

        (intent?.getParcelableExtra<Parcelable>(APPOINTMENT_DETAILS) as? AppointmentDetail)?.let {
            onBindAppointmentDetails(it)
            appointmentDetail = it
        }

        if (isEditAction && appointmentDetail == null) {
            toast("Appointment Details not found")
            finish()
            return
        }

        (intent?.getParcelableExtra<Parcelable>(DOCTOR_DETAILS) as? DoctorData)?.let {
            doctorData = it
        }

        // Registered for both modes, but only a new appointment asks the view model to load the
        // mobile number; an edit shows the number bound from the appointment.
        mViewModel.mobileNumber.observe(this, Observer<String> {
            editMobileNumber.setText(it)
        })

        if (!isEditAction) {
            mViewModel.fetchMobileNumber()
        }

        // In edit mode with a status other than "complete" (compared ignoring case), a fixed saved
        // message is shown; a null status makes the comparison null, not false, so that case falls
        // to the server message or the default success text.
        mViewModel.success.observe(this, Observer<String> {
            hideProgressDialog()
            if (isEditAction && appointmentDetail?.appointmentStatus?.equals("complete", true) == false) {
                showAlertDialog(null, "Your appointment request has been saved", DialogInterface.OnClickListener { _, _ ->
                    setResult(Activity.RESULT_OK)
                    finish()
                })
            } else {
                showAlertDialog(
                    null,
                    it ?: getString(R.string.msg_appointment_success),
                    DialogInterface.OnClickListener { _, _ ->
                        setResult(Activity.RESULT_OK)
                        finish()
                    })
            }
        })

        mViewModel.errorMessage.observe(this, Observer<String> {
            hideProgressDialog()
            showAlertDialog(null, it)
        })

        // The speciality dialog opens each time this LiveData emits, which happens after
        // onClickSpeciality asks the view model for the list.
        mViewModel.specialityList.observe(this, Observer<List<SpecialityResponse.Data>> {
            hideProgressDialog()
            populateSpeciality(it.toMutableList())
        })

        fetchAppConfiguration()
    }

    /**
     * Overrides the base-class hook that receives the app configuration and applies its primary
     * colour to the label, footer, toolbar and every form field.
     */
    override fun initAppConfiguration(configDetail: AppConfigDetail) {
        super.initAppConfiguration(configDetail)

        val rootView: RelativeLayout = findViewById(R.id.appt_form_root)
        // The colouring is posted to the root view, so it runs on a later pass of the main thread
        // after onCreate has finished binding the views.
        rootView.post {
            val color = configDetail.primaryColorInt

            labelEditInfo.background.let {
                if (it is GradientDrawable) {
                    // mutate gives this view its own drawable state, so changing the colour does
                    // not alter other views inflated from the same background resource; the fill
                    // uses the primary colour with an alpha factor of 0.2.
                    it.mutate()
                    it.setColor(ColorUtil.adjustAlpha(color, 0.2f))
                }
            }
            findViewById<FrameLayout>(R.id.layout_footer).setBackgroundColor(color)

            val toolbar: Toolbar = findViewById(R.id.app_toolbar)
            toolbar.setNavigationTint(color)

            editSpeciality.setTintColor(color)
            editDoctor.setTintColor(color)
            editMobileNumber.setTintColor(color)
            editReason.setTintColor(color)
            editAppointmentDate.setTintColor(color)
            editAppointmentTime.setTintColor(color)
            editAppointmentType.setTintColor(color)
        }
    }

    /**
     * Copies a stored appointment into the fields, and into the tags and selected values that the
     * validators read, so an untouched form submits the original values.
     */
    private fun onBindAppointmentDetails(detail: AppointmentDetail) {
        detail.calculateDateTime()
        // The edit notice shows only for an exact, case-sensitive "confirmed" status; a null
        // status hides it.
        labelEditInfo.visibility = if (detail.appointmentStatus?.equals("confirmed") == true) View.VISIBLE else View.GONE

        editMobileNumber.setText(detail.mobileNumber)

        detail.speciality?.let {
            editSpeciality.setText(it.name)
            editSpeciality.tag = it.id ?: 0
        } ?: run {
            editSpeciality.tag = 0
        }

        // A missing doctor or a null doctor id both leave id 0, which resets the text to "any
        // doctor" even if a name was set just above.
        var doctorId = 0
        detail.doctor?.let {
            editDoctor.setText(it.fullName)
            doctorId = it.id ?: 0
        }
        editDoctor.tag = doctorId
        if (doctorId <= 0) {
            editDoctor.setText(getString(R.string.any_doctor))
        }

        // The field shows a long date such as a weekday, month name and day, but the tag keeps the
        // raw yyyy-MM-dd string that the submit validation and the request use.
        val strDate = DateTimeUtil.getServiceDateAsString(detail.appointmentDate, "yyyy-MM-dd", "EEEE MMMM d, yyyy")
        editAppointmentDate.setText(strDate)
        editAppointmentDate.tag = detail.appointmentDate

        detail.appointmentTime?.let {
            editAppointmentTime.setText(it)
            selectedAppointmentTime = it
        }

        detail.appointmentType?.let {
            editAppointmentType.setText(it)
            selectedEAppointmentType = it
        }

        editReason.setText(detail.reasonForAppointment)
    }

    private fun onBindServiceData(serviceData: ServiceData) {
        serviceId = serviceData.id
    }

    /**
     * Validation stops at the first failing field and shows its error, in this order: mobile
     * number, speciality, date, time, type. Only the doctor, date and mobile errors are cleared up
     * front, so an earlier speciality, time or type error stays visible until a later pass or
     * picker clears it.
     */
    private fun onClickSubmit(view: View) {
        editDoctor.error = null
        editAppointmentDate.error = null
        editMobileNumber.error = null

        hideSoftInput(view)

        val mobileNumber = editMobileNumber.text
        if (!ValidationUtil.validateMobileNumber(mobileNumber)) {
            editMobileNumber.error = getString(R.string.err_mobile_num_empty)
            return
        }

        // A tag that is not an Int, including null from a speciality without an id, fails the cast
        // and is treated as no selection.
        val specialityId = editSpeciality.tag as? Int
        if (specialityId == null || specialityId <= 0) {
            editSpeciality.error = getString(R.string.err_select_speciality)
            return
        }

        val appointmentDate = editAppointmentDate.tag as? String
        if (appointmentDate.isNullOrEmpty()) {
            editAppointmentDate.error = getString(R.string.err_appoint_date)
            return
        }

        // Dates chosen in the picker are tagged without zero padding, so this check decides
        // whether such a string counts as yyyy-MM-dd.
        if (!DateTimeUtil.isValidFormat(appointmentDate, "yyyy-MM-dd")) {
            editAppointmentDate.error = getString(R.string.err_appoint_date)
            return
        }

        if (selectedAppointmentTime.isEmpty()) {
            editAppointmentTime.error = getString(R.string.err_appoint_time)
            return
        }

        // The time must equal one of the EAppointmentTime values, and the type one of the
        // EAppointmentType values; a stale or hand-set string is rejected here.
        val isTimeSupported = EAppointmentTime.values().any { it.getValue() == selectedAppointmentTime }
        if (!isTimeSupported) {
            editAppointmentTime.error = getString(R.string.err_appoint_time)
            return
        }

        val isTypeSupported = EAppointmentType.values().any { it.getValue() == selectedEAppointmentType }
        if (!isTypeSupported) {
            editAppointmentType.error = getString(R.string.err_appoint_type)
            return
        }

        val apptCreateRequest = ApptCreateRequest()
        apptCreateRequest.messageType = EMessageType.APPOINTMENT.value

        val reason = editReason.text
        // The reason goes into both reasonForAppointment and message only when it is non-empty;
        // otherwise both keep whatever ApptCreateRequest defaults to.
        if (!reason.isNullOrEmpty()) {
            apptCreateRequest.reasonForAppointment = reason
            apptCreateRequest.message = reason
        }

        apptCreateRequest.mobileNumber = mobileNumber
        apptCreateRequest.appointmentDate = appointmentDate
        apptCreateRequest.appointmentTime = selectedAppointmentTime
        apptCreateRequest.appointmentType = selectedEAppointmentType
        apptCreateRequest.specialityId = specialityId

        serviceId?.let {
            if (it > 0) {
                apptCreateRequest.serviceId = it
            }
        }

        val doctorId = editDoctor.tag as? Int
        if (doctorId != null && doctorId > 0) {
            apptCreateRequest.doctorId = doctorId
        }

        // The progress dialog stays up until the success or errorMessage observer hides it.
        showProgressDialog("Requesting...")
        mViewModel.bookAppointment(apptCreateRequest)
    }

    /**
     * Same checks as onClickSubmit except that time and type only need to be non-empty, not
     * members of their enums, so values loaded from the stored appointment pass as they are.
     */
    private fun onClickUpdate(view: View) {
        editDoctor.error = null
        editAppointmentDate.error = null
        editMobileNumber.error = null

        hideSoftInput(view)

        val mobileNumber = editMobileNumber.text
        if (!ValidationUtil.validateMobileNumber(mobileNumber)) {
            editMobileNumber.error = getString(R.string.err_mobile_num_empty)
            return
        }

        val specialityId = editSpeciality.tag as? Int
        if (specialityId == null || specialityId <= 0) {
            editSpeciality.error = getString(R.string.err_select_speciality)
            return
        }

        val appointmentDate = editAppointmentDate.tag as? String
        if (appointmentDate.isNullOrEmpty()) {
            editAppointmentDate.error = getString(R.string.err_appoint_date)
            return
        }

        if (!DateTimeUtil.isValidFormat(appointmentDate, "yyyy-MM-dd")) {
            editAppointmentDate.error = getString(R.string.err_appoint_date)
            return
        }

        if (selectedAppointmentTime.isEmpty()) {
            editAppointmentTime.error = getString(R.string.err_appoint_time)
            return
        }

        if (selectedEAppointmentType.isEmpty()) {
            editAppointmentType.error = getString(R.string.err_appoint_type)
            return
        }

        val apptUpdateRequest = ApptCreateRequest()
        // The id of the appointment being edited marks this request as an update of that record.
        apptUpdateRequest.appointmentId = appointmentDetail?.id
        apptUpdateRequest.messageType = EMessageType.APPOINTMENT.value

        val reason = editReason.text
        if (!reason.isNullOrEmpty()) {
            apptUpdateRequest.reasonForAppointment = reason
            apptUpdateRequest.message = reason
        }

        apptUpdateRequest.mobileNumber = mobileNumber
        apptUpdateRequest.appointmentDate = appointmentDate
        apptUpdateRequest.appointmentTime = selectedAppointmentTime
        apptUpdateRequest.appointmentType = selectedEAppointmentType
        apptUpdateRequest.specialityId = specialityId

        val doctorId = editDoctor.tag as? Int
        if (doctorId != null && doctorId > 0) {
            apptUpdateRequest.doctorId = doctorId
        }

        serviceId?.let {
            if (it > 0) {
                apptUpdateRequest.serviceId = it
            }
        }

        // The update flag is set when mobile number, speciality, date or time differ from the stored appointment
        var isUpdateRequired = false
        // String?.equals treats two nulls as equal, so a missing stored number only counts as
        // changed when the field holds text. Doctor, type and reason changes are not compared and
        // leave the flag at 0.
        if (!appointmentDetail?.mobileNumber.equals(mobileNumber)) {
            isUpdateRequired = true
        } else if (appointmentDetail?.specialityId != specialityId) {
            isUpdateRequired = true
        } else if (!appointmentDetail?.appointmentDate.equals(appointmentDate)) {
            isUpdateRequired = true
        } else if (!appointmentDetail?.appointmentTime.equals(selectedAppointmentTime)) {
            isUpdateRequired = true
        }

        // updateStatus is 1 when any compared field differs and 0 otherwise.
        apptUpdateRequest.updateStatus = if (isUpdateRequired) 1 else 0

        showProgressDialog("Requesting...")
        mViewModel.editAppointment(apptUpdateRequest)
    }

    private fun onClickSpeciality(view: View) {
        hideSoftInput(view)

        showProgressDialog()
        mViewModel.getSpecialities()
    }

    private fun onClickDoctor(view: View) {
        hideSoftInput(view)

        // The picked speciality's own doctor list is reused when it has entries; otherwise the
        // doctors are fetched, and that also covers the case where no speciality has been picked
        // yet.
        val doctors = speciality?.doctors
        if (doctors.isNullOrEmpty()) {
            showProgressDialog()
            val observer = object : Observer<List<SpecialityResponse.Data.Doctor>> {
                // The list an earlier opening fetched is handed over at once when observing
                // starts; it is skipped, so the picker shows the list this fetch brings.
                var replayed = mViewModel.doctors.value != null

                override fun onChanged(doctors: List<SpecialityResponse.Data.Doctor>) {
                    if (replayed) {
                        replayed = false
                        return
                    }
                    val doctorList = doctors.toMutableList()
                    hideProgressDialog()
                    // Removing the observer after the first fresh list keeps later emissions from
                    // reopening the picker.
                    mViewModel.doctors.removeObserver(this)

                    // An "any doctor" entry with id 0 is put first, so picking it resets the
                    // doctor tag to 0 and no doctorId is sent.
                    doctorList.add(
                        0, SpecialityResponse.Data.Doctor(0, getString(R.string.any_doctor), null, null))
                    populateDoctor(doctorList)
                }
            }
            mViewModel.doctors.observe(this, observer)
            // The observer is attached before the fetch starts, so the fresh result cannot arrive
            // before anything is listening.
            mViewModel.fetchSpecialityDoctors(speciality?.id)
        } else {
            populateDoctor(doctors)
        }
    }

    private fun populateSpeciality(list: MutableList<SpecialityResponse.Data>) {
        // The listener captures this variable while it is still null; it is assigned before show,
        // so by the time an item can be tapped dismiss reaches the dialog.
        var masterFragment: DialogFragment? = null
        val adapter = FormSpecialityAdapter(this, object : OnRecyclerViewClickListener<SpecialityResponse.Data> {
            override fun onItemViewClick(obj: SpecialityResponse.Data, holder: RecyclerView.ViewHolder, view: View, position: Int) {
                masterFragment?.dismiss()
                // Changing speciality resets the doctor to "any doctor", since the earlier pick
                // may not belong to the new speciality.
                speciality = obj
                editSpeciality.setText(obj.name)
                editSpeciality.tag = obj.id
                editDoctor.setText(getString(R.string.any_doctor))
                editDoctor.tag = 0

                // The "any doctor" entry is added to the speciality's own doctor list, so
                // onClickDoctor can show that list directly with the entry already at the top.
                obj.doctors?.add(0, SpecialityResponse.Data.Doctor(0, getString(R.string.any_doctor), null, null))
            }

        })
        adapter.addItems(list)
        masterFragment = ListDialogFragment.newInstance().apply {
            searchVisibility = true
            searchHint = "Search Speciality"
            recyclerAdapter = adapter
        }
        // The speciality and doctor dialogs share this fragment tag.
        masterFragment.show(supportFragmentManager, "master-dialog")
    }

    private fun populateDoctor(list: MutableList<SpecialityResponse.Data.Doctor>) {
        var masterFragment: DialogFragment? = null
        val adapter = FormDoctorAdapter(this, object : OnRecyclerViewClickListener<SpecialityResponse.Data.Doctor> {
            override fun onItemViewClick(obj: SpecialityResponse.Data.Doctor, holder: RecyclerView.ViewHolder, view: View, position: Int) {
                masterFragment?.dismiss()
                editDoctor.setText(obj.fullName)
                // The doctor's id becomes the tag that the submit paths read; picking the first
                // entry stores 0.
                editDoctor.tag = obj.id
            }

        })
        adapter.addItems(list)
        masterFragment = ListDialogFragment.newInstance().apply {
            searchVisibility = true
            searchHint = "Search Doctors"
            recyclerAdapter = adapter
        }
        masterFragment.show(supportFragmentManager, "master-dialog")
    }


    /**
     * Each EAppointmentTime is added with its own item id, and the click handler maps the id back
     * to the enum, keeping the server value and the displayed title apart.
     */
    private fun onClickAppointmentTime(view: View) {
        val popupMenu = PopupMenu(this, view)
        val menu = popupMenu.menu

        EAppointmentTime.values().forEach {
            menu.add(Menu.NONE, it.getItemId(), Menu.NONE, it.getStringValue(this))
        }
        popupMenu.setOnMenuItemClickListener { item ->
            EAppointmentTime.values().find { v -> v.getItemId() == item.itemId }?.let {
                selectedAppointmentTime = it.getValue()
                editAppointmentTime.setText(item?.title?.toString())
            }
            // The error is cleared on any item click, even if no enum matched its id.
            editAppointmentTime.error = null
            true
        }
        popupMenu.show()
    }

    /**
     * Works like the time menu, but with EAppointmentType and the selected type field.
     */
    private fun onClickAppointmentType(view: View) {
        val popupMenu = PopupMenu(this, view)
        val menu = popupMenu.menu

        EAppointmentType.values().forEach {
            menu.add(Menu.NONE, it.getItemId(), Menu.NONE, it.getStringValue(this))
        }
        popupMenu.setOnMenuItemClickListener { item ->
            EAppointmentType.values().find { v -> v.getItemId() == item.itemId }?.let {
                selectedEAppointmentType = it.getValue()
                editAppointmentType.setText(item?.title?.toString())
            }
            editAppointmentType.error = null
            true
        }
        popupMenu.show()
    }


    /**
     * Opens a date picker on today, limited from today to three months ahead, and stores the
     * choice as both display text and a date tag.
     */
    private fun onClickAppointment(view: View) {
        hideSoftInput(view)
        val today = Calendar.getInstance()

        val datePickerDialog = DatePickerDialog.newInstance(
            DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                val calendar = Calendar.getInstance()
                // The picker's month is zero-based, so the tag adds one: month index 2 and day 5
                // give a tag ending in -3-5, with no zero padding.
                calendar.set(year, month, dayOfMonth)
                val strDate = DateTimeUtil.getDate("EEEE MMMM d, yyyy", calendar.time.time)
                editAppointmentDate.setText(strDate)
                editAppointmentDate.tag = "${year}-${month + 1}-${dayOfMonth}"
                editAppointmentDate.error = null
            }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))

        // Dates before today cannot be picked.
        datePickerDialog.minDate = today

        // Calendar is lenient by default, so adding 3 to month index 10 gives 13, which rolls over
        // into February of the following year.
        val maxDate = Calendar.getInstance().apply {
            set(Calendar.MONTH, today.get(Calendar.MONTH) + 3)
        }
        datePickerDialog.maxDate = maxDate

        // The dialog closes when the activity pauses instead of being restored later.
        datePickerDialog.dismissOnPause(true)
        datePickerDialog.accentColor = ColorUtil.getAttributeColor(this, R.attr.colorAccent)
        datePickerDialog.setTitle(getString(R.string.appointment_date))
        datePickerDialog.show(supportFragmentManager, "DatePicker")
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow behaves like the back button, so the result set by the
            // success dialogs is the only way RESULT_OK is returned.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


}
