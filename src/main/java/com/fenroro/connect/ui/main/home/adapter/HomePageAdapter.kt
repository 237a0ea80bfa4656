/*
 * Adapter for the home screen, which shows three kinds of section: special offers as a card stack,
 * and service categories and specialities as nested vertical lists. A section's sectionId doubles
 * as its view type. That id picks the layout and holder in onCreateViewHolder and the cast in
 * onBindViewHolder. The adapter remembers the offer holder while it is attached to the window, so
 * startSwipe and stopSwipe can reach it, and auto-swiping starts and stops with attachment. An
 * offer click either opens the offer's URL or starts the detail screen.
 */
package com.fenroro.connect.ui.main.home.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenroro.connect.R
import com.fenroro.connect.extension.inflateView
import com.fenroro.connect.extension.openChromeBrowser
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewAdapter
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.model.home.HomeResponse.Data.SpecialOffer
import com.fenroro.connect.model.service.ServiceCategory
import com.fenroro.connect.model.speciality.SpecialityResponse
import com.fenroro.connect.ui.main.OfferDetailActivity
import com.fenroro.connect.ui.main.home.HomeSection
import com.fenroro.connect.ui.main.home.OfferSectionVH
import com.fenroro.connect.ui.speciality.SpecialityAdapter
import com.yuyakaido.android.cardstackview.CardStackView

internal class HomePageAdapter(context: Context) : BaseRecyclerViewAdapter<HomeSection<out Any>, RecyclerView.ViewHolder>(context, null) {
    private var offerSectionVH: OfferSectionVH? = null
    var serviceCategoryClickListener: OnRecyclerViewClickListener<ServiceCategory>? = null
    var specialityClickListener: OnRecyclerViewClickListener<SpecialityResponse.Data>? = null

    override fun getItemViewType(position: Int): Int {
        // The id must be one of the three R.id values handled below, otherwise onCreateViewHolder
        // throws.
        return list[position].sectionId
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.id.special_offers -> {
                val view = parent.inflateView(inflater, R.layout.layout_home_special_item)
                // Sizes the card stack from the screen width before the holder is built.
                view.findViewById<CardStackView>(R.id.card_stack_view).run { this.updateHeight() }
                // offerClickListener is declared further down but is initialised during
                // construction, so it is set by the time any holder is created.
                OfferSectionVH(view, offerClickListener)
            }
            R.id.service_categories -> {
                val view = parent.inflateView(inflater, R.layout.layout_service_category_view)
                CategoryVH(view, serviceCategoryClickListener)
            }
            R.id.speciality_section -> {
                val view = parent.inflateView(inflater, R.layout.speciality_section_item_view)
                SpecialityVH(view, specialityClickListener)
            }
            else -> throw IllegalArgumentException("View type not found")
        }
    }

    /**
     * The unchecked casts hold only if each section's list matches its sectionId. A holder of any
     * other type is left unbound.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is CategoryVH) {
            viewHolder.onBindViewHolder(getItem(position) as HomeSection<ServiceCategory>)
        } else if (viewHolder is OfferSectionVH) {
            viewHolder.onBindViewHolder(getItem(position) as HomeSection<SpecialOffer>)
        } else if (viewHolder is SpecialityVH) {
            viewHolder.onBindViewHolder(getItem(position) as HomeSection<SpecialityResponse.Data>)
        }
    }

    class CategoryVH(view: View, private val recyclerViewClickListener: OnRecyclerViewClickListener<ServiceCategory>?) : RecyclerView.ViewHolder(view) {
        private var recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        private var textSectionTitle: TextView = view.findViewById(R.id.text_section_title)

        fun onBindViewHolder(section: HomeSection<ServiceCategory>) {
            textSectionTitle.run {
                text = textSectionTitle.context.getString(R.string.title_services)
            }
            recyclerView.run {
                // Each bind creates a fresh layout manager and adapter, so rebinding replaces the
                // nested list rather than updating it.
                layoutManager = LinearLayoutManager(itemView.context)
                setHasFixedSize(true)
                adapter = ServiceCategoryAdapter(context, recyclerViewClickListener).apply {
                    addItems(section.list)
                }
            }

        }
    }

    class SpecialityVH(view: View, private val recyclerViewClickListener: OnRecyclerViewClickListener<SpecialityResponse.Data>?) : RecyclerView.ViewHolder(view) {
        private var recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        private var textSectionTitle: TextView = view.findViewById(R.id.text_section_title)

        fun onBindViewHolder(section: HomeSection<SpecialityResponse.Data>) {
            textSectionTitle.run {
                text = textSectionTitle.context.getString(R.string.title_specialities)
            }
            recyclerView.run {
                layoutManager = LinearLayoutManager(itemView.context)
                setHasFixedSize(true)
                // Unlike the category list, this list is handed over with submitList instead of
                // addItems.
                adapter = SpecialityAdapter(recyclerViewClickListener).apply {
                    this.submitList(section.list)
                }
            }

        }
    }

    /**
     * Does nothing when no offer section is currently attached.
     */
    fun startSwipe() {
        offerSectionVH?.startSwipe()
    }

    fun stopSwipe() {
        offerSectionVH?.stopSwipe()
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is OfferSectionVH) {
            // Only the most recently attached offer holder is tracked.
            offerSectionVH = holder
            offerSectionVH?.startSwipe()
        }
        Log.d("HomeAdapter", "####onViewAttachedToWindow -> $holder")
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        Log.d("HomeAdapter", "####onViewDetachedFromWindow -> $holder")
        if (holder is OfferSectionVH) {
            // Clearing the reference keeps startSwipe from restarting a holder that is off screen.
            offerSectionVH = null
            holder.stopSwipe()
        }
    }

    private val offerClickListener = object : OnRecyclerViewClickListener<SpecialOffer> {
        override fun onItemViewClick(obj: SpecialOffer, holder: RecyclerView.ViewHolder, view: View, position: Int) {
            // redirectToUrl is nullable, so null counts as false and leads to the detail screen.
            // Both branches require context to be an Activity.
            if (obj.redirectToUrl == true) {
                (context as Activity).openChromeBrowser(obj.url)
            } else {
                Intent(context, OfferDetailActivity::class.java).run {
                    putExtra(OfferDetailActivity.SPECIAL_OFFERS, obj)
                    (context as Activity).startActivity(this)
                }
            }
        }
    }
}
