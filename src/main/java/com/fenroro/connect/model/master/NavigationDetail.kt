/*
 * Describes one navigation menu entry and builds the fixed top-level list of entries. Each entry
 * carries a view id, a title, an icon drawable and selection state. An entry with a non-empty
 * child list counts as a sub-menu. getNavigationDetail reads titles from the given Context, so
 * they come from that Context's resources.
 */
package com.fenroro.connect.model.master

import android.content.Context
import com.fenroro.connect.R

class NavigationDetail {
    var menuId = 0
    var menuTitle: String? = null
    var menuIconDrawable = 0
    var parentId = 0
    var subNavigationDetailList: List<NavigationDetail>? = null
    var isChecked = false
    var isExpanded = false
    var count = 0

    var isCheckable = false

    fun isSubMenu(): Boolean {
        // A null child list and an empty one both mean no sub-menu.
        return !(subNavigationDetailList == null || subNavigationDetailList!!.isEmpty())
    }

    /**
     * Leaves isCheckable false; use the four-argument constructor for checkable entries.
     */
    constructor(menuId: Int, title: String, drawableResId: Int) {
        this.menuId = menuId
        this.menuTitle = title
        this.menuIconDrawable = drawableResId
    }

    constructor(menuId: Int, title: String, drawableResId: Int, checkable: Boolean) {
        this.menuId = menuId
        this.menuTitle = title
        this.menuIconDrawable = drawableResId
        this.isCheckable = checkable
    }

    companion object {
        @JvmStatic
        fun getNavigationDetail(context: Context): List<NavigationDetail> {
            // Entries are added in a fixed order and none gets children or a checkable flag, so
            // every returned entry has isSubMenu() false.
            val navigationDetails: MutableList<NavigationDetail> = ArrayList()
            var menuTitle: String
            menuTitle = context.getString(R.string.item_about_dmc)
            navigationDetails.add(NavigationDetail(R.id.nav_item_dmc, menuTitle, R.drawable.ic_local_hospital_24dp_svg))
            menuTitle = context.getString(R.string.item_feedback)
            navigationDetails.add(NavigationDetail(R.id.nav_item_feedback, menuTitle, R.drawable.ic_thumb_up_24dp_svg))
            menuTitle = context.getString(R.string.item_about_the_app)
            navigationDetails.add(NavigationDetail(R.id.nav_item_about, menuTitle, R.drawable.ic_outline_info_24px))
            menuTitle = context.getString(R.string.language)
            navigationDetails.add(NavigationDetail(R.id.nav_item_change_language, menuTitle, R.drawable.ic_language_black_24dp))
            menuTitle = context.getString(R.string.item_sign_out)
            navigationDetails.add(NavigationDetail(R.id.nav_item_sign_out, menuTitle, R.drawable.ic_sign_out))
            return navigationDetails
        }
    }
}
