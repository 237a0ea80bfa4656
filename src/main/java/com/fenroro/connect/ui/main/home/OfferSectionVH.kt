/*
 * Binds the special offers section of the home list into a swipeable card stack. Each bind builds
 * a fresh CardStackAdapter, StackCardListener and CardStackLayoutManager from the section's list
 * and attaches them to the CardStackView. startSwipe and stopSwipe only flip isRunning, which the
 * listener reads through a lambda.
 */
package com.fenroro.connect.ui.main.home

import android.util.Log
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenroro.connect.R
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.model.home.HomeResponse
import com.fenroro.connect.ui.main.home.adapter.CardStackAdapter
import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.Direction
import com.yuyakaido.android.cardstackview.Duration
import com.yuyakaido.android.cardstackview.StackFrom
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting
import com.yuyakaido.android.cardstackview.SwipeableMethod

class OfferSectionVH(view: View, private val viewClickListener: OnRecyclerViewClickListener<HomeResponse.Data.SpecialOffer>?) : RecyclerView.ViewHolder(view) {

    private var textTitle: TextView = view.findViewById(R.id.text_section_title)
    private var rvOffer: CardStackView = view.findViewById(R.id.card_stack_view)

    fun onBindViewHolder(section: HomeSection<HomeResponse.Data.SpecialOffer>) {

        textTitle.text = textTitle.context.getString(R.string.what_s_new)

        val totalSpecialOffer = section.list.size

        val cardStackAdapter = CardStackAdapter(rvOffer.context, viewClickListener, section.list)

        // The lambda reads isRunning each time it is called, so later startSwipe and stopSwipe
        // calls reach the listener built here.
        val cardStackListener = StackCardListener(rvOffer, cardStackAdapter, totalSpecialOffer) {
            return@StackCardListener isRunning
        }

        val cardStackLayoutManager = CardStackLayoutManager(textTitle.context, cardStackListener)

        cardStackLayoutManager.apply {
            // The stack grows from the bottom with two cards visible, and cards swipe only
            // horizontally, with no rotation.
            setStackFrom(StackFrom.Bottom)
            setVisibleCount(2)
            setTranslationInterval(8.0f)
            setScaleInterval(0.95f)
            setSwipeThreshold(0.2f)
            setMaxDegree(0.0f)
            setDirections(Direction.HORIZONTAL)
            setCanScrollHorizontal(true)
            setCanScrollVertical(false)
            // A single offer can only be swiped by the code. Any other count, zero included, also
            // allows manual swipes.
            if (totalSpecialOffer != 1)
                setSwipeableMethod(SwipeableMethod.AutomaticAndManual)
            else
                setSwipeableMethod(SwipeableMethod.Automatic)

            setOverlayInterpolator(LinearInterpolator())

            // Programmatic swipes move the card out to the left, slowly and accelerating.
            setSwipeAnimationSetting(
                SwipeAnimationSetting.Builder()
                    .setDirection(Direction.Left)
                    .setDuration(Duration.Slow.duration)
                    .setInterpolator(AccelerateInterpolator())
                    .build()
            )

        }
        // Set afterwards because the layout manager needs the listener in its constructor.
        cardStackListener.manager = cardStackLayoutManager

        with(rvOffer) {

            layoutManager = cardStackLayoutManager
            adapter = cardStackAdapter
            // Null turns off RecyclerView's default item change animations for the stack.
            itemAnimator = null
        }
    }


    var isRunning: Boolean = false

    fun startSwipe() {
        Log.d("TAG", "####startSwipe")

        isRunning = true
    }

    fun stopSwipe() {
        Log.d("TAG", "####stopSwipe")

        isRunning = false
    }
}
