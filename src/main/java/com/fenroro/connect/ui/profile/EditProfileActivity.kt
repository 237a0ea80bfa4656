/*
 * Lets a user's contact profile be viewed and edited. The view model loads the user detail, which
 * fills the form, and on save the fields are checked and turned into an update request for the
 * view model. Gender and nationality are picked from a popup menu and a searchable country list,
 * and each choice's id goes into the field's tag so the request can carry ids rather than display
 * text. A profile photo comes from the gallery or the camera after runtime permission checks,
 * passes through a square crop screen, and the cropped file's uri is kept until save. Results come
 * back through observed live data, and each observer first hides the progress dialog.
 */
package com.fenroro.connect.ui.profile

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.fenroro.connect.R
import com.fenroro.connect.custom.CardButton
import com.fenroro.connect.custom.FormEditText
import com.fenroro.connect.extension.hideSoftInput
import com.fenroro.connect.extension.onBindThumbnailImage
import com.fenroro.connect.extension.setNavigationTint
import com.fenroro.connect.extension.showAlertDialog
import com.fenroro.connect.extension.toast
import com.fenroro.connect.helper.ListDialogFragment
import com.fenroro.connect.helper.VMFactory
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.model.master.CountryResponse
import com.fenroro.connect.model.master.EGender
import com.fenroro.connect.model.user.UpdateContactRequest
import com.fenroro.connect.model.user.UserDetail
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.utils.ColorUtil
import com.fenroro.connect.utils.DateTimeUtil
import com.fenroro.connect.utils.PermissionUtil
import com.fenroro.connect.utils.PhoneUtils
import com.fenroro.connect.utils.StyleUtil
import com.fenroro.connect.utils.ValidationUtil
import com.yalantis.ucrop.UCrop
import java.io.File
import java.io.IOException
import java.util.Calendar

/**
 * The screen is also the view model's base view. The request codes for picking and capturing
 * images are kept in the companion, and onActivityResult routes on them.
 */
class EditProfileActivity : BaseActivity(), IBaseView {

    companion object {
        private const val TAG = "EditProfileActivity"
        /**
         * Result code that onActivityResult sends to onActivityGalleryResult.
         */
        private const val REQ_SELECT_IMAGE = 1
        /**
         * Result code that onActivityResult sends to onActivityCameraResult, which reads the photo
         * from imageUri rather than from the result intent.
         */
        private const val REQ_CAPTURE_IMAGE = 2
    }

    private lateinit var mViewModel: EditProfileViewModel
    /**
     * This is the last user detail bound from the view model. While it is still null, onClickSave
     * builds no request and closes the screen instead.
     */
    private var userDetail: UserDetail? = null

    /**
     * Where openCamera told the camera app to write its photo. The capture result is found here,
     * not in the returned intent.
     */
    private var imageUri: Uri? = null
    /**
     * String form of the crop output uri. It stays null until a crop succeeds and is sent as the
     * request's imageUrl, so a save without a new photo sends null.
     */
    private var croppedImageUrl: String? = null

    private lateinit var textContactId: TextView
    private lateinit var textEmail: TextView
    private lateinit var editFirstName: FormEditText
    private lateinit var editLastName: FormEditText
    private lateinit var editNumber: FormEditText
    private lateinit var editDOB: FormEditText
    private lateinit var editGender: FormEditText
    private lateinit var editNationality: FormEditText
    private lateinit var imgProfile: ImageView


