/*
 * Holds a service with its id, name, category, doctors and a display flag, parsed from JSON and
 * copied through an Android Parcel. writeToParcel writes each field in a fixed order. CREATOR
 * rebuilds the object by reading the fields back in that same order. Nested category and doctor
 * values go through their own Parcelable code.
 */
package com.fenroro.connect.model.service.master

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.service.ServiceCategory

/**
 * This type has a basic, hand-written Parcelable implementation.
 */
data class ServiceData(

        @SerializedName("id")
        var id: Int? = null,

        @SerializedName("name")
        var name: String? = null,

        @SerializedName("category")
        var category: ServiceCategory? = null,

        @SerializedName("doctors")
        var doctorData: List<DoctorData>? = null,

        var showDoctorInAppointment: Boolean? = null

) : Parcelable {

    // Parcelable implementation
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each field except name is written as a 1/0 presence flag, followed by its value only when
     * present. The field order is id, name, category, doctors, then the display flag.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        //id
        if (id != null) {
            dest.writeInt(1)
            dest.writeInt(id!!)
        } else {
            dest.writeInt(0)
        }

        //name
        dest.writeString(name)

        //category
        if (category != null) {
            dest.writeInt(1)
            // Category writes its own fields here. They are read back through
            // ServiceCategory.CREATOR right after the flag.
            category?.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }

        //doctor data
        if (doctorData != null) {
            dest.writeInt(1)
            // The count comes before the doctors so the reader knows how many DoctorData entries
            // follow. For example, two doctors write 1, then 2, then each doctor's fields in turn.
            dest.writeInt(doctorData?.size!!)
            for(doctor in doctorData!!)
                doctor.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }

        //show doctor in appointment
        if (showDoctorInAppointment != null) {
            dest.writeInt(1)
            // The Boolean is stored as an int after its presence flag. True becomes 1 and false
            // becomes 0.
            dest.writeInt(if (showDoctorInAppointment!!) 1 else 0)
        } else {
            dest.writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ServiceData> {

            // Each argument reads its flag before its value. The argument order follows the
            // constructor parameters, which match the write order.
            override fun createFromParcel(source: Parcel): ServiceData = ServiceData(
                    //id
                    if (source.readInt() != 0) source.readInt() else null,

                    //name
                    source.readString(),

                    //category
                    if (source.readInt() != 0) ServiceCategory.CREATOR.createFromParcel(source) else null,

                    //doctor data
                    if (source.readInt() != 0) {
                        val length = source.readInt();
                        val doctorDatas = ArrayList<DoctorData>(length)
                        for (x in 0 until length) {
                            doctorDatas.add(DoctorData.CREATOR.createFromParcel(source))
                        }
                        doctorDatas
                    }
                    else null,

                    //show doctor in appointment
                    if (source.readInt() != 0) source.readInt() != 0 else null
            )

            override fun newArray(size: Int): Array<ServiceData?> = arrayOfNulls(size)
        }
    }
}
