/*
 * Binds special offers to card views, each showing a title and a thumbnail. Card clicks go to an
 * optional listener along with the offer at the clicked position. setOffers only replaces the list
 * reference, so callers must notify the adapter themselves, as the DiffUtil dispatch in the card
 * listener does. backupOffers keeps the offers given at construction so they can be appended
 * again.
 */
package com.fenroro.connect.ui.main.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.fenroro.connect.R
import com.fenroro.connect.extension.onBindThumbnailImage
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.model.home.HomeResponse.Data.SpecialOffer

class CardStackAdapter(
    val context: Context,
    val onRecyclerViewClickListener: OnRecyclerViewClickListener<SpecialOffer>?,
    private var offers: List<SpecialOffer> = emptyList()
) :
    RecyclerView.Adapter<CardStackAdapter.OfferVH>() {
    /**
     * This copy is taken once at construction, so later setOffers calls leave it unchanged.
     */
    val backupOffers: List<SpecialOffer> =
        ArrayList(offers)

    fun setOffers(newOffers: List<SpecialOffer>) {
        offers = newOffers
    }

    fun getOffers(): List<SpecialOffer> {
        return offers
    }

    override fun getItemCount(): Int {
        return offers.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferVH {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.special_item_view, parent, false)
        return OfferVH(view, (object : OnViewClickListener {
            override fun onViewClick(viewHolder: RecyclerView.ViewHolder, view: View, position: Int) {
                // offers is read at click time, so the position resolves against the current list
                // even after pagination.
                onRecyclerViewClickListener?.onItemViewClick(offers[position], viewHolder, view, position)
            }
        }))
    }

    override fun onBindViewHolder(offerVH: OfferVH, position: Int) {
        val offer: SpecialOffer = offers[position]
        offerVH.title.text = offer.title
        offerVH.image.onBindThumbnailImage(offer.image)
    }

    class OfferVH(view: View, private val onViewClickListener: OnViewClickListener) :
        RecyclerView.ViewHolder(view) {
        val title: TextView
        var image: ImageView

        init {
            title = view.findViewById<AppCompatTextView>(R.id.item_title)
            image = view.findViewById(R.id.item_image)
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // adapterPosition is NO_POSITION while the holder is being removed or is not
                    // yet laid out. Skipping that case avoids indexing offers with -1.
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        onViewClickListener.onViewClick(this@OfferVH, view, adapterPosition)
                    }
                }
            })
        }
    }
}
