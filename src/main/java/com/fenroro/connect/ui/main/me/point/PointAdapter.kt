/*
 * Shows point transactions as two kinds of rows, earned and redeemed, and picks each row's kind
 * from the item's own viewType. Both holder types inflate the same layout and differ only in label
 * text, points colour and status word, all set once when the holder is created. A click on a row
 * goes from the holder to an anonymous OnViewClickListener, which looks up the item by its
 * position and forwards it to the optional listener given to the constructor. The inflater, the
 * list and primaryColor used here are inherited from the base adapter.
 */
package com.fenroro.connect.ui.main.me.point

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.R
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewAdapter
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewHolder
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.model.point.PointTransactionResponse
import com.fenroro.connect.utils.DimensionUtil
import com.fenroro.connect.utils.DrawableUtil

class PointAdapter(
    context: Context,
    onRecyclerViewClickListener: OnRecyclerViewClickListener<PointTransactionResponse.Data>?
) : BaseRecyclerViewAdapter<PointTransactionResponse.Data, RecyclerView.ViewHolder>(
    context,
    onRecyclerViewClickListener
) {
    companion object {
        /**
         * These values must match the viewType carried by each transaction item, because
         * onCreateViewHolder throws for any other value.
         */
        const val ASSIGNED_VIEW_TYPE = 1
        const val REDEEMED_VIEW_TYPE = 2
    }

    override fun getItemViewType(position: Int): Int {
        // The row kind is read straight from the data, so a list holding viewType 3 makes the
        // adapter throw when it creates that row's holder.
        return list[position].viewType
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseRecyclerViewHolder<PointTransactionResponse.Data> {
        return when (viewType) {
            ASSIGNED_VIEW_TYPE -> {
                val view =
                    inflater.inflate(R.layout.user_point_item_view, parent, false)
                AssignedViewHolder(
                    view,
                    object : OnViewClickListener {
                        override fun onViewClick(
                            viewHolder: RecyclerView.ViewHolder,
                            view: View,
                            position: Int
                        ) {
                            // The item is fetched by position when the click happens, not when the
                            // holder is made, so a recycled holder always reports its current
                            // item; with no listener the click is ignored.
                            if (onRecyclerViewClickListener != null) onRecyclerViewClickListener!!.onItemViewClick(
                                getItem(position),
                                viewHolder,
                                view,
                                position
                            )
                        }
                    },
                    primaryColor
                )
            }

            REDEEMED_VIEW_TYPE -> {
                val view =
                    inflater.inflate(R.layout.user_point_item_view, parent, false)
                RedeemedViewHolder(
                    view,
                    object : OnViewClickListener {
                        override fun onViewClick(
                            viewHolder: RecyclerView.ViewHolder,
                            view: View,
                            position: Int
                        ) {
                            // Same forwarding as for assigned rows, so both row kinds report
                            // clicks through the one listener.
                            if (onRecyclerViewClickListener != null) onRecyclerViewClickListener!!.onItemViewClick(
                                getItem(position),
                                viewHolder,
                                view,
                                position
                            )
                        }
                    }, primaryColor
                )
            }

            else -> throw IllegalArgumentException("view type not found")
        }
    }

    /**
     * Holders of any other class are left unbound here, and a type check picks the matching bind
     * method.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is AssignedViewHolder) {
            viewHolder.onBindViewHolder(getItem(position), position)
        } else if (viewHolder is RedeemedViewHolder) {
            viewHolder.onBindViewHolder(getItem(position), position)
        }
    }

    class AssignedViewHolder(
        view: View,
        onViewClickListener: OnViewClickListener,
        primaryColor: Int
    ) : BaseRecyclerViewHolder<PointTransactionResponse.Data>(
        view,
        onViewClickListener
    ) {
        val textLabel: TextView
        val textPoints: TextView
        val textDateTime: TextView
        val textStatus: TextView

        /**
         * Label, points colour and status background are set once per holder rather than on every
         * bind, so they stay fixed for that row kind when the holder is recycled.
         */
        init {
            textLabel = view.findViewById<AppCompatTextView>(R.id.text_label).apply {
                text = context.getString(R.string.points_earned)
            }
            textPoints = view.findViewById<TextView>(R.id.text_points).apply {
                setTextColor(ContextCompat.getColor(context, R.color.md_green_500))
            }
            textDateTime = view.findViewById(R.id.text_date_time)
            textStatus =
                view.findViewById<AppCompatTextView>(R.id.text_status).apply {
                    // The status badge background is built from 4 dp, converted to pixels for this
                    // device, and the adapter's primary colour.
                    background = DrawableUtil.getShapeDrawable(
                        DimensionUtil.dpToPx(itemView.context, 4f),
                        primaryColor
                    )
                }
        }

        override fun onBindViewHolder(item: PointTransactionResponse.Data, position: Int) {
            // A null points value is shown as "0" instead of leaving the text empty.
            textPoints.text = if (item.points != null) item.points else "0"
            textDateTime.text = item.createdAt
            // The status word is fixed per holder type, so every earned row reads "Earned"
            // whatever the item holds.
            textStatus.text = String.format("%s", "Earned")
        }
    }

    class RedeemedViewHolder(
        view: View,
        onViewClickListener: OnViewClickListener,
        primaryColor: Int
    ) : BaseRecyclerViewHolder<PointTransactionResponse.Data>(
        view,
        onViewClickListener
    ) {
        val textLabel: TextView
        val textPoints: TextView
        val textDateTime: TextView
        val textStatus: TextView

        init {
            textLabel = view.findViewById<AppCompatTextView>(R.id.text_label).apply {
                text = context.getString(R.string.points_redeemed)
            }
            textPoints = view.findViewById<TextView>(R.id.text_points).apply {
                // Redeemed rows use the expired colour for points, which sets them apart from the
                // green earned rows.
                setTextColor(ContextCompat.getColor(context, R.color.expired_color))
            }
            textDateTime = view.findViewById(R.id.text_date_time)
            textStatus = view.findViewById<AppCompatTextView>(R.id.text_status).apply {
                background = DrawableUtil.getShapeDrawable(
                    DimensionUtil.dpToPx(itemView.context, 4f),
                    primaryColor
                )
            }
        }

        override fun onBindViewHolder(item: PointTransactionResponse.Data, position: Int) {
            textPoints.text = item.points
            textDateTime.text = item.createdAt
            // The status word is fixed to "Redeemed" for every row of this kind.
            textStatus.text = String.format("%s", "Redeemed")
        }
    }
}
