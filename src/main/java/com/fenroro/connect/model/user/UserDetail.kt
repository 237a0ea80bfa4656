/*
 * The signed-in member, as both the Gson model of the server's contact and a Room row in the
 * user_detail table. Every field is nullable and uses the same name for its column and its JSON
 * key. id is the primary key, so two copies with the same id refer to the same row. applyMetadata
 * changes the object in place from the metadata of the response it came with.
 */
package com.fenroro.connect.model.user

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.fenroro.connect.dao.db.DBConstants.TABLE_USER_DETAIL
import com.fenroro.connect.model.Metadata
import com.fenroro.connect.utils.StringUtil
import com.google.gson.annotations.SerializedName

/**
 * The signed-in member: the server's contact and the row kept in user_detail.
 */
@Entity(tableName = TABLE_USER_DETAIL)
data class UserDetail(
    @PrimaryKey @ColumnInfo(name = "id") @SerializedName("id") var id: Int? = null,
    @ColumnInfo(name = "patient_number") @SerializedName("patient_number") var patientNumber: String? = null,
    @ColumnInfo(name = "first_name") @SerializedName("first_name") var firstName: String? = null,
    @ColumnInfo(name = "last_name") @SerializedName("last_name") var lastName: String? = null,
    @ColumnInfo(name = "social_id") @SerializedName("social_id") var socialId: String? = null,
    @ColumnInfo(name = "source") @SerializedName("source") var source: String? = null,
    @ColumnInfo(name = "points_balance") @SerializedName("points_balance") var pointsBalance: String? = null,
    @ColumnInfo(name = "email") @SerializedName("email") var email: String? = null,
    @ColumnInfo(name = "mobile_number") @SerializedName("mobile_number") var mobileNumber: String? = null,
    @ColumnInfo(name = "gender") @SerializedName("gender") var gender: String? = null,
    @ColumnInfo(name = "nationality_id") @SerializedName("nationality_id") var nationalityId: Int? = null,
    @ColumnInfo(name = "contact_image") @SerializedName("contact_image") var contactImage: String? = null,
    @ColumnInfo(name = "contact_profile") @SerializedName("contact_profile") var contactProfile: String? = null,
    @ColumnInfo(name = "status") @SerializedName("status") var status: String? = null,
    @ColumnInfo(name = "device_id") @SerializedName("device_id") var deviceId: String? = null,
    @ColumnInfo(name = "full_name") @SerializedName("full_name") var fullName: String? = null,
    @ColumnInfo(name = "country_text") @SerializedName("country_text") var countryText: String? = null,
    @ColumnInfo(name = "nationality_text") @SerializedName("nationality_text") var nationalityText: String? = null,
    @ColumnInfo(name = "currency") @SerializedName("currency") var currency: String? = null,
    @ColumnInfo(name = "pubnub_username") @SerializedName("pubnub_username") var pubnubUsername: String? = null,
    @ColumnInfo(name = "date_of_birth") @SerializedName("date_of_birth") var dateOfBirth: String? = null
) {
    /**
     * Joins the photo path to the CDN and takes the currency from the response's metadata.
     */
    fun applyMetadata(metadata: Metadata?) {
        // StringUtil.getUrl gets the CDN, or null when there is no metadata, together with the
        // current path, and its result replaces contactImage.
        contactImage = StringUtil.getUrl(metadata?.cdn, contactImage)
        // A null metadata or currency keeps the current value, so a response without a currency
        // doesn't erase one already held.
        currency = metadata?.currency ?: currency
    }
}
