/*
 * Serves as the app's data layer. Each public method wraps a Retrofit call built by ApiRetrofit, a
 * DAO read through dataManager.appDatabase, or a Firebase task, and returns an RxJava stream or
 * reports through callbacks. Network results go through mapper objects or inline map blocks, and
 * several of those blocks also write to the local database and to
 * dataManager.sharedPreferenceManager. That preference store is the state the methods share:
 * loginToServer writes the token, userId and pubnub username that getUserDetail, getAppointments
 * and the FCM methods read later, so login has to come first. Most methods subscribe on the IO
 * scheduler and deliver on the Android main thread.
 */
package com.fenroro.connect.dao

import android.database.sqlite.SQLiteException
import android.graphics.Color
import android.util.Log
import android.util.SparseArray
import android.webkit.URLUtil

import androidx.lifecycle.MutableLiveData

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import com.fenroro.connect.R
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.GenericResponse
import com.fenroro.connect.model.appointment.PostApptFeedbackResponse
import com.fenroro.connect.model.category.CategoryDetailResponse
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.model.doctor.DoctorDetailResponse
import com.fenroro.connect.model.doctor.DoctorResponse
import com.fenroro.connect.model.master.CountryResponse
import com.fenroro.connect.model.master.LoggedInMode
import com.fenroro.connect.model.message.AppointmentDetail
import com.fenroro.connect.model.message.ApptCreateRequest
import com.fenroro.connect.model.message.ApptDetailResponse
import com.fenroro.connect.model.message.ApptMessage
import com.fenroro.connect.model.message.ApptPostMessageRequest
import com.fenroro.connect.model.message.DMCAppointmentResponse
import com.fenroro.connect.model.message.EAppointmentTime
import com.fenroro.connect.model.message.MessageDetail
import com.fenroro.connect.model.message.QuestionCreateRequest
import com.fenroro.connect.model.message.QuestionResponse
import com.fenroro.connect.model.notification.DeviceRegisterRequest
import com.fenroro.connect.model.notification.DeviceRegisterResponse
import com.fenroro.connect.model.notification.NotificationResponse
import com.fenroro.connect.model.point.PointTransactionResponse
import com.fenroro.connect.model.service.ServiceCategory
import com.fenroro.connect.model.service.ServiceDetailResponse
import com.fenroro.connect.model.service.ServiceResponse
import com.fenroro.connect.model.service.master.ServiceData
import com.fenroro.connect.model.speciality.SpecialityDetailResponse
import com.fenroro.connect.model.speciality.SpecialityResponse
import com.fenroro.connect.model.user.UserDetail
import com.fenroro.connect.model.user.UserLoginRequest
import com.fenroro.connect.model.user.UserLoginResponse
import com.fenroro.connect.network.ApiRetrofit
import com.fenroro.connect.network.ApiService
import com.fenroro.connect.network.ApiValidationUtil
import com.fenroro.connect.ui.main.home.HomeSection
import com.fenroro.connect.ui.main.me.point.PointAdapter
import com.fenroro.connect.ui.main.me.point.PointDataSet
import com.fenroro.connect.ui.main.me.point.PointSection
import com.fenroro.connect.utils.SingletonHolder
import com.fenroro.connect.utils.StringUtil
import com.fenroro.connect.utils.getServiceDateAsString

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Collections

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.webrtc.PeerConnection

/**
 * The constructor is internal, so code outside this module cannot call it directly and has to go
 * through the companion.
 */
class DataRepository internal constructor(private val dataManager: IDataManager) {

    /**
     * The companion is a SingletonHolder built from the constructor reference, so callers get the
     * repository by passing an IDataManager to it rather than constructing one.
     */
    companion object : SingletonHolder<DataRepository, IDataManager>(::DataRepository)

