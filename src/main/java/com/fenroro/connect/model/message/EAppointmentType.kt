/*
 * Enum of the two appointment modes. Each constant links a label string resource, a view item id
 * and a fixed English value. The label is resolved through the given Context, while getValue()
 * stays constant.
 */
package com.fenroro.connect.model.message

import android.content.Context
import androidx.annotation.StringRes
import com.fenroro.connect.R

enum class EAppointmentType {
	ONLINE {
		@StringRes
		override fun getStringResId(): Int = R.string.title_online
		override fun getStringValue(context: Context): String {
			return context.getString(getStringResId())
		}
		override fun getItemId(): Int = R.id.item_online
		// This literal does not change with the app's language.
		override fun getValue(): String = "Online"
	},
	CLINIC {
		@StringRes
		override fun getStringResId(): Int = R.string.title_clinic
		override fun getStringValue(context: Context): String {
			return context.getString(getStringResId())
		}
		override fun getItemId(): Int = R.id.item_clinic
		override fun getValue(): String = "Clinic"
	};

	@StringRes
	abstract fun getStringResId(): Int
	abstract fun getStringValue(context: Context): String
	abstract fun getItemId(): Int
	abstract fun getValue(): String

}
