/*
 * Enum of the three day periods an appointment can fall in. Each constant links a label string
 * resource, a view item id and a fixed English value. getStringValue() resolves the label through
 * the given Context, so the text follows the app's resources. getValue() returns the same literal
 * whatever the locale. The abstract methods at the bottom make every constant supply all four.
 */
package com.fenroro.connect.model.message

import android.content.Context
import androidx.annotation.StringRes
import com.fenroro.connect.R

enum class EAppointmentTime {
	MORNING {
		@StringRes
		override fun getStringResId(): Int = R.string.title_morning
		override fun getStringValue(context: Context): String {
			return context.getString(getStringResId())
		}
		override fun getItemId(): Int = R.id.item_morning
		// This literal is separate from the localized label and does not change with language.
		override fun getValue(): String = "Morning"
	},
	AFTERNOON {
		@StringRes
		override fun getStringResId(): Int = R.string.title_afternoon
		override fun getStringValue(context: Context): String {
			return context.getString(getStringResId())
		}
		override fun getItemId(): Int = R.id.item_afternoon
		override fun getValue(): String = "Afternoon"
	},
	EVENING {
		@StringRes
		override fun getStringResId(): Int = R.string.title_evening
		override fun getStringValue(context: Context): String {
			return context.getString(getStringResId())
		}
		override fun getItemId(): Int = R.id.item_evening
		override fun getValue(): String = "Evening"
	};

	@StringRes
	abstract fun getStringResId(): Int
	abstract fun getStringValue(context: Context): String
	abstract fun getItemId(): Int
	abstract fun getValue(): String

}
