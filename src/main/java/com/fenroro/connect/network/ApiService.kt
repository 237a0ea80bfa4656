/*
 * Declares the clinic's REST endpoints for Retrofit. ApiRetrofit.createService builds the client,
 * whose interceptor adds the token, language and device headers. An Observable call emits one
 * parsed response and completes, and a Single call succeeds or fails once. Either way a non-2xx
 * answer fails with HttpException, which ApiValidationUtil turns into ApiServiceException. Paths
 * are relative, so "app-config" against a base ending in api/ resolves to api/app-config.
 */
package com.fenroro.connect.network

import com.fenroro.connect.model.GenericResponse
import com.fenroro.connect.model.appointment.PostApptFeedbackResponse
import com.fenroro.connect.model.category.CategoryDetailResponse
import com.fenroro.connect.model.configuration.AppConfigResponse
import com.fenroro.connect.model.doctor.DoctorDetailResponse
import com.fenroro.connect.model.doctor.DoctorResponse
import com.fenroro.connect.model.feedback.FeedbackRequest
import com.fenroro.connect.model.feedback.FeedbackResponse
import com.fenroro.connect.model.home.HomeResponse
import com.fenroro.connect.model.master.CountryResponse
import com.fenroro.connect.model.message.ApptCreateRequest
import com.fenroro.connect.model.message.ApptDetailResponse
import com.fenroro.connect.model.message.ApptMessageResponse
import com.fenroro.connect.model.message.ApptMessagesResponse
import com.fenroro.connect.model.message.ApptPostMessageRequest
import com.fenroro.connect.model.message.ApptPostMessageResponse
import com.fenroro.connect.model.message.DMCAppointmentResponse
import com.fenroro.connect.model.message.MessageDetailResponse
import com.fenroro.connect.model.message.MessageResponse
import com.fenroro.connect.model.message.QuestionCreateRequest
import com.fenroro.connect.model.message.QuestionResponse
import com.fenroro.connect.model.notification.DeviceRegisterRequest
import com.fenroro.connect.model.notification.DeviceRegisterResponse
import com.fenroro.connect.model.notification.NotificationDetailResponse
import com.fenroro.connect.model.notification.NotificationResponse
import com.fenroro.connect.model.point.PointTransactionResponse
import com.fenroro.connect.model.service.ServiceCategoryResponse
import com.fenroro.connect.model.service.ServiceDetailResponse
import com.fenroro.connect.model.service.ServiceResponse
import com.fenroro.connect.model.service.master.ServiceModelResponse
import com.fenroro.connect.model.speciality.SpecialityDetailResponse
import com.fenroro.connect.model.speciality.SpecialityResponse
import com.fenroro.connect.model.user.ContactResponse
import com.fenroro.connect.model.user.UpdateContactRequest
import com.fenroro.connect.model.user.UserAppointmentResponse
import com.fenroro.connect.model.user.UserLoginRequest
import com.fenroro.connect.model.user.UserLoginResponse
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.QueryMap

/**
 * The clinic's API, relative to BuildConfig.API_BASE_URL. Every call but app-config and login
 * carries the member's token.
 */
interface ApiService {
    /**
     * Called before sign-in; the interceptor leaves out Authorization when reading the token
     * throws ApiServiceException.
     */
    @GET("app-config")
    fun appConfig(): Observable<AppConfigResponse>

    @POST("login")
    fun login(@Body request: UserLoginRequest): Single<UserLoginResponse>

    @GET("contact")
    fun getContact(): Observable<ContactResponse>

    @PUT("contact")
    fun updateContact(@Body request: UpdateContactRequest): Single<GenericResponse>

    @GET("contact/point-transactions")
    fun getContactPointTransactions(): Observable<PointTransactionResponse>

    @GET("home")
    fun homeScreen(): Observable<HomeResponse>

    @GET("countries")
    fun getCountries(): Observable<CountryResponse>

    @GET("service-categories")
    fun getServiceCategories(): Single<ServiceCategoryResponse>

    /**
     * {id} is replaced by the argument, so id 4 requests service-categories/4.
     */
    @GET("service-categories/{id}")
    fun getServiceCategoryDetails(@Path("id") id: Int): Single<CategoryDetailResponse>

