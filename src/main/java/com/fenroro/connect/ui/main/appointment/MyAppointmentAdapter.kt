/*
 * Shows a list of AppointmentDetail records in a RecyclerView. The adapter inflates one row
 * layout, builds an AppointmentVHV2 for it and hands each bind call to that holder's
 * onBindViewHolder. Row taps go from the holder through an OnViewClickListener that looks up the
 * item by position and passes it to the optional outer listener. Each holder class looks up its
 * views once when it is built, sets its click handling in init and fills the views again every
 * time a row is bound.
 */
package com.fenroro.connect.ui.main.appointment

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.R
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewAdapter
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewHolder
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.model.message.AppointmentDetail
import java.util.Locale

/**
 * Both constructor arguments go to BaseRecyclerViewAdapter. The listener may be null, in which
 * case row taps reach no one.
 */
class MyAppointmentAdapter(
    context: Context,
    onRecyclerViewClickListener: OnRecyclerViewClickListener<AppointmentDetail>?
) : BaseRecyclerViewAdapter<AppointmentDetail, BaseRecyclerViewHolder<AppointmentDetail>>(
    context,
    onRecyclerViewClickListener
) {
    /**
     * A new click bridge is made for each holder. It reads getItem(position) at tap time, so the
     * item it passes on matches the data at that position when the row is tapped.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<AppointmentDetail> {
        val view = inflater.inflate(R.layout.my_appointment_item_view_2, parent, false)
        val listener = object : OnViewClickListener {
            override fun onViewClick(
                viewHolder: RecyclerView.ViewHolder,
                view: View,
                position: Int
            ) {
                // This is the nullable constructor parameter captured by the closure. The safe
                // call turns a tap into nothing when no outer listener was given.
                onRecyclerViewClickListener?.onItemViewClick(
                    getItem(position),
                    viewHolder,
                    view,
                    position
                )
            }
        }
        // The base class's primaryColor is passed on so that AppointmentVHV2 can tint its border
        // with it.
        return AppointmentVHV2(view, listener, primaryColor)
    }

    /**
     * The holder does all the binding; the adapter only supplies the item for this position.
     */
    override fun onBindViewHolder(viewHolder: BaseRecyclerViewHolder<AppointmentDetail>, position: Int) {
        viewHolder.onBindViewHolder(getItem(position), position)
    }

    /**
     * Tints the day, month and year fields with primaryColor once, at construction, so binding
     * does not repeat it.
     */
    class AppointmentVH(
        view: View,
        onViewClickListener: OnViewClickListener,
        primaryColor: Int
    ) : BaseRecyclerViewHolder<AppointmentDetail>(view, onViewClickListener) {
        private val textDoctor = view.findViewById<TextView>(R.id.text_doctor)
        private val textServiceType = view.findViewById<TextView>(R.id.text_service_type)
        private val textCreatedOn = view.findViewById<TextView>(R.id.text_created_on)
        private val textTime = view.findViewById<TextView>(R.id.text_time)
        private val textStatus = view.findViewById<TextView>(R.id.text_status)
        private val textDay = view.findViewById<TextView>(R.id.text_day)
            .apply { setTextColor(primaryColor) }
        private val textMonth = view.findViewById<TextView>(R.id.text_month)
            .apply { setTextColor(primaryColor) }
        private val textYear = view.findViewById<TextView>(R.id.text_year)
            .apply { setTextColor(primaryColor) }

        init {
            val layout = view.findViewById<ConstraintLayout>(R.id.appt_container)
            // Taps on the container go to the base holder's onClickPerform along with the tapped
            // view.
            layout.setOnClickListener { onClickPerform(it) }
        }

        override fun onBindViewHolder(item: AppointmentDetail, position: Int) {
            // The row is hidden when the name is null or empty. The "N/A" fallback on the next
            // line is therefore only set on a view that is not shown.
            textDoctor.visibility = if(item.doctor?.fullName.isNullOrEmpty()) View.GONE else View.VISIBLE
            textDoctor.text = item.doctor?.fullName ?: "N/A"
            textServiceType.text = item.speciality?.name
            // A null time becomes an empty string before it is put into the time_concat resource
            // format.
            textTime.text = itemView.context.getString(R.string.time_concat, item.time ?: "")
            textCreatedOn.text = "Booked on: %s".format(item.bookedOn)
            textStatus.text = item.appointmentStatus
            textDay.text = item.day
            textMonth.text = item.month
            textYear.text = item.week
        }
    }

    class AppointmentVHV2(
        view: View,
        onViewClickListener: OnViewClickListener,
        primaryColor: Int
    ) : BaseRecyclerViewHolder<AppointmentDetail>(view, onViewClickListener) {
        /**
         * Every view reference is resolved once per holder and reused across rebinds.
         */
        private val textApptRef: TextView =
            view.findViewById<TextView>(R.id.text_appt_ref)
        private val textDoctor: TextView =
            view.findViewById<TextView>(R.id.text_doctor_name)
        private val textSpeciality: TextView =
            view.findViewById<TextView>(R.id.text_speciality)
        private val textApptRequested: TextView =
            view.findViewById<TextView>(R.id.text_appt_requested_on)
        private val textApptDt: TextView =
            view.findViewById<TextView>(R.id.text_appt_dt)
        private val textApptStatus: TextView =
            view.findViewById<TextView>(R.id.text_appt_status)
        private val imgApptStatus: ImageView =
            view.findViewById<ImageView>(R.id.img_appt_status)
        private val textApptType: TextView =
            view.findViewById<TextView>(R.id.text_appt_type)

        init {
            val layout = view.findViewById<ConstraintLayout>(R.id.appt_container)
            layout.setOnClickListener { onClickPerform(it) }

            // The option icon uses the same click path as the container. The outer listener gets
            // the tapped view, so it can tell the two taps apart.
            val imgOption = view.findViewById<View>(R.id.img_option)
            imgOption.setOnClickListener { onClickPerform(it) }

            val rootView = view.findViewById<View>(R.id.my_appt_root_view)
            val rootViewBg = rootView.background
            if (rootViewBg is GradientDrawable) {
                // Drawables loaded from the same resource can share state. Mutating first keeps
                // the stroke change on this row's background only. Backgrounds that are not a
                // GradientDrawable are left as they are.
                rootViewBg.mutate() // Make it mutable
                // The stroke width 3 is given in pixels, with primaryColor as its colour.
                rootViewBg.setStroke(3, primaryColor)
            }
        }

        override fun onBindViewHolder(item: AppointmentDetail, position: Int) {
            // Formatting with the default locale means the reference number follows that locale's
            // digit conventions.
            textApptRef.text = String.format(Locale.getDefault(), "%d", item.id)
            val doctorName = item.doctor?.fullName
            // When the doctor's name is null or empty, the any_doctor string is shown instead.
            textDoctor.text = if (doctorName.isNullOrEmpty()) itemView.context.getString(R.string.any_doctor) else doctorName
            textSpeciality.text = item.speciality?.name
            textApptRequested.text = item.createdOn
            textApptDt.text = item.appointmentDateTime
            textApptStatus.text = item.apptStatus
            textApptType.text = item.appointmentType
            val apptStatusIcon = item.apptStatusIcon
            // The value is used as a drawable resource id. Clearing the image for zero or negative
            // values matters because holders are recycled and would otherwise keep the previous
            // row's icon.
            if (apptStatusIcon > 0) {
                imgApptStatus.setImageDrawable(ContextCompat.getDrawable(itemView.context, apptStatusIcon))
            } else {
                imgApptStatus.setImageDrawable(null)
            }

        }
    }

    class AppointmentVHV3(
        view: View,
        onViewClickListener: OnViewClickListener,
        primaryColor: Int
    ) : BaseRecyclerViewHolder<AppointmentDetail>(view, onViewClickListener) {
        /**
         * This holder shows the doctor and speciality together in one styled line instead of
         * separate fields.
         */
        private val textApptWith: TextView =
            view.findViewById<TextView>(R.id.text_appointment_with)
        private val textApptDt: TextView =
            view.findViewById<TextView>(R.id.text_appt_dt)
        private val textApptStatus: TextView =
            view.findViewById<TextView>(R.id.text_appt_status)
        private val textApptNumber: TextView =
            view.findViewById<TextView>(R.id.text_appt_number)
        private val textApptRequested: TextView =
            view.findViewById<TextView>(R.id.text_appt_requested_on)

        init {
            val layout = view.findViewById<ConstraintLayout>(R.id.appt_container)
            layout.setOnClickListener { onClickPerform(it) }

            val imgOption = view.findViewById<View>(R.id.img_option)
            imgOption.setOnClickListener { onClickPerform(it) }

            // Reuse an already spannable text instead of copying it
            textApptWith.setSpannableFactory(object : Spannable.Factory() {
                // The super call builds a new Spannable copy. It is only reached for text that is
                // not already spannable.
                override fun newSpannable(source: CharSequence): Spannable {
                    return if (source is Spannable) {
                        source
                    } else {
                        super.newSpannable(source)
                    }
                }
            })
        }

        override fun onBindViewHolder(item: AppointmentDetail, position: Int) {
            // A null name becomes an empty string. A null speciality is printed by %s as the text
            // null.
            val doctorName = item.doctor?.fullName ?: ""
            val speciality = item.speciality?.name
            val bindText = String.format("%s, %s", doctorName, speciality)
            val spannableString = SpannableString(bindText)
            // Emphasize the doctor's name within the text
            val doctorSearchPattern = "(\\s?(${Regex.escape(doctorName)})\\s?)"
            // find returns the first match. Because bindText begins with the name, the match
            // starts at 0. For example, with "Ann Lee, ENT" the match covers 0..6, which gives
            // start 0 and end 7.
            val doctorSearchMatcher = Regex(doctorSearchPattern).find(bindText)
            if (doctorSearchMatcher != null) {
                val startIndex = doctorSearchMatcher.range.first
                // Regex ranges are inclusive while setSpan takes an exclusive end, so one is
                // added. With an empty name the range is 0..-1, which gives a zero-length span
                // with no visible effect.
                val endIndex = doctorSearchMatcher.range.last + 1
                spannableString.setSpan(
                    StyleSpan(Typeface.BOLD),
                    startIndex,
                    endIndex,
                    0
                )
                // This makes the name 1.2 times the view's text size over the same range as the
                // bold span.
                spannableString.setSpan(RelativeSizeSpan(1.2f), startIndex, endIndex, 0)
            }
            // With the SPANNABLE buffer type and the factory set in init, the TextView keeps this
            // spannableString itself rather than a copy.
            textApptWith.setText(spannableString, TextView.BufferType.SPANNABLE)
            textApptDt.text = item.appointmentDateTime
            textApptStatus.text = item.apptStatus
            textApptNumber.text = item.id.toString()
            textApptRequested.text = item.createdOn
        }
    }
}
