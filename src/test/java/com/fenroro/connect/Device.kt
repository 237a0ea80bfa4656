package com.fenroro.connect

import android.app.Application
import android.provider.Settings
import com.fenroro.connect.dao.DataManager
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.model.master.LoggedInMode
import com.fenroro.connect.model.user.UserLoginRequest
import com.fenroro.connect.model.user.UserLoginResponse
import com.fenroro.connect.ui.main.HomeActivity
import com.fenroro.stubs.api.ApiServer
import com.fenroro.stubs.api.ClinicApi
import com.google.gson.JsonParser
import io.reactivex.schedulers.Schedulers
import java.time.LocalDate
import org.junit.Assert.assertEquals

/** A device has an Android id, which the app's device id rests on; Robolectric's has none. */
fun giveDeviceAnId(app: Application) {
    // A fixed value, so the device id the app derives from it is the same in every run.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2c8e61a9d04b37")
}

/** Signs the API stand-in's seed member in through the app, as the login screen does after Google. */
fun signInSeedMember(app: Application): UserLoginResponse {
    giveDeviceAnId(app)
    // Blocks until the API answers on an io thread; the app then holds the token and member, so a
    // launch skips login.
    return DataRepository.getInstance(DataManager.getInstance(app)).loginToServer(UserLoginRequest().apply {
        socialId = "104857600000000000001"
        sourceType = "Google"
    }, LoggedInMode.GOOGLE).subscribeOn(Schedulers.io()).blockingGet()
}

/** Signs the seed member in and starts the app, which lands on the home screen. */
fun signedInHome(app: Application): AppHost {
    signInSeedMember(app)
    // Fails here, not in the caller, if the launch settles anywhere but home.
    return AppHost().launch().also { assertEquals(HomeActivity::class.java, it.settle().javaClass) }
}

/** The clinic books the seed member with Dr. Rami Saleh, as its own staff would. */
fun ApiServer.clinicBooks(id: Int, day: LocalDate, status: String) = synchronized(clinic) {
    val stamp = ClinicApi.now()
    clinic.appointments += JsonParser.parseString("""{"id":$id,"contact_id":1,"doctor_id":3,"speciality_id":3,"service_id":null,
        "mobile_number":"0501234567","appointment_type":"Clinic","appointment_date":"$day","appointment_time":"Morning",
        "reason_for_appoinment":"Loose filling","message":"Loose filling","appointment_status":"$status","booked_on":"$stamp",
        "created_at":"$stamp","updated_at":"$stamp"}""").asJsonObject
}