    /**
     * The id names the category whose services are listed, not a service.
     */
    @GET("service-categories/{id}/services")
    fun getServices(@Path("id") serviceCategoryId: Int): Observable<ServiceResponse>

    @GET("services")
    fun getServiceModel(): Observable<ServiceModelResponse>

    @GET("services/{id}")
    fun getServiceDetail(@Path("id") id: Int): Observable<ServiceDetailResponse>

    @GET("specialities")
    fun getSpecialities(): Single<SpecialityResponse>

    @GET("specialities/{id}")
    fun getSpecialityDetail(@Path("id") id: Int): Observable<SpecialityDetailResponse>

    @GET("doctors")
    fun getDoctors(): Observable<DoctorResponse>

    @GET("doctors/{id}")
    fun getDoctorDetail(@Path("id") id: Int): Observable<DoctorDetailResponse>

    @GET("messages")
    fun getMessages(): Observable<MessageResponse>

    @GET("messages/{id}")
    fun getMessage(@Path("id") id: Int): Observable<MessageDetailResponse>

    @POST("messages")
    fun postMessage(@Body request: QuestionCreateRequest): Observable<QuestionResponse>

    /**
     * Archiving sends PUT with no body; the message id in the path is the only identifier.
     */
    @PUT("messages/{id}/archive")
    fun markArchived(@Path("id") messageId: Int): Single<GenericResponse>

    /**
     * getUserAppointments below uses the same relative path. Only the base URL of the client that
     * runs each call sets them apart.
     */
    @GET("appointments")
    fun getAppointments(): Single<UserAppointmentResponse>

    @GET("appointments/{id}")
    fun getAppointment(@Path("id") appointmentId: Int): Single<ApptDetailResponse>

    @POST("appointments")
    fun createAppointment(@Body request: ApptCreateRequest): Observable<ApptDetailResponse>

    /**
     * Unlike cancel, this path carries no id, so only the request body can tell the server which
     * appointment changes.
     */
    @PUT("appointments")
    fun editAppointment(@Body request: ApptCreateRequest): Observable<ApptDetailResponse>

    @PUT("appointments/{id}/cancel")
    fun cancelAppointment(@Path("id") appointmentId: Int): Single<GenericResponse>

    /**
     * Takes a raw JsonObject, so the caller builds its keys instead of a model class.
     */
    @POST("appointments/feedback")
    fun sendAppointmentFeedback(@Body jsonObject: JsonObject): Single<PostApptFeedbackResponse>

    @GET("appointments/{id}/messages")
    fun getAppointmentMessages(@Path("id") appointmentId: Int): Single<ApptMessagesResponse>

    /**
     * Each path value is filled in by its name, so appointment 12 and message 3 request
     * appointments/12/messages/3.
     */
    @GET("appointments/{id}/messages/{messageId}")
    fun getAppointmentMessage(
        @Path("id") appointmentId: Int,
        @Path("messageId") messageId: Int
    ): Single<ApptMessageResponse>

    @POST("appointment-messages")
    fun sendAppointmentMessage(@Body request: ApptPostMessageRequest): Single<ApptPostMessageResponse>

    /**
     * Each part in the list becomes one section of the multipart body; the caller builds it with
     * its own name and content.
     */
    @Multipart
    @POST("appointment-messages/attachments")
    fun sendAppointmentAttachment(@Part parts: List<MultipartBody.Part>): Single<ApptPostMessageResponse>

    @GET("notifications")
    fun getNotifications(): Observable<NotificationResponse>

    @GET("notifications/{id}")
    fun getNotification(@Path("id") id: Int): Observable<NotificationDetailResponse>

    @POST("devices")
    fun registerDevice(@Body request: DeviceRegisterRequest): Observable<DeviceRegisterResponse>

    @POST("feedback")
    fun sendFeedback(@Body request: FeedbackRequest): Single<FeedbackResponse>

    /**
     * The DMC (UniCare) service, on the base URL the contact's metadata names.
     */
    @GET("appointments")
    fun getUserAppointments(@QueryMap queryMap: HashMap<String, String>): Observable<DMCAppointmentResponse>
}
