/*
 * Gson model for a list of notifications, each a Data item that can be written to and read from an
 * Android Parcel. Gson maps only the six constructor fields from JSON. The display strings
 * createdDate, createdTime and duration stay null until calculateDuration derives them from
 * sentDate through DateTimeUtil. writeToParcel and the Parcel constructor share one fixed field
 * order, so both carry the derived strings once they have been computed.
 */
package com.fenroro.connect.model.notification

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata
import com.fenroro.connect.utils.DateTimeUtil
import java.util.Calendar
import java.util.concurrent.TimeUnit

data class NotificationResponse(
        @SerializedName("data")
        var data: List<Data>?,
        @SerializedName("metadata")
        var metadata: Metadata?) {

    data class Data(
            @SerializedName("id")
            var id: Int?,
            @SerializedName("contact_id")
            var contactId: Int?,
            @SerializedName("notification_id")
            var notificationId: Int?,
            @SerializedName("title")
            var title: String?,
            @SerializedName("message_content")
            var messageContent: String?,
            @SerializedName("sent_date")
            var sentDate: String?
    ) : Parcelable {
        /**
         * These live outside the primary constructor, so data-class equals, hashCode, toString and
         * copy ignore them, and a copy() result has all three null.
         */
        var createdDate: String? = null
        var createdTime: String? = null
        var duration: String? = null

        /**
         * Reads exactly in writeToParcel's order: three nullable Ints through readValue, then
         * title, messageContent and sentDate, then the three derived strings. Changing either side
         * alone shifts every later field.
         */
        constructor(parcel: Parcel) : this(
                parcel.readValue(Int::class.java.classLoader) as? Int,
                parcel.readValue(Int::class.java.classLoader) as? Int,
                parcel.readValue(Int::class.java.classLoader) as? Int,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()) {
            createdDate = parcel.readString()
            createdTime = parcel.readString()
            duration = parcel.readString()
        }

        /**
         * Sets createdDate and createdTime from sentDate. duration becomes a "dd MMM" date when
         * the item's day differs from today or either day string is empty; otherwise it is an
         * elapsed-time label.
         */
        fun calculateDuration() {
            try {
                this.createdDate = DateTimeUtil.getServiceDateAsString(this.sentDate, "dd MMM yyyy")
                this.createdTime = DateTimeUtil.getServiceDateAsString(this.sentDate, "hh:mm aa")
                // A null parse result makes date!! throw. The catch below swallows it, leaving
                // duration unset while createdDate and createdTime keep what was already assigned.
                var date = DateTimeUtil.getDateTime(this.sentDate, "yyyy-MM-dd HH:mm:ss")
                val itemDate: String? = DateTimeUtil.getDate("dd-MM-yyyy", date!!.time)
                val todayDate: String? = DateTimeUtil.getTodayDate("dd-MM-yyyy")
                // Days are compared as "dd-MM-yyyy" strings, so this is a calendar-day check, not
                // a 24-hour window.
                if (TextUtils.isEmpty(itemDate) || TextUtils.isEmpty(todayDate) || itemDate != todayDate) {
                    this.duration = DateTimeUtil.getServiceDateAsString(this.sentDate, "dd MMM")
                } else {
                    val timeString = DateTimeUtil.getServiceDateAsString(this.sentDate, "hh:mm aa")
                    val rightNow = Calendar.getInstance()
                    val currentDate = rightNow.time
                    // Example: sent today at 09:15 and now 11:00 gives a diff of 105 minutes.
                    // TimeUnit.convert truncates, so minutes is 105 and hours is 1, and the hours
                    // < 24 branch picks the "hh:mm aa" time string.
                    val diff = currentDate.time - date!!.time
                    val seconds = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS)
                    val minutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS)
                    val hours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS)
                    val daysSpan = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
                    if (seconds < 59)
                        this.duration = timeString
                    else if (minutes < 59) {
                        this.duration = timeString
                    } else if (hours < 24)
                        this.duration = timeString
                    else if (daysSpan <= 1)
                        this.duration = "Yesterday"
                    else this.duration = DateTimeUtil.getServiceDateAsString(this.sentDate, "dd MMM")
                }
            } catch (e: Exception) {
                Log.d("Calculate", "####Calculate Duration - ${e.message}")
                e.printStackTrace()
            }
        }

        /**
         * This field order is the wire format that the Parcel constructor reads back.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeValue(id)
            parcel.writeValue(contactId)
            parcel.writeValue(notificationId)
            parcel.writeString(title)
            parcel.writeString(messageContent)
            parcel.writeString(sentDate)
            parcel.writeString(createdDate)
            parcel.writeString(createdTime)
            parcel.writeString(duration)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Named CREATOR so the compiled class exposes the static CREATOR field that Parcelable
         * requires. newArray returns nulls, which the framework fills in.
         */
        companion object CREATOR : Parcelable.Creator<Data> {
            override fun createFromParcel(parcel: Parcel): Data {
                return Data(parcel)
            }

            override fun newArray(size: Int): Array<Data?> {
                return arrayOfNulls(size)
            }
        }

    }
}
