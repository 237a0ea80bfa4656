/*
 * Gson model of the home screen's reply: special offers, service categories and specialities, plus
 * the metadata sent with them. A special offer can be passed between screens as a Parcelable.
 * writeToParcel and CREATOR.createFromParcel must handle the same fields in the same order.
 * Nullable Int and Boolean fields are written as a presence flag followed by the value.
 */
package com.fenroro.connect.model.home

import android.os.Parcel
import android.os.Parcelable
import com.fenroro.connect.model.Metadata
import com.fenroro.connect.model.service.ServiceCategory
import com.fenroro.connect.model.speciality.SpecialityResponse
import com.google.gson.annotations.SerializedName

/**
 * The home screen's sections; image paths are joined to the CDN in metadata.
 */
data class HomeResponse(
    @SerializedName("data") var data: Data?,
    @SerializedName("metadata") var metadata: Metadata?
) {
    /**
     * Each list is null when its key is missing from the JSON.
     */
    data class Data(
        @SerializedName("special_offers") var specialOffers: List<SpecialOffer>?,
        @SerializedName("service_categories") var serviceCategories: List<ServiceCategory>?,
        @SerializedName("specialities") var specialities: List<SpecialityResponse.Data>?
    ) {
        data class SpecialOffer(
            @SerializedName("id") var id: Int?,
            @SerializedName("image") var image: String?,
            @SerializedName("title") var title: String?,
            @SerializedName("content") var content: String?,
            @SerializedName("url") var url: String?,
            @SerializedName("redirect_to_url") var redirectToUrl: Boolean?
        ) : Parcelable {

            override fun describeContents(): Int = 0

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.run {
                    // A set Int takes two slots, flag 1 and then the value, while null writes only
                    // flag 0; so id 7 is written as 1, 7, and a null id as 0.
                    id?.let {
                        writeInt(1)
                        writeInt(it)
                    } ?: writeInt(0)
                    writeString(image)
                    writeString(title)
                    writeString(content)
                    writeString(url)
                    // The Boolean follows its flag as 1 or 0, so false is written as 1, 0, and
                    // null as just 0.
                    redirectToUrl?.let {
                        writeInt(1)
                        writeInt(if (it) 1 else 0)
                    } ?: writeInt(0)
                }
            }

            companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<SpecialOffer> {
                    override fun createFromParcel(parcel: Parcel): SpecialOffer = parcel.run {
                        // Reads run in write order. Each readInt() != 0 tests the flag before the
                        // value is read, so no value slot is consumed for a null field.
                        SpecialOffer(
                            id = if (readInt() != 0) readInt() else null,
                            image = readString(),
                            title = readString(),
                            content = readString(),
                            url = readString(),
                            redirectToUrl = if (readInt() != 0) readInt() != 0 else null
                        )
                    }

                    // Slots start out null.
                    override fun newArray(size: Int): Array<SpecialOffer?> = arrayOfNulls(size)
                }
            }
        }
    }
}
