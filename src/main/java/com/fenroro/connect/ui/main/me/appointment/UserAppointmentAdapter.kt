/*
 * Shows a list of appointment records in a RecyclerView. onCreateViewHolder inflates one row and
 * wraps the optional item listener, so that a click at a position is passed on together with the
 * item at that position. onBindViewHolder hands the item at each position to the AppointmentVH
 * holder, which fills its text views from that item. The holder tints the day, month and year
 * views with primaryColor once, when it is created. It sends whole-row clicks through the base
 * holder's onClickPerform.
 */
package com.fenroro.connect.ui.main.me.appointment

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenroro.connect.R
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewAdapter
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewHolder
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.model.message.DMCAppointmentResponse

class UserAppointmentAdapter(
    context: Context,
    onRecyclerViewClickListener: OnRecyclerViewClickListener<DMCAppointmentResponse.Data>?
) :
    BaseRecyclerViewAdapter<DMCAppointmentResponse.Data, BaseRecyclerViewHolder<DMCAppointmentResponse.Data>>(
        context, onRecyclerViewClickListener
    ) {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseRecyclerViewHolder<DMCAppointmentResponse.Data> {
        val view = inflater.inflate(R.layout.user_appointment_item_view, parent, false)
        // Each holder gets its own listener. The item is looked up with getItem(position) only
        // when the click happens, so it matches the current data. If no listener was given, the
        // safe call makes a click do nothing.
        val listener: OnViewClickListener = object : OnViewClickListener {
            override fun onViewClick(viewHolder: RecyclerView.ViewHolder, view: View, position: Int) {
                onRecyclerViewClickListener?.onItemViewClick(
                    getItem(position),
                    viewHolder, view, position
                )
            }
        }

        return AppointmentVH(view, listener, primaryColor)
    }

    override fun onBindViewHolder(
        viewHolder: BaseRecyclerViewHolder<DMCAppointmentResponse.Data>,
        position: Int
    ) {
        viewHolder.onBindViewHolder(getItem(position), position)
    }

    /**
     * The colour is applied in init and never again, because it is the same for every item and
     * recycled holders keep it.
     */
    class AppointmentVH(
        view: View, onViewClickListener: OnViewClickListener,
        primaryColor: Int
    ) : BaseRecyclerViewHolder<DMCAppointmentResponse.Data>(view, onViewClickListener) {
        private var textDoctor: TextView
        private var textServiceType: TextView
        private var textTime: TextView
        private var textStatus: TextView
        private var textDay: TextView
        private var textMonth: TextView
        private var textYear: TextView

        init {
            textDoctor = view.findViewById(R.id.text_doctor)
            textServiceType = view.findViewById(R.id.text_service_type)
            textTime = view.findViewById(R.id.text_time)
            textStatus = view.findViewById(R.id.text_status)
            textDay = view.findViewById<TextView>(R.id.text_day).apply {
                setTextColor(primaryColor)
            }
            textMonth = view.findViewById<TextView>(R.id.text_month).apply {
                setTextColor(primaryColor)
            }
            textYear = view.findViewById<TextView>(R.id.text_year).apply {
                setTextColor(primaryColor)
            }

            // The function reference sends clicks on the whole row to the base holder's
            // onClickPerform, which is given the listener passed to this holder.
            view.setOnClickListener(::onClickPerform)
        }

        /**
         * Every field is set again on each bind, so a recycled holder keeps no text from the item
         * it showed before.
         */
        override fun onBindViewHolder(item: DMCAppointmentResponse.Data, position: Int) {
            textDoctor.text = item.doctor
            textServiceType.text = item.serviceType
            textTime.text =
                itemView.context.getString(R.string.time_concat, item.time.orEmpty())
            textStatus.text =
                itemView.context.getString(R.string.status_concat, item.appointmentStatus.orEmpty())
            textDay.text = item.day
            textMonth.text = item.month
            textYear.text = item.week
        }
    }
}
