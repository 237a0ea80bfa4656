/*
 * Holds the app's configuration in one object that Gson fills from JSON through the SerializedName
 * keys and that Room stores as a row of the app-config table. Colors arrive as strings and are
 * turned into Android color ints on each read, with a fixed fallback. The same object can travel
 * between components as a Parcelable. The Parcel constructor and writeToParcel must handle the
 * fields in one shared order, so any field added to the primary constructor has to be added to
 * both in the same position.
 */
package com.fenroro.connect.model.configuration

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.fenroro.connect.dao.db.DBConstants
import com.google.gson.annotations.SerializedName

/**
 * Room builds rows through this primary constructor, which is why the Parcel constructor below is
 * marked Ignore; id is the primary key.
 */
@Entity(tableName = DBConstants.TABLE_APP_CONFIG)
class AppConfigDetail(
    @PrimaryKey
    @SerializedName("id")
    var id: Int?,

    @SerializedName("name")
    var name: String?,

    @SerializedName("welcome_screen_image")
    var welcomeScreenImage: String?,

    @SerializedName("offline_image")
    var offlineImage: String?,

    @SerializedName("primary_color")
    var primaryColor: String?,

    @SerializedName("logo")
    var logo: String?,

    @SerializedName("action_color")
    var actionColor: String?,

    @SerializedName("key")
    var key: String?,

    @SerializedName("website")
    var website: String?,

    @SerializedName("email")
    var email: String?,

    @SerializedName("about_clinic")
    var aboutClinic: String?,

    @SerializedName("about_clinic_ar")
    var aboutClinicAr: String?,

    @SerializedName("contact_number")
    var contactNumber: String?,

    @SerializedName("address")
    var address: String?,

    @SerializedName("address_ar")
    var addressAr: String?,

    @SerializedName("status")
    var status: Int?,

    @SerializedName("terms_and_conditions")
    var termsAndConditions: String?,

    @SerializedName("terms_and_conditions_ar")
    var termsAndConditionsAr: String?,

    @SerializedName("tagline")
    var tagline: String?,

    @SerializedName("tagline_ar")
    var taglineAr: String?,

    @SerializedName("facebook_link")
    var facebookLink: String?,

    @SerializedName("twitter_link")
    var twitterLink: String?,

    @SerializedName("instagram_link")
    var instagramLink: String?,

    @SerializedName("login_screen_image")
    var loginScreenImage: String?) : Parcelable {

    // Parsed again on every access. A null actionColor falls back to "#9E9E9E". A value parseColor
    // rejects, such as "9E9E9E" without the hash, throws inside the try and gets the same
    // fallback, so callers never see an exception.
    val actionColorInt: Int get() {
        return try {
            Color.parseColor(actionColor ?: "#9E9E9E")
        } catch (e: Exception) {
            Color.parseColor("#9E9E9E")
        }
    }

    // Follows the same fallback rules as actionColorInt, but applied to primaryColor.
    val primaryColorInt: Int get() {
        return try {
            Color.parseColor(primaryColor ?: "#9E9E9E")
        } catch (e: Exception) {
            Color.parseColor("#9E9E9E")
        }
    }

    // Reads the values in exactly the order writeToParcel writes them. For id and status, a
    // leading int of 0 means null; any other leading int means the real value follows in the next
    // int.
    @Ignore
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    // Each write here must line up with a read in the Parcel constructor. A write that is added,
    // dropped or reordered shifts every later read onto the wrong field.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes a presence flag before the value, so a null id costs one int and a set id costs
        // two.
        if (null == id) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(id!!)
        }
        parcel.writeString(name)
        parcel.writeString(welcomeScreenImage)
        parcel.writeString(offlineImage)
        parcel.writeString(primaryColor)
        parcel.writeString(logo)
        parcel.writeString(actionColor)
        parcel.writeString(key)
        parcel.writeString(website)
        parcel.writeString(email)
        parcel.writeString(aboutClinic)
        parcel.writeString(aboutClinicAr)
        parcel.writeString(contactNumber)
        parcel.writeString(address)
        parcel.writeString(addressAr)
        // The status field uses the same flag-then-value layout as id.
        if (null == status) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(status!!)
        }
        parcel.writeString(termsAndConditions)
        parcel.writeString(termsAndConditionsAr)
        parcel.writeString(tagline)
        parcel.writeString(taglineAr)
        parcel.writeString(facebookLink)
        parcel.writeString(twitterLink)
        parcel.writeString(instagramLink)
        parcel.writeString(loginScreenImage)
    }

    // Returning 0 declares that the parcel holds no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Android looks up this CREATOR to rebuild instances; newArray returns an array of nulls for
    // the framework to fill.
    companion object CREATOR : Parcelable.Creator<AppConfigDetail> {
        override fun createFromParcel(parcel: Parcel): AppConfigDetail {
            return AppConfigDetail(parcel)
        }

        override fun newArray(size: Int): Array<AppConfigDetail?> {
            return arrayOfNulls(size)
        }
    }
}
