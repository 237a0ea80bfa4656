/*
 * A section header for the points list that carries a title, an item count, its first position,
 * its sectioned position and an optional flag URL. It can be passed through a Parcel, and CREATOR
 * rebuilds it by reading the fields back in the order writeToParcel wrote them.
 */
package com.fenroro.connect.ui.main.me.point

import android.os.Parcel
import android.os.Parcelable
import com.fenroro.connect.helper.recyclerview.Section

class PointSection : Section, Parcelable {
    var flagUrl: String? = null

    /**
     * sectionedPosition keeps the base default and flagUrl stays null until they are set later.
     */
    constructor(firstPosition: Int, title: String, count: Int = 0) {
        this.firstPosition = firstPosition
        this.title = title
        this.count = count
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here must match the read order in the Parcel constructor exactly, because a
     * Parcel has no field names and a mismatch would put values into the wrong fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(firstPosition)
        dest.writeInt(sectionedPosition)
        dest.writeInt(count)
        dest.writeString(flagUrl)
        dest.writeString(title)
    }

    protected constructor(parcel: Parcel) {
        firstPosition = parcel.readInt()
        sectionedPosition = parcel.readInt()
        count = parcel.readInt()
        flagUrl = parcel.readString()
        title = parcel.readString()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PointSection> = object : Parcelable.Creator<PointSection> {
            override fun createFromParcel(parcel: Parcel): PointSection {
                return PointSection(parcel)
            }

            // Only allocates empty slots, as Parcelable arrays require; each element is filled
            // later by createFromParcel.
            override fun newArray(size: Int): Array<PointSection?> {
                return arrayOfNulls(size)
            }
        }
    }
}