    /**
     * Get local app configuration
     */
    fun getLocalAppConfig(): Single<AppConfigDetail> {
        /**
         * Reads the cached configuration that getRemoteAppConfig saved. The DAO query runs on the
         * IO scheduler and its result or error is delivered on the main thread.
         */
        return dataManager.appDatabase.appDao().getAppConfig()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Get remote app configuration
     */
    fun getRemoteAppConfig(): Observable<AppConfigDetail> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager).appConfig()
                .map { response ->
                    val cdn = response.metadata?.cdn
                    // Each image field is rewritten through StringUtil.getUrl with the response's
                    // cdn value before the null check. The safe calls keep these four lines
                    // harmless when data is absent.
                    val appConfig = response.data
                    appConfig?.logo = StringUtil.getUrl(cdn, appConfig?.logo)
                    appConfig?.loginScreenImage = StringUtil.getUrl(cdn, appConfig?.loginScreenImage)
                    appConfig?.offlineImage = StringUtil.getUrl(cdn, appConfig?.offlineImage)
                    appConfig?.welcomeScreenImage = StringUtil.getUrl(cdn, appConfig?.welcomeScreenImage)
                    // With no configuration in the response, the stream errors with
                    // NullPointerException, and nothing is written to preferences or the database.
                    if (appConfig != null) {
                        dataManager.sharedPreferenceManager.apply {
                            // Saving Application Primary Color
                            primaryColor = response.data?.primaryColorInt ?: Color.BLACK
                            // When the server omits either colour, Color.BLACK is stored in its
                            // place. The colours are saved before the database write, so they
                            // persist even if saveConfig then fails.
                            actionColor = response.data?.actionColorInt ?: Color.BLACK
                        }
                        // Any exception from saveConfig reaches the subscriber as an
                        // SQLiteException with this fixed message, not as the original exception.
                        try {
                            dataManager.appDatabase.appDao().saveConfig(appConfig)
                        } catch (e: Exception) {
                            throw SQLiteException("Database Error. Uninstall the app")
                        }

                        appConfig
                    } else {
                        throw NullPointerException("App configuration not found")
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }


    fun loginToServer(request: UserLoginRequest, loggedInMode: LoggedInMode): Single<UserLoginResponse> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .login(request)
                .map {
                    // Nothing is written locally unless the response carries a member. Without
                    // one, the stream errors with NullPointerException.
                    val userLoginData = it.data
                    val member = userLoginData?.member
                    if (member != null) {
                        member.applyMetadata(it.metadata)
                        // The user table is cleared before the insert, so afterwards it holds only
                        // the member who just logged in.
                        dataManager.appDatabase.userDao().clearRecords()
                        val row = dataManager.appDatabase.userDao().saveUserDetail(member)
                        // Preferences are updated only when the insert reports a positive row id.
                        // Otherwise the stream errors, and the user table is left holding whatever
                        // the insert produced after the clear.
                        if (row > 0) {
                            dataManager.sharedPreferenceManager.apply {
                                // Saving User Token
                                token = userLoginData?.token ?: throw Exception("Invalid Token")
                                // Saving User Id
                                userId = member.id ?: 0
                                // Save pubnub username
                                pnUsername = member.pubnubUsername
                                // Save logged in mode
                                setUserLoggedInMode(loggedInMode)
                            }

                            // The whole login response is passed on, not just the member. This
                            // chain sets no schedulers, so its database writes run on whatever
                            // thread the caller subscribes on.
                            it
                        } else {
                            throw java.lang.Exception("Failed to save user details")
                        }

                    } else {
                        throw NullPointerException("User Detail not found")
                    }
                }
    }

