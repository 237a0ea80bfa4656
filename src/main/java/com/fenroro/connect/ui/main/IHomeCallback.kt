package com.fenroro.connect.ui.main

import android.graphics.Color
import android.os.Bundle

import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.navigation.NavDirections

import com.fenroro.connect.R
import com.fenroro.connect.model.user.UserDetail

interface IHomeCallback {

	/*
	* This method called from Fragments for changing Navigation Menu
	* Pass id of Menu which need to be selected
	* */
	fun navigateBottomMenu(@IdRes navItemId: Int)
	/*
	* This method called from Fragments to navigate to another Fragment
	* */
	fun navigateTo(@IdRes resId: Int, bundle: Bundle)
	fun navigateTo(navDirections: NavDirections)

	/* This method called from Fragments to change status Bar color */
	fun setStatusFlag(dark: Boolean)

	/**
	 * The default title is R.string.empty_string, so a caller that passes no title gets that
	 * string resource.
	 */
	fun setupDrawerToggle(toolbar: Toolbar, @StringRes titleResId: Int = R.string.empty_string)
	/**
	 * Without an explicit color the drawer icon is tinted Color.BLACK.
	 */
	fun setupDrawerToggle(toolbar: Toolbar, title: String, @ColorInt iconColor: Int = Color.BLACK)
	fun toggleDrawer()

	/**
	 * Called with the latest UserDetail whenever it changes.
	 */
	fun onChangedUserDetail(userDetail: UserDetail)
}