    override fun onCreate(savedInstanceState: Bundle?) {
        // The window background gets the card colour before super.onCreate and before the content
        // view is set.
        window.decorView.setBackgroundColor(ContextCompat.getColor(this, R.color.card_background_color))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        StyleUtil.statusBarLightMode(this, true)
        // A model kept across a configuration change is handed this activity in place of the old one.
        mViewModel = ViewModelProvider(this, VMFactory { EditProfileViewModel(dataManager, this) }).get(EditProfileViewModel::class.java)
            .also { it.baseView = this }

        val toolbar = findViewById<Toolbar>(R.id.app_toolbar)
        setUpToolbar(toolbar)

        textContactId = findViewById(R.id.text_contact_id)
        textEmail = findViewById(R.id.text_email)

        editFirstName = findViewById(R.id.edit_first_name)
        editLastName = findViewById(R.id.edit_last_name)
        editDOB = findViewById(R.id.edit_dob)
        // The date field's action opens a date picker instead of relying on typed input.
        editDOB.setActionClickListener {
            onClickDOB()
        }
        editGender = findViewById<FormEditText>(R.id.edit_gender).apply {
            // Gender and nationality are chosen, not typed, so the keyboard is hidden for them and
            // their action click opens a chooser.
            hideSoftInput(this)
            setActionClickListener {
                onClickGender(it)
            }
        }

        editNationality = findViewById<FormEditText>(R.id.edit_country).apply {
            hideSoftInput(this)
            setActionClickListener {
                // The country list is fetched again on every tap. The progress dialog stays up
                // until the countries observer or the errorMessage observer hides it.
                showProgressDialog(null)
                mViewModel.fetchCountries()
            }
        }

        editNumber = findViewById(R.id.edit_mobile_number)
        imgProfile = findViewById(R.id.img_profile)

        findViewById<AppCompatImageView>(R.id.img_camera).setOnClickListener {
            onCameraClick(it)
        }

        findViewById<CardButton>(R.id.btn_save).setOnClickListener {
            onClickSave(it)
        }


        // The first answer from the view model fills the form and keeps the detail that
        // onClickSave needs.
        mViewModel.userDetails.observe(this, Observer {
            hideProgressDialog()
            onBindUserDetails(it)
        })

        mViewModel.countries.observe(this, Observer {
            hideProgressDialog()
            popupCountries(it)
        })

        // A save response shows its own message, or a default success text when it has none.
        // Confirming the dialog returns RESULT_OK to the caller and closes the screen.
        mViewModel.response.observe(this, Observer {
            hideProgressDialog()
            showAlertDialog(null, it.message
                    ?: getString(R.string.msg_profile_update_success), DialogInterface.OnClickListener { _, _ ->
                setResult(Activity.RESULT_OK)
                finish()
            })
        })

        // Any failure reported by the view model clears the loader and is shown as a toast.
        mViewModel.errorMessage.observe(this, Observer {
            hideProgressDialog()
            toast(it)
        })

        // At startup the loader is shown, the user detail is requested and the app configuration
        // is loaded.
        showProgressDialog(R.string.loading)
        mViewModel.fetchUserDetail()
        fetchAppConfiguration()
    }

