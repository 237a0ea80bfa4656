/*
 * Carries a Gson-mapped service category and makes it Parcelable. writeToParcel and
 * createFromParcel must keep one field order: id, name, image, order, status.
 */
package com.fenroro.connect.model.service

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ServiceCategory(
    @SerializedName("id") var id: Int?,
    @SerializedName("name") var name: String?,
    @SerializedName("image") var image: String? = null,
    @SerializedName("order") var order: Int? = 0,
    @SerializedName("status") var status: Boolean? = false,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.run {
            // Each nullable number gets a presence flag before it: an id of 5 writes 1 then 5, and
            // a null id writes only 0.
            id?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)

            writeString(name)
            writeString(image)

            order?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)

            status?.let {
                writeInt(1)
                // A true status writes 1, 1; false writes 1, 0; null writes 0.
                writeInt(if (it) 1 else 0)
            } ?: writeInt(0)
        }

    }

    class Creator : Parcelable.Creator<ServiceCategory> {

        override fun createFromParcel(parcel: Parcel): ServiceCategory =
            parcel.run {
                // Arguments are evaluated in written order, so each flag is read just before its
                // value, mirroring writeToParcel.
                ServiceCategory(
                    id = if (readInt() != 0) readInt() else null,
                    name = readString(),
                    image = readString(),
                    order = if (readInt() != 0) readInt() else null,
                    status = if (readInt() != 0) readInt() != 0 else null
                )
            }

        override fun newArray(size: Int): Array<ServiceCategory?> = arrayOfNulls(size)

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ServiceCategory> = Creator()
    }

}
