package com.fenroro.connect

import android.app.Application
import android.provider.Settings
import com.fenroro.connect.dao.DataManager
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.model.master.LoggedInMode
import com.fenroro.connect.model.user.UserLoginRequest
import com.fenroro.connect.model.user.UserLoginResponse
import io.reactivex.schedulers.Schedulers

/** A device has an Android id, which the app's device id rests on; Robolectric's has none. */
fun giveDeviceAnId(app: Application) {
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2c8e61a9d04b37")
}

/** Signs the API stand-in's seed member in through the app, as the login screen does after Google. */
fun signInSeedMember(app: Application): UserLoginResponse {
    giveDeviceAnId(app)
    return DataRepository.getInstance(DataManager.getInstance(app)).loginToServer(UserLoginRequest().apply {
        socialId = "104857600000000000001"
        sourceType = "Google"
    }, LoggedInMode.GOOGLE).subscribeOn(Schedulers.io()).blockingGet()
}
