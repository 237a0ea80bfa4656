/*
 * A Parcelable tab entry holding an id, a title, a drawable resource id and an icon resource id,
 * along with position and selected state for use in the UI. The secondary constructors fill in the
 * resource ids. The Parcel constructor reads the values in the same order that writeToParcel
 * writes them.
 */
package com.fenroro.connect.custom

import android.os.Parcel
import android.os.Parcelable

class TabItem(var tabItemId: Int = 0,
              var tabTitle: String) : Parcelable {
    /**
     * -1 means no position has been assigned yet.
     */
    var position: Int = -1
    var selected: Boolean = false
    var iconResId: Int = 0
    var drawableResId: Int = 0

    constructor(tabItemId: Int = 0, tabTitle: String, drawableResId: Int, iconResId: Int = 0) : this(tabItemId = tabItemId, tabTitle = tabTitle) {
        this.drawableResId = drawableResId
        this.iconResId = iconResId
    }

    constructor(tabItemId: Int = 0, tabTitle: String, iconResId: Int) : this(tabItemId = tabItemId, tabTitle = tabTitle) {
        this.iconResId = iconResId
    }

    /**
     * A null title is read back as "". Position and selected are not written to the parcel, so a
     * restored item starts at -1 and unselected.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString() ?: "") {
        drawableResId = parcel.readInt()
        iconResId = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(tabItemId)
        parcel.writeString(tabTitle)
        parcel.writeInt(drawableResId)
        parcel.writeInt(iconResId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds a Parcelable's creator through the field named CREATOR, which is this
     * companion.
     */
    companion object CREATOR : Parcelable.Creator<TabItem> {
        override fun createFromParcel(parcel: Parcel): TabItem {
            return TabItem(parcel)
        }

        override fun newArray(size: Int): Array<TabItem?> {
            return arrayOfNulls(size)
        }
    }

}
