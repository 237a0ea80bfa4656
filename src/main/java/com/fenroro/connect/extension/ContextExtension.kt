/*
 * Context extension helpers for connectivity, a persisted device id, logging signing-certificate
 * hashes, cancelling notifications, permission checks, and starting the incoming call foreground
 * service. The three id functions share the pref_unique_id key in the
 * com.fenroro.connect.device_prefs file: whichever runs first stores a non-empty id, and after
 * that each of them returns the stored value. They differ only in the first id tried, ANDROID_ID
 * for getAppUniqueId and getUuid and UUIDGenerator.id for getUuidV2, each falling back to a random
 * UUID. @Synchronized on these top-level functions locks one file-level class, so their
 * read-then-write steps cannot interleave within a process.
 */
package com.fenroro.connect.extension

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenroro.connect.model.IncomingCallResponse
import com.fenroro.connect.service.IncomingCallService
import com.fenroro.connect.utils.UUIDGenerator

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

// For Telephony manager
private val Context.telephonyManager: TelephonyManager
    get() = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

// Network extension
fun Context.isInternetConnected(): Boolean {
        // activeNetworkInfo is null when there is no default network, and isConnected is true only
        // once that network can carry data.
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

@get:SuppressLint("HardwareIds")
private val Context.androidId: String?
    get() {
        val androidID = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        )
        // Throws instead of returning null, so callers must catch, as getAppUniqueId and getUuid
        // do.
        if (null == androidID || androidID.isEmpty()) throw Exception("Android ID not found")
        return androidID
    }

@Synchronized
fun Context.getAppUniqueId(): String? {
    // Any exception while reading or writing the prefs makes this return null instead of throwing.
    try {
        val sharedPreferences = this.getSharedPreferences("com.fenroro.connect.device_prefs", Context.MODE_PRIVATE)
        var uuid = sharedPreferences.getString("pref_unique_id", null)
        if (null == uuid || uuid.isEmpty()) {
            try {
                // A missing ANDROID_ID throws; the catch leaves uuid null or empty, so the random
                // fallback below applies.
                uuid = androidId
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString()
            }
            // apply() writes to disk in the background but updates the in-memory prefs at once, so
            // the next call in this process already sees the id.
            sharedPreferences.edit().let {
                it.putString("pref_unique_id", uuid)
                it.apply()
            }
        }
        return uuid
    } catch (e: Exception) {
        return null
    }
}

@Synchronized
fun Context.getUuid(): String? {
    // Same result as getAppUniqueId, except that exceptions from reading or writing the prefs are
    // not caught here.
    val sharedPreferences = this.getSharedPreferences("com.fenroro.connect.device_prefs", Context.MODE_PRIVATE)
    val uuid = sharedPreferences.getString("pref_unique_id", null)
    if (null == uuid || uuid.isEmpty()) {
        // androidId throws when the device has none; a random id is made and kept instead.
        var deviceId = try { androidId } catch (e: Exception) { null }
        if (null == deviceId || deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString()
        }
        sharedPreferences.edit().let { it.putString("pref_unique_id", deviceId).apply() }
        return deviceId
    }
    return uuid
}

@Synchronized
fun Context.getUuidV2(): String? {
    val sharedPreferences = this.getSharedPreferences("com.fenroro.connect.device_prefs", Context.MODE_PRIVATE)
    var uuid = sharedPreferences.getString("pref_unique_id", null)
    if (null == uuid || uuid.isEmpty()) {
        // Only reached when nothing is stored; a later call returns the stored value without
        // calling UUIDGenerator again.
        uuid = UUIDGenerator.id(this)
        Log.i("Phone", "####newUUid => $uuid")
        // Null, empty or blank results fall back to a random UUID; both branches then store the
        // chosen id in the same way.
        if (null == uuid || uuid.isEmpty() || uuid.isBlank()) {
            uuid = UUID.randomUUID().toString()
            Log.i("Phone", "####randomUUID => $uuid")
            sharedPreferences.edit().let { it.putString("pref_unique_id", uuid).apply() }
        } else {
            sharedPreferences.edit().let { it.putString("pref_unique_id", uuid).apply() }
        }
    }
    return uuid
}


