/*
 * Gson model for a list of appointments, where each entry holds nested date and time objects
 * carrying a date string and timezone fields. After parsing, call calculateDateTime() on each
 * entry to fill its display fields, which stay null until then.
 */
package com.fenroro.connect.model.message

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.utils.DateTimeUtil

data class DMCAppointmentResponse(
		@SerializedName("data")
		var data: MutableList<Data>?) {

	data class Data(
			@SerializedName("doctor")
			var doctor: String?,
			@SerializedName("appointment_date")
			var appointmentDate: AppointmentDate?,
			@SerializedName("appointment_time")
			var appointmentTime: AppointmentTime?,
			@SerializedName("appointment_status")
			var appointmentStatus: String?,
			@SerializedName("service_type")
			var serviceType: String?) {

		// Display values derived by calculateDateTime()
		var day: String? = null
		var month: String? = null
		var time: String? = null
		var week: String? = null
		var year: String? = null

		fun calculateDateTime() {
			// The time object's string is read with a full date-and-time pattern and written back
			// out as a 12-hour clock with an am/pm marker.
			time = DateTimeUtil.getServiceDateAsString(appointmentTime?.date, "yyyy-MM-dd HH:mm:ss", "hh:mm aa")

			val date = appointmentDate?.date
			// The date object's string is read with a date-only pattern, and each output pattern
			// keeps one piece of it: day of month, short month name, four-digit year and weekday.
			day = DateTimeUtil.getServiceDateAsString(date, "yyyy-MM-dd", "dd")
			month = DateTimeUtil.getServiceDateAsString(date, "yyyy-MM-dd", "MMM")
			year = DateTimeUtil.getServiceDateAsString(date, "yyyy-MM-dd", "yyyy")
			week = DateTimeUtil.getServiceDateAsString(date, "yyyy-MM-dd", "E")
		}

		data class AppointmentDate(
				@SerializedName("date")
				var date: String?,
				@SerializedName("timezone_type")
				var timezoneType: Int?,
				@SerializedName("timezone")
				var timezone: String?)

		data class AppointmentTime(
				@SerializedName("date")
				var date: String?,
				@SerializedName("timezone_type")
				var timezoneType: Int?,
				@SerializedName("timezone")
				var timezone: String?)

	}
}
