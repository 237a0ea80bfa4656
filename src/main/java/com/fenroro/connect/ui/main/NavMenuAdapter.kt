/*
 * Builds a navigation-drawer list in which each NavigationDetail becomes one of three row kinds: a
 * submenu header, a plain item, or a checkable item. Every kind uses the same layout, and the view
 * type only decides how a click is routed. The holder reports clicks back to the adapter through
 * NavMenuClickListener. Header clicks flip the model's isExpanded flag, while item clicks and
 * user-pressed switch changes go to the outer OnRecyclerViewClickListener along with the item.
 * primaryColor and isRtlEnabled are read when each holder is created, not when it is bound.
 */
package com.fenroro.connect.ui.main

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.fenroro.connect.R
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewAdapter
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewHolder
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.model.master.NavigationDetail

class NavMenuAdapter(context : Context, onRecyclerViewClickListener: OnRecyclerViewClickListener<NavigationDetail>) :
	BaseRecyclerViewAdapter<NavigationDetail, BaseRecyclerViewHolder<NavigationDetail>>(context, onRecyclerViewClickListener), NavMenuClickListener {

	companion object {
		val MENU_TYPE = 1
		val MENU_ITEM_TYPE = 2
		val MENU_ITEM_SWITCH_TYPE = 3
	}

	override fun getItemViewType(position: Int): Int {
		val navigationDetail = getItem(position)
		// Submenu status is checked first, so an item that is both a submenu and checkable becomes
		// MENU_TYPE.
		return if(navigationDetail.isSubMenu()) MENU_TYPE
		else {
			if (navigationDetail.isCheckable) MENU_ITEM_SWITCH_TYPE
			else MENU_ITEM_TYPE
		}
	}

	/**
	 * Read only in onCreateViewHolder, so changing it affects only holders created after the
	 * change.
	 */
	var isRtlEnabled = false

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<NavigationDetail> {
		val view = inflater.inflate(R.layout.nav_menu_item_view, parent, false)
		return NavViewHolder(view, viewType, this, primaryColor, isRtlEnabled)
	}

	override fun onBindViewHolder(viewHolder: BaseRecyclerViewHolder<NavigationDetail>, position: Int) {
		viewHolder.onBindViewHolder(getItem(position), position)
	}

	override fun onMenuClick(viewHolder: RecyclerView.ViewHolder, position: Int) {
		val menuItem = getItem(position)
		// Only the model flag and the holder's stored flag change here. No notify call is made, so
		// the row is not rebound by this method.
		menuItem.isExpanded = !menuItem.isExpanded
		(viewHolder as NavViewHolder).setExpanded(menuItem.isExpanded)
	}

	override fun onMenuItemClick(viewHolder: RecyclerView.ViewHolder, parent: ViewGroup, view: View, position: Int) {
		// The safe call means the click is dropped when no outer listener is set.
		onRecyclerViewClickListener?.onItemViewClick(getItem(position), viewHolder, view, position)
	}

	class NavViewHolder(view: View, private val viewType: Int,
	                    private val navMenuClickListener: NavMenuClickListener,
	                    @ColorInt primaryColor: Int, rtlEnabled: Boolean) :
		BaseRecyclerViewHolder<NavigationDetail>(view, null), CompoundButton.OnCheckedChangeListener {
		private var expanded = false
		private var checkable = false
		private var subMenuAvail = false
		private val rtlEnabled : Boolean = rtlEnabled

		private var menuIcon: ImageView = view.findViewById(R.id.menu_icon)
		private var menuTitle: TextView = view.findViewById(R.id.menu_title)

		init {
			// The tint is applied once per holder, so every icon in the list shares the same
			// colour.
			ImageViewCompat.setImageTintList(menuIcon, ColorStateList.valueOf(primaryColor))
			itemView.setOnClickListener { view -> onNavItemClick(view) }
		}

		fun setExpanded(expanded: Boolean) {
			this.expanded = expanded
		}

		fun setSubMenuAvail(checkable: Boolean, subMenuAvail : Boolean) {
			this.checkable = checkable
			this.subMenuAvail = subMenuAvail
		}

		override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
			// isPressed filters out changes that were not made by a user touch, such as setting
			// isChecked in code.
			if (!buttonView.isPressed) return
			val adapterPosition = adapterPosition
			if (adapterPosition == RecyclerView.NO_POSITION) {
				// The holder has no adapter position, for example while the list is being updated,
				// so the toggle is reverted instead of reported.
				buttonView.isChecked = !isChecked
				return
			}
			// Only switch rows forward a check change, and they pass the button itself as the
			// clicked view.
			if (viewType == MENU_ITEM_SWITCH_TYPE) navMenuClickListener.onMenuItemClick(this, (this.itemView as ViewGroup), buttonView, adapterPosition)
		}

		private fun onNavItemClick(view: View) {
			val adapterPosition = adapterPosition
			if (adapterPosition == RecyclerView.NO_POSITION) {
				return
			}
			// Headers go to onMenuClick with just the position. Plain and switch rows go to
			// onMenuItemClick with the whole row as the clicked view.
			if (viewType == MENU_TYPE) navMenuClickListener.onMenuClick(this, adapterPosition)
			else if (viewType == MENU_ITEM_TYPE || viewType == MENU_ITEM_SWITCH_TYPE) navMenuClickListener.onMenuItemClick(this, (this.itemView as ViewGroup), view, adapterPosition)
		}

		override fun onBindViewHolder(item: NavigationDetail, position: Int) {
			menuTitle.text = item.menuTitle
			// The row takes the menu's id, so click handlers can identify the entry from the view
			// alone.
			itemView.id = item.menuId
			setExpanded(item.isExpanded)
			setSubMenuAvail(item.isCheckable, item.isSubMenu())
			val iconResId = item.menuIconDrawable
			try {
				// An id of 0 or less clears the icon. An id that fails to resolve also clears it,
				// so a recycled row never keeps its previous icon.
				menuIcon.setImageDrawable(if (iconResId > 0) AppCompatResources.getDrawable(itemView.context, iconResId) else null)
			} catch (e: Resources.NotFoundException) {
				menuIcon.setImageDrawable(null)
			}
		}
	}
}