    /**
     * The picker starts at today and has today as its maximum, so no future birth date can be
     * picked. The choice is written in the dd-MM-yyyy display format, which prepareUserDetail
     * converts back.
     */
    private fun onClickDOB() {
        val calendar = Calendar.getInstance()
        DatePickerDialog(this, { _, year, month, dayOfMonth ->
            val dateOfBirth = Calendar.getInstance()
            // Year, month and day are set in one call on a calendar that keeps the current time of
            // day. The month is zero-based as the picker delivers it, so 15 March 1990 arrives as
            // (1990, 2, 15).
            dateOfBirth[year, month] = dayOfMonth

            editDOB.setText(DateTimeUtil.getDate("dd-MM-yyyy", dateOfBirth.time.time))
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).apply {
            datePicker.maxDate = calendar.timeInMillis
        }.show()
    }

    /**
     * The primary colour goes to the status bar, the toolbar navigation icon and all six form
     * fields. The action colour goes to the camera icon and the save button.
     */
    override fun initAppConfiguration(configDetail: AppConfigDetail) {
        super.initAppConfiguration(configDetail)

        val primaryColor = configDetail.primaryColorInt
        val actionColor = configDetail.actionColorInt

        val nestedScrollView = findViewById<NestedScrollView>(R.id.nested_scroll_view)
        // Posted to the scroll view's message queue, so the recolouring runs on a later turn of
        // the main thread rather than inside this callback.
        nestedScrollView.post {
            StyleUtil.setStatusBarColor(this, primaryColor)
            val toolbar = findViewById<Toolbar>(R.id.app_toolbar)
            toolbar.setNavigationTint(primaryColor)

            editFirstName.setTintColor(primaryColor)
            editLastName.setTintColor(primaryColor)
            editNumber.setTintColor(primaryColor)
            editDOB.setTintColor(primaryColor)
            editGender.setTintColor(primaryColor)
            editNationality.setTintColor(primaryColor)

            ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.img_camera), ColorStateList.valueOf(actionColor))

            findViewById<CardButton>(R.id.btn_save).updateCardBackgroundColor(actionColor)
        }
    }

    /**
     * The chosen menu item's id goes into the tag and its title into the text. prepareUserDetail
     * later maps that id back to an EGender value.
     */
    private fun onClickGender(view: View) {
        val popupMenu = PopupMenu(this, view)
        popupMenu.inflate(R.menu.menu_gender)
        popupMenu.setOnMenuItemClickListener {
            editGender.setTag(it.itemId)
            editGender.setText(it.title.toString())
            true
        }
        popupMenu.show()
    }

    private fun popupCountries(list: List<CountryResponse.Data>) {
        // Declared before the adapter so the click listener can dismiss the dialog that is only
        // created further down.
        var dialogFragment: DialogFragment? = null
        val adapter = CountryListAdapter(this, object : OnRecyclerViewClickListener<CountryResponse.Data> {
            override fun onItemViewClick(obj: CountryResponse.Data, holder: RecyclerView.ViewHolder, view: View, position: Int) {
                // A pick closes the list, shows the country name and stores the country id in the
                // tag, which prepareUserDetail reads as the nationality id.
                dialogFragment?.dismiss()
                editNationality.setText(obj.name)
                editNationality.setTag(obj.id)
            }
        })

        adapter.addItems(list as MutableList<CountryResponse.Data>)

        dialogFragment = ListDialogFragment.newInstance().apply {
            searchHint = this@EditProfileActivity.getString(R.string.search_nationality)
            recyclerAdapter = adapter
        }


        // The fragment is shown under the tag master-dialog.
        dialogFragment.show(supportFragmentManager, "master-dialog")
    }


    /**
     * Keeps the detail for onClickSave and copies every field of it into the form.
     */
    private fun onBindUserDetails(userDetail: UserDetail) {
        this.userDetail = userDetail

        // The id is shown behind a fixed label, so id 42 reads "Contact No: 42".
        textContactId.text = String.format("Contact No: %s", userDetail.id.toString())
        textEmail.text = userDetail.email
        editFirstName.setText(userDetail.firstName)
        editLastName.setText(userDetail.lastName)
        // Gender is matched by its service value. When no EGender matches, the gender text and tag
        // are left untouched.
        var index = EGender.values().indexOfFirst {
            return@indexOfFirst it.getValue() == userDetail.gender
        }

        if (index >= 0) {
            val gender = EGender.values()[index]
            editGender.setText(getString(gender.getStringResId()))
            editGender.tag = gender.getItemId()
        }

        editNumber.setText(userDetail.mobileNumber)
        editNationality.setText(userDetail.nationalityText)
        // The service date arrives as yyyy-MM-dd and is shown as dd-MM-yyyy, so 1990-03-15 becomes
        // 15-03-1990.
        editDOB.setText(DateTimeUtil.getServiceDateAsString(userDetail.dateOfBirth, "yyyy-MM-dd", "dd-MM-yyyy"))

        updateProfilePic(userDetail.contactImage)
        imgProfile.onBindThumbnailImage(userDetail.contactImage, RequestOptions().error(R.drawable.ic_user_profile).centerCrop())
    }

    private fun updateProfilePic(url: String?) {
        if (!url.isNullOrEmpty()) {
            // Remote urls and a crop result, which already starts with "file:", are used as they
            // are; anything else is treated as a local path and given a file scheme.
            val newUrl = if(url.startsWith("http") || url.startsWith("file:")) url else "file://${url}"
            val requestOptions = RequestOptions().error(R.drawable.ic_user_profile).centerCrop()
            imgProfile.onBindThumbnailImage(newUrl, requestOptions)
        }
    }

    private fun onUpdateSuccess(message: String) {
        toast(message)
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Checks run in a fixed order: first name, last name, mobile present, then mobile format. The
     * first failure sets an error on its field and ends the method, so only one of these errors
     * appears per tap.
     */
    private fun onClickSave(view: View) {
        hideSoftInput(view)
        editFirstName.setError(null)
        editLastName.setError(null)

        // Inside run the detail is the receiver, and each return leaves onClickSave from within
        // the inline lambda. The elvis branch covers userDetail being null.
        userDetail?.run {
            val request = prepareUserDetail()
            if (request.firstName.isNullOrEmpty()) {
                editFirstName.setError(getString(R.string.err_first_name_empty))
                return
            }

            if (request.lastName.isNullOrEmpty()) {
                editLastName.setError(getString(R.string.err_last_name_empty))
                return
            }

            if (request.mobileNumber.isNullOrEmpty()) {
                editNumber.setError(getString(R.string.err_mobile_num_empty))
                return
            }

            // A number that is present but fails ValidationUtil's format check is rejected here,
            // before any request is sent.
            if (!ValidationUtil.validateMobileNumber(request.mobileNumber)) {
                editNumber.setError(getString(R.string.err_mobile_num_empty))
                return
            }

            // The outcome comes back through the response observer or the errorMessage observer.
            mViewModel.updateContact(request)
        } ?: run {
            toast("USER_INFO_NOT_FOUND")
            finish()
        }
    }

    /**
     * Builds the request from what the fields currently show, turning display formats and tags
     * back into service values.
     */
    private fun prepareUserDetail(): UpdateContactRequest {
        val request = UpdateContactRequest()

        request.firstName = editFirstName.text
        request.lastName = editLastName.text
        // An empty date field sends null. Otherwise 15-03-1990 is sent as 1990-03-15.
        request.dateOfBirth = editDOB.text.takeIf { it.isNotEmpty() }?.run {
            DateTimeUtil.getServiceDateAsString(this, "dd-MM-yyyy", "yyyy-MM-dd")
        }

        // The tag holds a menu item id. A missing or non-Int tag counts as 0, meaning no choice,
        // and is sent as Unknown. So is an id that no EGender has.
        val itemId = editGender.tag as? Int ?: 0

        if (itemId > 0) {
            var index = EGender.values().indexOfFirst {
                it.getItemId() == itemId
            }

            if (index >= 0) {
                request.gender = EGender.values()[index].getValue()
            } else {
                request.gender = "Unknown"
            }
        } else {
            request.gender = "Unknown"
        }

        request.mobileNumber = editNumber.text
        // Null unless a country was picked from the list during this screen's life, because
        // onBindUserDetails sets only the nationality text, never this tag.
        request.nationalityId = editNationality.getTag() as? Int

        // Null when no crop has succeeded.
        request.imageUrl = croppedImageUrl

        return request
    }

    /**
     * Item 0 leads to the gallery permission path and item 1 to the camera permission path. The
     * chooser closes either way.
     */
    private fun onCameraClick(view: View) {
        hideSoftInput(view)

        AlertDialog.Builder(this)
                .setTitle(R.string.select_an_image)
                .setItems(arrayOf(getString(R.string.label_gallery), getString(R.string.label_camera))) { dialog, which ->
                    when (which) {
                        0 -> validateGalleryPermission()
                        1 -> validateCameraPermission()
                    }
                    dialog.dismiss()
                }
                .create()
                .show()
    }

    /**
     * The storage permission is requested with code 10. When onRequestPermissionsResult sees a
     * grant, it calls this method again, which then reaches openGallery.
     */
    private fun validateGalleryPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //runtime permission check is required (api level>=23)
            if (!PermissionUtil.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //If Permission is not given then ask for the permission
                if (PermissionUtil.showRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //If user is denied the permission  and have requested for the permission again then
                    //open the app settings page where user can enable the permission manually
                    AlertDialog.Builder(this)
                            .setTitle(getString(R.string.title_permission))
                            .setMessage(getString(R.string.msg_storage_permission))
                            .setPositiveButton(R.string.go_to_settings) { _, _ -> PhoneUtils.gotoApplicationSetting(this) }
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show()
                } else {
                    //else the permission is not been asked then ask for the permission
                    PermissionUtil.requestPermission(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 10)
                }
            } else {
                //Already the permission is given then proceed to take photo from the gallery
                openGallery()
            }
        } else {
            //If run time permission is not required (api level <23) then open the gallery
            openGallery()
        }
    }

    private fun openGallery() {
        //open gallery
        val imageIntent = Intent(Intent.ACTION_PICK)
        // Asks for an image from external media storage. The picked content uri comes back as the
        // result intent's data under REQ_SELECT_IMAGE.
        imageIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")

        //start the activity for the result passing request code as SELECT FILE
        startActivityForResult(imageIntent, REQ_SELECT_IMAGE)
    }

    /**
     * Capturing needs both camera and storage. Without the camera permission, both are requested
     * together with code 12. With the camera permission but no storage permission, storage alone
     * is requested with the same code. A grant re-enters this method, which then checks whatever
     * is still missing.
     */
    private fun validateCameraPermission() {
        //runtime permission check is required (api level>=23)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtil.hasPermission(this, android.Manifest.permission.CAMERA)) {
                if (PermissionUtil.showRationale(this, android.Manifest.permission.CAMERA)) {
                    //If user is denied the permission  and have requested for the permission again then
                    //open the app settings page where user can enable the permission manually
                    AlertDialog.Builder(this, R.style.AlertDialogTheme)
                            .setTitle(getString(R.string.title_permission))
                            .setMessage(getString(R.string.msg_camera_permission))
                            .setPositiveButton(getString(R.string.go_to_settings)) { _, _ -> PhoneUtils.gotoApplicationSetting(this) }
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show()

                } else {
                    //else the permission is not been asked then ask for the permission
                    PermissionUtil.requestPermission(this, arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 12)
                }
            } else {
                if (!PermissionUtil.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (PermissionUtil.showRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        //If user is denied the permission  and have requested for the permission again then
                        //open the app settings page where user can enable the permission manually
                        AlertDialog.Builder(this, R.style.AlertDialogTheme)
                                .setTitle(R.string.title_permission)
                                .setMessage(R.string.msg_storage_permission)
                                .setPositiveButton(R.string.go_to_settings) { _, _ -> PhoneUtils.gotoApplicationSetting(this) }
                                .setNegativeButton(R.string.cancel, null)
                                .create()
                                .show()


                    } else {
                        //else the permission is not been asked then ask for the permission
                        PermissionUtil.requestPermission(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 12)
                    }
                } else {
                    //open the camera
                    openCamera()
                }
            }
        } else {
            //If run time permission is not required (api level <23) then open the camera

            openCamera()
        }
    }

    /**
     * The file is named after the current time to the second, so 14:30:05 on 15-03-90 gives
     * IMG_150390143005.jpg in the public DCIM directory. Its uri is kept so the capture result can
     * be found afterwards.
     */
    private fun openCamera() {

        val fileName = "IMG_${DateTimeUtil.getTodayDate("ddMMyyHHmmss")}.jpg"
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .absolutePath

        val imageFile = File(path, fileName)

        // The provider authority is the package name followed by .authority. getUriForFile throws
        // if no provider with that authority covers the file.
        imageUri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            //Below api level 24 a plain file uri is fine
            Uri.fromFile(imageFile)
        } else {
            //From api level 24 on android wants the FileProvider Uri
            FileProvider.getUriForFile(
                    applicationContext,
                    "${applicationContext.packageName}.authority", //provider authority name
                    imageFile
            )

        }

        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // EXTRA_OUTPUT makes the camera app write to imageUri, which onActivityCameraResult later
        // reads.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)

        // The capture is started only when some app resolves the intent. Otherwise a toast is
        // shown and no result will arrive.
        if (cameraIntent.resolveActivity(packageManager) != null) {
            //start the intent passing a request code as CAPTURE PHOTO
            startActivityForResult(cameraIntent, REQ_CAPTURE_IMAGE)
        } else {
            toast("Camera not found")
        }
    }

    /**
     * Only the first grant result is checked. For code 12 with both permissions requested, a
     * camera grant re-runs validateCameraPermission, which asks again for storage if it is still
     * missing.
     */
    @Suppress("OverridingDeprecatedMember")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 10) {
            //if the response is empty then the permission is denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                validateGalleryPermission()
            } else {
                toast(getString(R.string.msg_permission_denied))
            }

        } else if (requestCode == 12) {
            //if the response is empty then the permission is denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //after the permission is enabled proceed to take photo from the camera.
                // call the validate camera permission
                validateCameraPermission()
            } else {
                toast(getString(R.string.msg_permission_denied))
            }

        }

    }

    /**
     * Dispatches on the request code. A crop result is handled only when data is present, and a
     * crop that ends with any code other than OK or UCrop's error code is ignored.
     */
    @Suppress("OverridingDeprecatedMember")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQ_SELECT_IMAGE -> {
                onActivityGalleryResult(resultCode, data)
            }
            REQ_CAPTURE_IMAGE -> {
                onActivityCameraResult(resultCode)
            }
            UCrop.REQUEST_CROP -> {
                if (resultCode == Activity.RESULT_OK) {
                    data?.run {
                        handleCropResult(data)
                    }
                } else if (resultCode == UCrop.RESULT_ERROR) {
                    data?.run {
                        handleCropError(data)
                    }
                }
            }
        }
    }

    /**
     * Handling the image picked from gallery and passing it into the crop activity.
     */
    private fun onActivityGalleryResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // Image picked from gallery
            val selectedImage = data?.data ?: run {
                // An OK result without a data uri is reported, and nothing is cropped.
                toast("Image not selected")
                return
            }

            startCropActivity(selectedImage)

        } else {
            toast("Failed to pick image")
        }
    }

    /**
     * After capturing the photo from camera passing the save uri into the crop activity
     */
    private fun onActivityCameraResult(resultCode: Int) {
        if (resultCode == Activity.RESULT_OK) {
            // The photo is taken from the uri openCamera chose, because the capture result intent
            // is not read here.
            val selectedImage = imageUri ?: run {
                toast("Image Path not found")
                return
            }

            startCropActivity(selectedImage)
        } else {
            toast(" Failed to capture image")
        }
    }

    /**
     * Starting the cropping activity.
     */
    private fun startCropActivity(selectedImage: Uri) {

        // The crop output goes to a jpg named by time, using the same scheme as openCamera, inside
        // the cache directory's profile folder. If that folder cannot be obtained, the crop is
        // abandoned with a toast.
        val fileName = "IMG_${DateTimeUtil.getTodayDate("ddMMyyHHmmss")}.jpg"
        val cacheFile = try {
            getCacheDirectory(this)
        } catch (e: IOException) {
            e.printStackTrace()
            toast(getString(R.string.directory_not_found))
            return
        }

        //creating image file
        val file = File(cacheFile, fileName)

        //getting uri of the file
        val destinationUri = Uri.fromFile(file)

        // The destination is logged at error level.
        Log.e(TAG, "cache uri = $destinationUri")


        // The crop is fixed to a square and the output is capped at 400 by 400 pixels with
        // compression quality 80. Bottom controls and free-style cropping are switched off so the
        // square ratio cannot be changed.
        val uCrop = UCrop.of(selectedImage, destinationUri)
                .withAspectRatio(1F, 1F)
                .withMaxResultSize(400, 400)

        //initializing UCrop option
        val options = UCrop.Options()

        options.setCompressionQuality(80)
        options.setToolbarColor(Color.WHITE)
        options.setToolbarWidgetColor(ContextCompat.getColor(this, R.color.md_grey_900))
        options.setActiveWidgetColor(ColorUtil.getAttributeColor(this, R.attr.colorPrimary))
        options.setToolbarTitle(getString(R.string.crop_photo))

        //setting up the status bar color of the crop activity
        options.setStatusBarColor(Color.WHITE)
        // disabling the controls at the bottom side
        options.setHideBottomControls(true)

        // disabling freestyle cropping
        options.setFreeStyleCropEnabled(false)

        uCrop.withOptions(options)

        // The UCrop intent keeps its extras but is retargeted at CropActivity. Its result still
        // returns under UCrop.REQUEST_CROP.
        val intent = uCrop.getIntent(this).apply {
            setClass (this@EditProfileActivity, CropActivity::class.java)
        }
        startActivityForResult(intent, UCrop.REQUEST_CROP)

    }

    /**
     * Get the cache directory where the cropped image is saved to.
     */

    @Throws(IOException::class)
    fun getCacheDirectory(context: Context): File {
        // Creates the profile folder under cacheDir when it is absent, and returns the same File
        // either way.
        val directory = File(context.cacheDir, "profile")
        directory.let {
            if (!directory.exists()) {
                directory.mkdirs()
            }
        }
        return directory
    }


    /**
     * After handling the crop activity result if the result is ok set the preview image to image picker from gallery or camera
     */

    private fun handleCropResult(result: Intent) {
        // The uri string is kept for the next save and shown at once. Because the destination was
        // built with Uri.fromFile, it starts with file: and updateProfilePic uses it unchanged.
        val resultUri = UCrop.getOutput(result)
        if (resultUri != null) {
            croppedImageUrl = resultUri.toString()
            updateProfilePic(croppedImageUrl)
        } else {
            toast("Cannot crop image")
        }
    }

    /**
     * If error occurred while cropping the image displaying error message
     */
    private fun handleCropError(result: Intent) {
        // Logs the error and shows its message, with a fallback text when the error has none. When
        // the result carries no error at all, a generic toast is shown.
        val cropError = UCrop.getError(result)
        if (cropError != null) {
            Log.e(TAG, "handleCropError: ", cropError)
            toast(cropError.message ?: "Something went wrong. Try again")
        } else {
            toast("Unexpected Error")
        }
    }

    /**
     * Every touch first hides the keyboard for whichever view has focus, then dispatches normally.
     * Tapping outside a field therefore dismisses the keyboard.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {

        Log.d(TAG, "####dispatchTouchEvent")

        currentFocus?.let {
            hideSoftInput(it)
        }

        return super.dispatchTouchEvent(ev)

    }
}
