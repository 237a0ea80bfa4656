/*
 * Holds a doctor's id and full name, mapped from JSON keys through Gson annotations, and copies
 * them through an Android Parcel. writeToParcel and CREATOR must keep the same field order.
 */
package com.fenroro.connect.model.service.master

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * This type has a basic, hand-written Parcelable implementation.
 */
data class DoctorData(

        @SerializedName("id")
        var id: Int? = null,

        @SerializedName("full_name")
        var fullName: String? = null) : Parcelable {


    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A 1/0 flag comes before the id so that a null id can be restored. For example, id 7
        // writes 1 then 7, and a null id writes only 0.
        dest.writeInt(if (id != null) 1 else 0)
        if (id != null)
            dest.writeInt(id!!)
        dest.writeString(fullName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DoctorData> {
            // Reads the flag, then the id only if the flag is set, then the name.
            override fun createFromParcel(source: Parcel): DoctorData = DoctorData(
                    if (source.readInt() != 0) source.readInt() else null,
                    source.readString())

            override fun newArray(size: Int): Array<DoctorData?> = arrayOfNulls(size)
        }
    }
}
