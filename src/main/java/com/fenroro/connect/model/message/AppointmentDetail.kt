/*
 * Holds one appointment as Gson reads it from JSON with snake_case keys, adds display fields
 * derived from the raw strings, and can be passed between Android components as a Parcelable.
 * calculateDateTime reads the raw date, time and status strings and fills the formatted date and
 * time fields, the status label and the status icon. Until it runs, those fields are null or 0.
 * isEditable, isCancelable and getCanShareFeedback decide from appointmentStatus which actions are
 * allowed. writeToParcel and each CREATOR must keep the same field order, with a 1 or 0 flag int
 * written before every nullable Int and nested object.
 */
package com.fenroro.connect.model.message

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.fenroro.connect.R
import com.fenroro.connect.utils.DateTimeUtil

class AppointmentDetail(
    @SerializedName("id")
    var id: Int?,

    @SerializedName("contact_id")
    var contactId: Int?,

    @SerializedName("patient_number")
    var patientNumber: String?,

    @SerializedName("pubnub_username")
    var pubnubUsername: String?,

    @SerializedName("mobile_number")
    var mobileNumber: String?,

    @SerializedName("speciality_id")
    var specialityId: Int?,

    @SerializedName("booked_on")
    var bookedOn: String?,

    @SerializedName("appointment_type")
    var appointmentType: String?,

    @SerializedName("appointment_date")
    var appointmentDate: String?,

    @SerializedName("appointment_time")
    var appointmentTime: String?,

    @SerializedName("appointment_status")
    var appointmentStatus: String?,

    @SerializedName("actual_start_datetime")
    var actualStartDatetime: String?,

    @SerializedName("actual_end_datetime")
    var actualEndDatetime: String?,

    @SerializedName("reason_for_appoinment")
    var reasonForAppointment: String?,

    @SerializedName("rating")
    var rating: String?,

    @SerializedName("comments")
    var comments: String?,

    @SerializedName("message")
    var message: String?,

    @SerializedName("created_at")
    var createdAt: String?,

    @SerializedName("updated_at")
    var updatedAt: String?,

    @SerializedName("doctor")
    var doctor: Doctor?,

    @SerializedName("speciality")
    var speciality: Speciality?,

    var patientUserName: String? = null,

    var appointmentDateTime: String? = null,

    var apptStatus: String? = null
) : Parcelable {

    // Drawable resource id chosen by calculateDateTime. It is not written to the parcel, so a copy
    // rebuilt from a Parcel has 0 until calculateDateTime runs again.
    var apptStatusIcon: Int = 0

    // bookedOn reformatted from "yyyy-MM-dd HH:mm:ss" to "dd MMMM yyyy hh:mm a". Like the fields
    // below, it holds whatever DateTimeUtil returns and is not parcelled.
    var createdOn: String? = null

    // day, month, year and week are separate pieces of appointmentDate, formatted with the
    // patterns dd, MMM, yyyy and E.
    var day: String? = null

    var month: String? = null

    // actualStartDatetime shown as hh:mm aa, for example 14:05:00 becomes 02:05 PM.
    var time: String? = null

    var week: String? = null

    var year: String? = null

    // String templates print a null part as "null", so with no doctor and id 7 the result is
    // "null7".
    fun getUserName() = "${doctor?.lastName}$id"

    companion object {
        /**
         * The when blocks in calculateDateTime and isEditable match these values exactly, case
         * included. isCancelable and getCanShareFeedback compare them ignoring case.
         */
        const val STATUS_CANCELLED = "cancelled"
        const val STATUS_CANCELLED_BY_USER = "cancelled by user"
        const val STATUS_CONFIRMED = "confirmed"
        const val STATUS_PENDING = "pending"
        const val STATUS_COMPLETE = "complete"
        const val STATUS_LIVE = "live"
        const val STATUS_REQUESTED = "requested"

        @JvmField
        val CREATOR: Parcelable.Creator<AppointmentDetail> = object : Parcelable.Creator<AppointmentDetail> {
            override fun createFromParcel(source: Parcel): AppointmentDetail {
                // Reads fields in exactly the order writeToParcel writes them. Each flag is read
                // before its value, so an id written as the single int 0 becomes null and takes
                // nothing more from the Parcel. A flag of 1 makes the next int the id.
                return AppointmentDetail(
                    if (source.readInt() != 0) source.readInt() else null,
                    if (source.readInt() != 0) source.readInt() else null,
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    if (source.readInt() != 0) source.readInt() else null,
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    if (source.readInt() != 0) Doctor.CREATOR.createFromParcel(source) else null,
                    if (source.readInt() != 0) Speciality.CREATOR.createFromParcel(source) else null,
                    source.readString(),
                    source.readString(),
                    source.readString()
                )
            }

            // Required by Parcelable.Creator; returns an array of nulls of the given size.
            override fun newArray(size: Int): Array<AppointmentDetail?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Fills the display fields (formatted date/time, status label and icon) from the raw values.
    fun calculateDateTime() {
        // Builds the long date, such as "Monday March 4, 2024", and then appends the time to it.
        appointmentDateTime = DateTimeUtil.getServiceDateAsString(
            appointmentDate,
            "yyyy-MM-dd",
            "EEEE MMMM d, yyyy"
        )

        var time = DateTimeUtil.getServiceDateAsString(
            appointmentTime,
            "HH:mm:ss",
            "hh:mm aa"
        )
        // If the time cannot be reformatted, the raw appointmentTime is used instead, so
        // "14:05:00" stays as it is. Any part that is still null prints as "null" in the joined
        // string.
        time = time ?: appointmentTime

        appointmentDateTime = "$appointmentDateTime $time"
        createdOn = DateTimeUtil.getServiceDateAsString(
            bookedOn, "yyyy-MM-dd HH:mm:ss",
            "dd MMMM yyyy hh:mm a"
        )

        // this. is needed because the local variable named time shadows the property.
        this.time = DateTimeUtil.getServiceDateAsString(
            actualStartDatetime, "yyyy-MM-dd HH:mm:ss",
            "hh:mm aa"
        )

        day = DateTimeUtil.getServiceDateAsString(appointmentDate, "yyyy-MM-dd", "dd")
        month = DateTimeUtil.getServiceDateAsString(appointmentDate, "yyyy-MM-dd", "MMM")
        year = DateTimeUtil.getServiceDateAsString(appointmentDate, "yyyy-MM-dd", "yyyy")
        week = DateTimeUtil.getServiceDateAsString(appointmentDate, "yyyy-MM-dd", "E")

        // Any status outside the seven constants, including null, gives "N/A". This overwrites any
        // apptStatus that came from the constructor or the Parcel.
        apptStatus = when (appointmentStatus) {
            STATUS_CONFIRMED -> "Confirmed"
            STATUS_PENDING -> "Pending"
            STATUS_COMPLETE -> "Completed"
            STATUS_LIVE -> "Live"
            STATUS_CANCELLED -> "Cancelled"
            STATUS_CANCELLED_BY_USER -> "Cancelled by me"
            STATUS_REQUESTED -> "Requested"
            else -> "N/A"
        }

        // 0 means no icon for an unknown status
        apptStatusIcon = when (appointmentStatus) {
            // requested and pending share the warning icon, and confirmed and live share the
            // outlined check.
            STATUS_REQUESTED, STATUS_PENDING -> R.drawable.ic_error_24px
            STATUS_CONFIRMED, STATUS_LIVE -> R.drawable.ic_check_circle_outline_24px
            STATUS_COMPLETE -> R.drawable.ic_check_circle_24px
            STATUS_CANCELLED, STATUS_CANCELLED_BY_USER -> R.drawable.ic_cancel_24px
            else -> 0
        }
    }

    // Returns false when the status is null or empty. Any other status not in this list counts as
    // editable, including unknown values and differently cased ones such as "Live".
    fun isEditable(): Boolean {
        val status = appointmentStatus?.ifEmpty { null } ?: return false
        return status !in arrayOf(STATUS_CANCELLED, STATUS_CANCELLED_BY_USER, STATUS_COMPLETE, STATUS_LIVE)
    }

    // Returns true only for requested or pending in any letter case. A null or empty status gives
    // false.
    fun isCancelable(): Boolean {
        // The return inside ifEmpty leaves isCancelable itself, not only the lambda.
        val status = appointmentStatus?.ifEmpty { return false } ?: return false
        return (status.equals(STATUS_REQUESTED, true) || status.equals(STATUS_PENDING, true)) &&
                !status.equals(STATUS_COMPLETE, true)
    }

    // The day difference is computed before the status is checked, so it runs even when the method
    // then returns false. With status complete, a difference of 6 gives true and 7 gives false.
    fun getCanShareFeedback(): Boolean {
        val diff = DateTimeUtil.getDayDifference(this.updatedAt)
        val status = appointmentStatus?.ifEmpty { return false } ?: return false
        return status.equals(STATUS_COMPLETE, true) && diff < 7
    }

    // 0 means the parcelled content holds no special objects such as file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // The order here must stay in step with CREATOR.createFromParcel field for field. Adding or
    // reordering a write without changing the reader shifts every later read.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.let {
            if (id != null) {
                it.writeInt(1)
                it.writeInt(id!!)
            } else {
                it.writeInt(0)
            }

            if (contactId != null) {
                it.writeInt(1)
                it.writeInt(contactId!!)
            } else {
                it.writeInt(0)
            }

            it.writeString(patientNumber)
            it.writeString(pubnubUsername)
            it.writeString(mobileNumber)

            if (specialityId != null) {
                it.writeInt(1)
                it.writeInt(specialityId!!)
            } else {
                it.writeInt(0)
            }

            it.writeString(bookedOn)
            it.writeString(appointmentType)
            it.writeString(appointmentDate)
            it.writeString(appointmentTime)
            it.writeString(appointmentStatus)
            it.writeString(actualStartDatetime)
            it.writeString(actualEndDatetime)
            it.writeString(reasonForAppointment)
            it.writeString(rating)
            it.writeString(comments)
            it.writeString(message)
            it.writeString(createdAt)
            it.writeString(updatedAt)

            if (doctor != null) {
                it.writeInt(1)
                // The doctor is written inline, so Doctor.CREATOR reads it back right after the
                // flag, in the same Parcel.
                doctor!!.writeToParcel(parcel, 0)
            } else {
                it.writeInt(0)
            }

            if (speciality != null) {
                it.writeInt(1)
                speciality!!.writeToParcel(parcel, 0)
            } else {
                it.writeInt(0)
            }

            // Only these two derived values travel in the Parcel. The other display fields must be
            // rebuilt with calculateDateTime.
            it.writeString(patientUserName)
            it.writeString(appointmentDateTime)
            it.writeString(apptStatus)
        }
    }

    // Doctor details nested inside an appointment. The nullable id uses the same flag-then-value
    // scheme as the outer class.
    data class Doctor(
        @SerializedName("id")
        var id: Int?,

        @SerializedName("first_name")
        var firstName: String?,

        @SerializedName("last_name")
        var lastName: String?,

        @SerializedName("full_name")
        var fullName: String?
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            if (id != null) {
                parcel.writeInt(1)
                parcel.writeInt(id!!)
            } else {
                parcel.writeInt(0)
            }
            parcel.writeString(firstName)
            parcel.writeString(lastName)
            parcel.writeString(fullName)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Doctor> = object : Parcelable.Creator<Doctor> {
                override fun createFromParcel(source: Parcel): Doctor {
                    // Reads the flag, the optional id and then the three names, matching the order
                    // Doctor.writeToParcel uses.
                    return Doctor(
                        if (source.readInt() != 0) source.readInt() else null,
                        source.readString(),
                        source.readString(),
                        source.readString()
                    )
                }

                override fun newArray(size: Int): Array<Doctor?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    // A specialty id and name nested inside an appointment, parcelled with the same flag scheme
    // for id.
    data class Speciality(
        @SerializedName("id")
        var id: Int?,

        @SerializedName("name")
        var name: String?
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            if (id != null) {
                parcel.writeInt(1)
                parcel.writeInt(id!!)
            } else {
                parcel.writeInt(0)
            }
            parcel.writeString(name)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Speciality> = object : Parcelable.Creator<Speciality> {
                override fun createFromParcel(source: Parcel): Speciality {
                    // Reads the flag, the optional id and then the name, in the order
                    // Speciality.writeToParcel writes them.
                    return Speciality(
                        if (source.readInt() != 0) source.readInt() else null,
                        source.readString()
                    )
                }

                override fun newArray(size: Int): Array<Speciality?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
