/*
 * Incoming-call details that Gson parses and that can also be passed through an Android Parcel.
 * writeToParcel writes the fields in a fixed order, and CREATOR reads them back in that same
 * order, so both sides must change together. userName has no SerializedName annotation.
 */
package com.fenroro.connect.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class IncomingCallResponse(
        @SerializedName("call_user") var callUser: String?,
        @SerializedName("call_time") var callTime: Int? = 0,
        @SerializedName("appointment_id") var appointmentId: Int?,
        @SerializedName("doctor_fullname") var doctorFullName: String?,
        var userName :String? = null): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(callUser)
            val time = callTime
            // Writes a presence flag before the nullable Int: a callTime of 5 becomes 1 then 5,
            // and null becomes a single 0.
            if (time != null) { writeInt(1); writeInt(time) } else writeInt(0)
            val appointment = appointmentId
            if (appointment != null) { writeInt(1); writeInt(appointment) } else writeInt(0)
            writeString(doctorFullName)
            writeString(userName)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IncomingCallResponse> = object : Parcelable.Creator<IncomingCallResponse> {
            override fun createFromParcel(source: Parcel) = IncomingCallResponse(
                    source.readString(),
                    if (source.readInt() != 0) source.readInt() else null,
                    if (source.readInt() != 0) source.readInt() else null,
                    source.readString(),
                    source.readString()
            )
            override fun newArray(size: Int): Array<IncomingCallResponse?> = arrayOfNulls(size)
        }
    }
}
