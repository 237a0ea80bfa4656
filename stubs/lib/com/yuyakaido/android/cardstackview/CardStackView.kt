package com.yuyakaido.android.cardstackview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Stand-in for CardStackView (com.yuyakaido.android:card-stack-view), which no registry serves:
 * only what the app calls. A RecyclerView whose CardStackLayoutManager stacks the cards; swipe()
 * throws the top card out with the manager's swipe animation setting.
 */
class CardStackView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * Any layout manager is accepted, and swipe() then does nothing without a
     * CardStackLayoutManager; the library's CardStackView throws on any other layout manager.
     */
    fun swipe() {
        (layoutManager as? CardStackLayoutManager)?.swipe()
    }
}

/**
 * Events of the card stack. While onCardSwiped runs, the manager's topPosition still names the
 * swiped card.
 */
interface CardStackListener {
    fun onCardDragging(direction: Direction, ratio: Float)
    fun onCardSwiped(direction: Direction)
    fun onCardRewound()
    fun onCardCanceled()
    fun onCardAppeared(view: View, position: Int)
    fun onCardDisappeared(view: View?, position: Int)
}

enum class Direction {
    Left, Right, Top, Bottom;

    companion object {
        @JvmField
        val HORIZONTAL: List<Direction> = listOf(Left, Right)
    }
}

enum class Duration(val duration: Int) {
    Fast(150), Normal(250), Slow(500)
}

/** Where the cards behind the top one peek out. */
enum class StackFrom {
    None, Top, Bottom
}

/** Which swipes are allowed: by the user's drag, by swipe(), both or neither. */
enum class SwipeableMethod {
    AutomaticAndManual, Automatic, Manual, None;

    val canSwipeAutomatically: Boolean get() = this == AutomaticAndManual || this == Automatic
    val canSwipeManually: Boolean get() = this == AutomaticAndManual || this == Manual
}

class SwipeAnimationSetting private constructor(
    val direction: Direction,
    val duration: Int,
    val interpolator: android.view.animation.Interpolator
) {
    class Builder {
        private var direction = Direction.Right
        private var duration = Duration.Normal.duration
        private var interpolator: android.view.animation.Interpolator =
            android.view.animation.AccelerateInterpolator()

        fun setDirection(direction: Direction) = apply { this.direction = direction }
        fun setDuration(duration: Int) = apply { this.duration = duration }
        fun setInterpolator(interpolator: android.view.animation.Interpolator) =
            apply { this.interpolator = interpolator }

        fun build() = SwipeAnimationSetting(direction, duration, interpolator)
    }
}