    /**
     * This method return local user detail.
     */
    fun getUserDetail(): Single<UserDetail> {
        // userId is read when getUserDetail is called, not when the Single is subscribed. A Single
        // created before login keeps the old id.
        val userId = dataManager.sharedPreferenceManager.userId
        return dataManager.appDatabase.userDao().getUserDetail(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * This method return local user mobile number
     */
    fun getUserMobileNumber(): Single<String> {
        // Like getUserDetail, this captures userId at call time and reads the stored mobile number
        // for that id.
        val userId = dataManager.sharedPreferenceManager.userId
        return dataManager.appDatabase.userDao().getMobileNumber(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getContact(): Observable<UserDetail> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getContact()
                .map {
                    // A response without data errors with "Profile not found". Otherwise
                    // applyMetadata runs on the contact with the response metadata, which the !!
                    // requires to be present.
                    val contact = it.data
                    if (contact != null) {
                        contact.applyMetadata(it.metadata!!)
                        if (contact != null) {
                            // The pubnub username is refreshed from the server profile before the
                            // profile is saved locally, so later PubNub registration in
                            // registerNotificationUser uses it.
                            dataManager.sharedPreferenceManager.pnUsername = contact.pubnubUsername
                            dataManager.appDatabase.userDao().saveUserDetail(contact)
                            contact
                        } else {
                            throw NullPointerException("Profile not found")
                        }
                    } else {
                        throw NullPointerException("Profile not found")
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Each call builds a new ApiService from dataManager. HomeApiMapper turns the home-screen
     * response into the list of sections the UI renders.
     */
    fun getHomeApiRx(): Observable<List<HomeSection<*>>> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .homeScreen()
                .map(HomeApiMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getServiceCategories(): Single<List<ServiceCategory>> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getServiceCategories()
                .map(ServiceCategoriesMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The category id goes straight into the request. Errors from the request or the mapper reach
     * the subscriber on the main thread.
     */
    fun getServiceCategoryDetail(id: Int): Single<CategoryDetailResponse.Data> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getServiceCategoryDetails(id)
                .map(CategoryDetailMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getCountries(): Observable<List<CountryResponse.Data>> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getCountries()
                .map(CountriesMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * serviceCategoryId selects which services the endpoint returns. ServiceListMapper reduces the
     * response to its data list.
     */
    fun getServices(serviceCategoryId: Int): Observable<List<ServiceResponse.Data>> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getServices(serviceCategoryId)
                .map(ServiceListMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getServiceModel(): Observable<List<ServiceData>> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getServiceModel()
                .map(ServiceModelMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getQuestions(): Observable<List<MessageDetail>> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getMessages()
                .map {
                    // If data is null, the loop is skipped and the stream emits an empty list
                    // instead of failing.
                    val messages = it.data
                    messages?.forEach { messageDetail ->
                        val strDate = messageDetail.appointmentTime?.takeIf { it.isNotEmpty() }?.let { appointmentTime ->
                            EAppointmentTime.values().find { it.getValue() ==  appointmentTime}?.let {
                                // An appointmentTime is replaced only when it is non-empty and
                                // equals the value of some EAppointmentTime entry. A matching code
                                // becomes that entry's localized string; any other text is left as
                                // it was.
                                dataManager.getStringRes(it.getStringResId())
                            }
                        }
                        strDate?.let {
                            messageDetail.appointmentTime = it
                        }
                        // calculateDateTime runs for every message, whether or not its
                        // appointmentTime was translated.
                        messageDetail.calculateDateTime()
                    }

                    it.data ?: emptyList()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getMessage(id: Int): Observable<MessageDetail> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getMessage(id)
                .map {
                    val messageDetail = it.data
                    // The single-message variant applies the same appointment-time translation as
                    // getQuestions, but it errors when the message is missing instead of emitting
                    // an empty result.
                    if (messageDetail != null) {
                        val strDate = messageDetail.appointmentTime?.takeIf { it.isNotEmpty() }?.let { appointmentTime ->
                            EAppointmentTime.values().find { it.getValue() ==  appointmentTime}?.let { aptTime->
                                dataManager.getStringRes(aptTime.getStringResId())
                            }
                        }
                        strDate?.let {
                            messageDetail.appointmentTime = it
                        }
                        messageDetail.calculateDateTime()
                        messageDetail
                    } else {
                        throw NullPointerException("Message detail not found")
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Two requests are chained. The profile is fetched and saved first, and its metadata supplies
     * the base URL for the second request, which lists appointments from the separate service that
     * ApiRetrofit.createDMCService builds.
     */
    fun getDMCAppointments(liveUserDetail: MutableLiveData<UserDetail>): Observable<List<DMCAppointmentResponse.Data>> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getContact()
                .flatMap { response ->
                    val metadata = response.metadata
                    val userDetail = response.data
                    if (userDetail != null) {
                        userDetail.applyMetadata(metadata!!)
                        if (userDetail != null) {
                            // The profile and pubnub username are saved before the URL check, so
                            // they are stored even when the stream then fails with "In-valid URL".
                            dataManager.sharedPreferenceManager.pnUsername = userDetail.pubnubUsername
                            dataManager.appDatabase.userDao().saveUserDetail(userDetail)
                            val dmcUrl = metadata?.uniCareUrl ?: ""
                            // Only http or https URLs are accepted. A missing uniCareUrl becomes
                            // an empty string, which fails both checks and errors the stream.
                            if (URLUtil.isHttpUrl(dmcUrl) || URLUtil.isHttpsUrl(dmcUrl)) {
                                // Post value to live
                                liveUserDetail.postValue(userDetail)
                                val queryMap = HashMap<String, String>()
                                val patientId = userDetail.patientNumber
                                val mobileNo = userDetail.mobileNumber
                                // When both identifiers are null or empty, each query key gets the
                                // literal text "null". Otherwise a missing one is sent as empty;
                                // for example, patient number "P1" with no mobile number sends
                                // patient_id=P1 and mobile_no= with an empty value.
                                if (patientId.isNullOrEmpty() && mobileNo.isNullOrEmpty()) {
                                    queryMap["patient_id"] = "null"
                                    queryMap["mobile_no"] = "null"
                                } else {
                                    queryMap["patient_id"] = patientId ?: ""
                                    queryMap["mobile_no"] = mobileNo ?: ""
                                }

                                // The inner Single's mapped list becomes the outer stream's
                                // emission, so subscribers receive the appointments, not the
                                // profile.
                                ApiRetrofit.createDMCService(ApiService::class.java, dmcUrl)
                                        .getUserAppointments(queryMap)
                                        .map(DmcAppointmentsMapper)
                            } else {
                                throw IllegalArgumentException("In-valid URL")
                            }
                        } else {
                            throw NullPointerException("Profile not found")
                        }
                    } else {
                        throw NullPointerException("Profile not found")
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /* Fetching appointments & merging appointment & user detail */
    fun getAppointments(): Single<List<AppointmentDetail>> {
        // The local user query is built here with the userId current at call time. It only runs
        // once the returned Single is subscribed.
        val userId = dataManager.sharedPreferenceManager.userId
        val observableUser = dataManager.appDatabase.userDao().getUserDetail(userId)
        // zipWith waits for both the mapped appointments and the local user detail and then passes
        // them to AppointmentPatientNameMerger. An error from either source fails the whole
        // Single.
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getAppointments()
                .map(AppointmentsMapper)
                .zipWith(observableUser, AppointmentPatientNameMerger)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun cancelAppointment(appointmentId: Int): Single<GenericResponse> {

        // The GenericResponse is returned without mapping, so callers inspect its fields
        // themselves.
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .cancelAppointment(appointmentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    fun getAppointmentDetail(appointmentId: Int): Single<AppointmentDetail> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getAppointment(appointmentId)
                .map(AppointmentDetailMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getAppointmentMessages(appointmentId: Int): Single<List<ApptMessage>> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getAppointmentMessages(appointmentId)
                .map(AppointmentMessagesMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Both ids go to the endpoint. AppointmentMessageMapper extracts the single message that the
     * subscriber receives.
     */
    fun getAppointmentMessage(appointmentId: Int, messageId: Int): Single<ApptMessage> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getAppointmentMessage(appointmentId, messageId)
                .map(AppointmentMessageMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The request object is posted as is. The reply is mapped to the posted message so the caller
     * can show it.
     */
    fun sendAppointmentMessages(request: ApptPostMessageRequest): Single<ApptMessage> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .sendAppointmentMessage(request)
                .map(SendAppointmentMessageMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Callers that build their own multipart body use this method. It posts to the same attachment
     * endpoint as sendAppointmentAttachment but maps the reply with AppointmentMessagePartMapper.
     */
    fun sendAppointmentMessagePart(multipartBody: MultipartBody): Single<ApptMessage> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .sendAppointmentAttachment(multipartBody.parts)
                .map(AppointmentMessagePartMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun sendAppointmentAttachment(filePath: String, fileType: String, appointmentId: Int): Single<ApptMessage> {
        // The path is not checked here. OkHttp's asRequestBody reads the file only when the
        // request body is written, so a missing file fails during the network call.
        val file = File(filePath)
        // create RequestBody instance from file
        val requestFile = file.asRequestBody(fileType.toMediaTypeOrNull())

        // The form carries four fields: message_type fixed to "message", the file name as the
        // message text, the appointment id as text, and the file itself under attachment.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("message_type", "message")
                .addFormDataPart("message", file.name)
                .addFormDataPart("appointment_id", appointmentId.toString())
                .addFormDataPart("attachment", file.name, requestFile).build()

        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .sendAppointmentAttachment(body.parts)
                .map(AppointmentAttachmentMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The raw transaction list is returned for callers that do their own grouping.
     * getPointSectionTransactions fetches the same endpoint but reshapes the result for the
     * sectioned adapter.
     */
    fun getPointTransactions(): Observable<List<PointTransactionResponse.Data>> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getContactPointTransactions()
                .map(PointTransactionMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getPointSectionTransactions(): Observable<PointDataSet> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getContactPointTransactions()
                .map {
                    val sections = SparseArray<PointSection>()

                    // The transactions are sorted in place with PointTransactionDateComparator
                    // before the loop, so the one section below covers them in that order.
                    val transactions = it.data ?: Collections.emptyList()
                    transactions.sortWith(PointTransactionDateComparator)

                    for (j in transactions.indices) {
                        val transaction = transactions[j]
                        // Points are only rewritten when they parse
                        val points = try {
                            // A null points value counts as 0.0 and is rewritten as "0.0". A value
                            // such as "12" becomes 12.0 and is stored back as "12.0".
                            val parsed = transaction.points?.toDouble() ?: 0.0
                            transaction.points = parsed.toString()
                            parsed
                        } catch (e: Exception) {
                            // Text that fails to parse, such as "abc", keeps its original string
                            // but is treated as 0.0 for choosing the view type.
                            0.0
                        }
                        // Only positive amounts use the assigned layout. For example, 12.0 is
                        // assigned, while -5.0 and 0.0 use the redeemed layout.
                        transaction.viewType = if (points > 0) {
                            PointAdapter.ASSIGNED_VIEW_TYPE
                        } else {
                            PointAdapter.REDEEMED_VIEW_TYPE
                        }

                        // createdAt is replaced in place with what getServiceDateAsString returns
                        // for the two patterns, so adapters receive the converted text rather than
                        // the server value.
                        transaction.createdAt = transaction.createdAt.getServiceDateAsString(
                                "yyyy-MM-dd HH:mm:ss",
                                "dd MMMM yyyy hh:mm a")

                    }

                    // All transactions go into one section stored under key 0. It starts at
                    // position 0 and counts every transaction, so an empty response still produces
                    // a section whose count is 0.
                    val freeSection = PointSection(0, dataManager.getStringRes(R.string.title_point_transaction))
                    freeSection.sectionedPosition = 0
                    freeSection.count = transactions.size

                    sections.append(0, freeSection)

                    // PointDataSet pairs that section array with the same transaction list, now
                    // sorted and rewritten.
                    PointDataSet(sections, transactions)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Creation and editing take the same ApptCreateRequest type and return the unmapped
     * ApptDetailResponse as an Observable.
     */
    fun createAppointment(request: ApptCreateRequest): Observable<ApptDetailResponse> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .createAppointment(request)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun editAppointment(request: ApptCreateRequest): Observable<ApptDetailResponse> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .editAppointment(request)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The question is posted as given, and the raw QuestionResponse is passed on without mapping.
     */
    fun createMessage(request: QuestionCreateRequest): Observable<QuestionResponse> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .postMessage(request)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The feedback body is a free-form Gson JsonObject, so the field names are up to the caller.
     */
    fun sendAppointmentFeedback(jsonObject: JsonObject): Single<PostApptFeedbackResponse> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .sendAppointmentFeedback(jsonObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getServiceDetail(id: Int): Observable<ServiceDetailResponse.Data> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getServiceDetail(id)
                .map(ServiceDetailMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getSpecialityDetail(id: Int): Observable<SpecialityDetailResponse.Data> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getSpecialityDetail(id)
                .map(SpecialityDetailMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * flatMapIterable splits the doctors response into single doctors, and the filter keeps those
     * matching specialityIds. toList then emits one list when the request completes.
     */
    fun getDoctors(specialityIds: Array<out Int?>?): Single<List<DoctorResponse.Data>> {
        Log.d("DoctorFilter", "####specialityId - $specialityIds")
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getDoctors()
                .flatMapIterable(DoctorsMapper)
                .filter(DoctorsSpecialityFilter(specialityIds))
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * This version filters by one speciality id and then converts the kept doctors with
     * DoctorToSpecialityDoctorMapper into the speciality screen's doctor type.
     */
    fun getSpecialityDoctors(specialityId: Int?): Single<List<SpecialityResponse.Data.Doctor>> {
        Log.d("DoctorFilter", "####specialityId - $specialityId")
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getDoctors()
                .flatMapIterable(SpecialityDoctorsMapper)
                .filter(SpecialityFilterPredicate(specialityId))
                .toList()
                .map(DoctorToSpecialityDoctorMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getDoctorDetail(id: Int): Observable<DoctorDetailResponse.Data> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getDoctorDetail(id)
                .map(DoctorDetailMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * The list and detail methods share the notification endpoints. Each maps its response to data
     * objects before delivery.
     */
    fun getNotifications(): Observable<List<NotificationResponse.Data>> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getNotifications()
                .map(NotificationListMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getNotification(id: Int): Observable<NotificationResponse.Data> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getNotification(id)
                .map(NotificationDetailMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun registerDevice(request: DeviceRegisterRequest): Observable<DeviceRegisterResponse> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .registerDevice(request)
                .map { dataManager.sharedPreferenceManager.isNotificationRegistered = true; it }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Results are reported through the success and failure callbacks, not through a stream. Those
     * callbacks run on the thread Firebase uses for its task listeners.
     */
    fun registerNotificationUser(success: () -> Unit, failure: (ApiServiceException) -> Unit) {

        try {
            // Firebase failures are reported to failure once: a task that failed with an exception
            // through the failure listener, any other unsuccessful task as a generic error with
            // code 500.
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->

                if (task.isSuccessful) {
                    try {
                        // A successful task without a token is turned into an ApiServiceException
                        // with code 404. The catch below converts it, together with any other
                        // exception here, into the failure callback.
                        val result = task.result
                        if (result != null && result?.token != null) {
                            val fcmToken = result.token

                            Log.d("Notification", "####FCM Token received - ID -> ${result?.id}")
                            // The token is handed to updateNewFCMToken first, which stores it and
                            // registers the device only for a logged-in user. It is then sent to
                            // PubNub under the saved pubnub username, also only when logged in.
                            updateNewFCMToken(fcmToken)
                            with(dataManager.sharedPreferenceManager) {
                                if (isUserLoggedIn) {
                                    dataManager.pubNubManager.sendRegistrationToPubNub(pnUsername, fcmToken)

                                }
                            }
                            // success is called even when nobody is logged in, because in that
                            // case only the PubNub and device registration steps are skipped.
                            success()
                        } else {
                            throw ApiServiceException("Invalid FCM Token", 404)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        failure(ApiValidationUtil.validateApiException(e))
                    }
                } else if (task.exception == null) {
                    failure(ApiServiceException("Something went wrong. Try again", 500))
                }
            }.addOnFailureListener { e ->
                failure(ApiValidationUtil.validateApiException(e))
            }
        } catch (e: Exception) {
            // Exceptions thrown while getting the Firebase instance or attaching the listeners are
            // recorded in Crashlytics before being passed to failure.
            FirebaseCrashlytics.getInstance().recordException(e)
            failure(ApiValidationUtil.validateApiException(e))
        }
    }


    fun updateNewFCMToken(fcmToken: String) {
        val sharedPreferenceManager = dataManager.sharedPreferenceManager
        // With no logged-in user, nothing happens: the token is not even stored in preferences.
        if (!sharedPreferenceManager.isUserLoggedIn) return

        sharedPreferenceManager.fcmToken = fcmToken
        val registerRequest = DeviceRegisterRequest()
        registerRequest.fcmToken = fcmToken
        // The device id comes from dataManager.uuid. The subscription is not kept, so the
        // registration runs on its own, and its result is handled by
        // NotificationRegisteredConsumer or RegistrationFailedConsumer.
        registerRequest.deviceId = dataManager.uuid
        registerDevice(registerRequest)
                .subscribe(NotificationRegisteredConsumer(sharedPreferenceManager), RegistrationFailedConsumer)
    }

    fun getSpecialities(): Single<List<SpecialityResponse.Data>> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .getSpecialities()
                .map(SpecialityListMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    fun fetchPubNubToken(): Single<List<PeerConnection.IceServer>> {
        // The PubNub service is built without dataManager. PubNubIceServerFetcher turns the token
        // response into a second Single that produces the ICE server list.
        return ApiRetrofit.createPubNubScalarService()
                .fetchPubNubToken()
                .flatMap(PubNubIceServerFetcher)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * ArchiveMessageMapper is applied after observeOn, so the mapping runs on the main thread
     * rather than on the IO scheduler.
     */
    fun markArchive(messageId: Int): Single<String> {
        return ApiRetrofit.createService(ApiService::class.java, dataManager)
                .markArchived(messageId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(ArchiveMessageMapper)
    }
}
