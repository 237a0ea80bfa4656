/*
 * Auto-swipes a card stack on a timer and keeps the stack looping. start posts this Runnable with
 * a 4-second delay, and run swipes the top card unless the user is dragging. The next card's
 * onCardAppeared calls start again, so the swipes chain. A drag cancels the pending swipe, and a
 * cancelled drag restarts it. When the last card reaches the top, the adapter's backup offers are
 * appended through DiffUtil. manager must be assigned before any callback or run fires.
 */
package com.fenroro.connect.ui.main.home

import android.os.Handler
import android.view.View

import androidx.recyclerview.widget.DiffUtil
import com.fenroro.connect.model.home.HomeResponse.Data.SpecialOffer
import com.fenroro.connect.ui.main.home.adapter.CardStackAdapter
import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.Direction

class StackCardListener(
    private val stackView: CardStackView,
    private val adapter: CardStackAdapter,
    private val cardCount: Int,
    private val isRunning: () -> Boolean
) : CardStackListener, Runnable {
    private val handler: Handler = Handler()
    lateinit var manager: CardStackLayoutManager

    fun start() {
        // The hasCallbacks check keeps a second swipe from being queued, and a stack with a single
        // card is never auto-swiped.
        if (!handler.hasCallbacks(this) && cardCount > 1 && isRunning()) {
            handler.postDelayed(this, 4000)
        }
    }

    private fun cancel() {
        handler.removeCallbacks(this)
    }

    override fun run() {
        if (!manager.cardStackState.status.isDragging) {
            stackView.swipe()
        }
    }

    override fun onCardDragging(direction: Direction, ratio: Float) {
        cancel()
    }

    override fun onCardSwiped(direction: Direction) {
        val count = adapter.itemCount
        if (count != 1) {
            // Example: with 3 cards, topPosition becomes 2 after the second swipe, so 3 more cards
            // are appended before the last one is swiped.
            if (manager.topPosition == count - 1) {
                paginate()
            }
        } else {
            paginate()
        }
    }

    override fun onCardRewound() {}

    override fun onCardCanceled() {
        start()
    }

    override fun onCardAppeared(view: View, position: Int) {
        start()
    }

    override fun onCardDisappeared(view: View?, position: Int) {}

    // Appends the original offers again so the stack keeps cycling
    private fun paginate() {
        val oldList: List<SpecialOffer> = adapter.getOffers()
        val newList = oldList + adapter.backupOffers
        val diffCallback: SpotDiffCallback = SpotDiffCallback(oldList, newList)
        val diffResult: DiffUtil.DiffResult = DiffUtil.calculateDiff(diffCallback)
        // The new list is installed before dispatching, so the item counts match the changes being
        // notified.
        adapter.setOffers(newList)
        diffResult.dispatchUpdatesTo(adapter)
    }
}