/**
 * To log the SHA1 hashes of the application signatures
 */
fun Context.getHashKey() {
    try {
        // Each signing certificate is hashed with SHA-1 and logged in Base64; a lookup or digest
        // failure is logged instead of thrown.
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        for (signature in info.signatures) {
            val md = MessageDigest.getInstance("SHA1")
            md.update(signature.toByteArray())
            Log.d(
                "HashKey",
                "####KeyHash - ${Base64.encodeToString(md.digest(), Base64.DEFAULT)}"
            )
        }
    } catch (e: PackageManager.NameNotFoundException) {
        Log.e("HashKey", "####" + e.message)
    } catch (e: NoSuchAlgorithmException) {
        Log.e("HashKey", "####" + e.message)
    }
}

fun Context.printHashKey() {
    try {
        // From API 28 the signers come from GET_SIGNING_CERTIFICATES and apkContentsSigners, older
        // releases use GET_SIGNATURES; "SHA" names SHA-1 in the standard Java providers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @SuppressLint("PackageManagerGetSignatures") val info = this.packageManager.getPackageInfo(
                this.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            for (signature in info.signingInfo.apkContentsSigners) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                Log.d(
                    "KeyHash",
                    "####KeyHash" + Base64.encodeToString(md.digest(), Base64.DEFAULT)
                )
            }
        } else {
            @SuppressLint("PackageManagerGetSignatures") val info: PackageInfo = this.packageManager.getPackageInfo(
                this.packageName,
                PackageManager.GET_SIGNATURES
            )
            for (signature in info.signatures) {
                val md: MessageDigest = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                Log.d("KeyHash", "####KeyHash" + Base64.encodeToString(md.digest(), Base64.DEFAULT))
            }
        }
    } catch (e: PackageManager.NameNotFoundException) {
        Log.e("HashKey", "####" + e.message)
    } catch (e: NoSuchAlgorithmException) {
        Log.e("HashKey", "####" + e.message)
    }
}

// Canceling all the notifications
fun Context.cancelAllNotifications() {
    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
}

// Canceling notifications by id
fun Context.cancelNotificationById(id: Int) {
    // A failure to cancel is reported to Crashlytics instead of thrown.
    try {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(id)
    } catch (e: Exception) {
        with(FirebaseCrashlytics.getInstance()) { recordException(e) }
    }
}

// Canceling notifications by tag & id
fun Context.cancelNotification(id: Int, tag: String) {
    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(tag, id)
}

fun Context.getColorCompat(@ColorRes res: Int) = ContextCompat.getColor(this, res)

fun Context.isMyServiceRunning(serviceClass: Class<*>): Boolean {
    // The !! throws NullPointerException if the lookup does not yield an ActivityManager.
    val manager = (getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)!!
    // Integer.MAX_VALUE asks for every running service; since API 26 the list holds only this
    // app's own services.
    for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
        // Matches on the fully qualified class name, so a service with the same simple name in
        // another package does not count.
        if (serviceClass.name == service.service.className) {
            return true
        }
    }
    return false
}

fun Context.checkIsPermissionGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED


/**
 * Stops at the first denied permission, and an empty argument list returns true.
 */
fun Context.areAllPermissionsGranted(vararg permission: String): Boolean {
    permission.forEach {
        if (!checkIsPermissionGranted(it)) return false
    }
    return true
}

fun Context.dispatchIncomingCall(callResponse: IncomingCallResponse) {
    val intent = Intent(this, IncomingCallService::class.java).apply {
        action = IncomingCallService.ACTION_START_FOREGROUND_SERVICE
        // The response travels under this key as a Parcelable or Serializable extra, so the
        // service must read the same key.
        putExtra("com.fenroro.connect.CALL_RESPONSE", callResponse)
    }
    // On API 26 and above the service must call startForeground soon after it starts, or the
    // system stops the app.
    ContextCompat.startForegroundService(this, intent)
}
