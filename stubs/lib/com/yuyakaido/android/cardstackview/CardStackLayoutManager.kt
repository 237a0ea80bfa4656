/*
 * Lays out a RecyclerView as a stack of at most visibleCount cards from topPosition and tracks a
 * manual drag through cardStackState. On release it either animates the top card out and advances
 * topPosition or springs the card back, telling the CardStackListener at each step. Unlike the
 * library, it does not override scrollToPosition or smoothScrollToPosition, so those calls leave
 * topPosition unchanged.
 */
package com.yuyakaido.android.cardstackview

import android.content.Context
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.min

/**
 * Stand-in for CardStackLayoutManager of CardStackView (com.yuyakaido.android:card-stack-view):
 * lays the cards from topPosition on as a stack, the top card drawn last and each card behind it
 * scaled down and shifted; a drag moves the top card and, past the swipe threshold in an allowed
 * direction, throws it out, otherwise it springs back.
 */
class CardStackLayoutManager(
    context: Context,
    private val listener: CardStackListener
) : RecyclerView.LayoutManager() {

    private val density = context.resources.displayMetrics.density
    private var stackFrom = StackFrom.None
    private var visibleCount = 3
    private var translationInterval = 8f
    private var scaleInterval = 0.95f
    private var swipeThreshold = 0.3f
    private var maxDegree = 20f
    /**
     * All four directions can be swiped by default in this stub, while the library's default
     * allows only Left and Right.
     */
    private var directions: List<Direction> = Direction.values().toList()
    private var canScrollHorizontal = true
    private var canScrollVertical = true
    private var swipeableMethod = SwipeableMethod.AutomaticAndManual
    private var overlayInterpolator: Interpolator = LinearInterpolator()
    private var swipeAnimationSetting = SwipeAnimationSetting.Builder().build()

    val cardStackState = CardStackState()

    /** Adapter position of the card on top of the stack. */
    var topPosition = 0
        private set

    private var appearedPosition = RecyclerView.NO_POSITION
    private var dragX = 0f
    private var dragY = 0f

    fun setStackFrom(stackFrom: StackFrom) { this.stackFrom = stackFrom }
    fun setVisibleCount(visibleCount: Int) { this.visibleCount = visibleCount }
    fun setTranslationInterval(translationInterval: Float) { this.translationInterval = translationInterval }
    fun setScaleInterval(scaleInterval: Float) { this.scaleInterval = scaleInterval }
    fun setSwipeThreshold(swipeThreshold: Float) { this.swipeThreshold = swipeThreshold }
    fun setMaxDegree(maxDegree: Float) { this.maxDegree = maxDegree }
    fun setDirections(directions: List<Direction>) { this.directions = directions }
    fun setCanScrollHorizontal(canScrollHorizontal: Boolean) { this.canScrollHorizontal = canScrollHorizontal }
    fun setCanScrollVertical(canScrollVertical: Boolean) { this.canScrollVertical = canScrollVertical }
    fun setSwipeableMethod(swipeableMethod: SwipeableMethod) { this.swipeableMethod = swipeableMethod }
    /** Shapes the drag ratio handed to onCardDragging. */
    fun setOverlayInterpolator(overlayInterpolator: Interpolator) { this.overlayInterpolator = overlayInterpolator }
    fun setSwipeAnimationSetting(swipeAnimationSetting: SwipeAnimationSetting) { this.swipeAnimationSetting = swipeAnimationSetting }

    override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
    )

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        topPosition = min(topPosition, state.itemCount)
        val last = min(topPosition + visibleCount, state.itemCount)
        // back to front, so the top card is added last and drawn above the others
        for (position in last - 1 downTo topPosition) {
            val view = recycler.getViewForPosition(position)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            layoutDecoratedWithMargins(view, paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
            val depth = position - topPosition
            val shift = translationInterval * density * depth
            val scale = 1f - (1f - scaleInterval) * depth
            view.scaleX = scale
            view.scaleY = scale
            view.translationX = if (depth == 0) dragX else 0f
            view.translationY = when (stackFrom) {
                StackFrom.Top -> -shift
                StackFrom.Bottom -> shift
                StackFrom.None -> 0f
            } + if (depth == 0) dragY else 0f
            view.rotation = if (depth == 0) rotationFor(dragX) else 0f
        }
        val top = findViewByPosition(topPosition)
        if (top != null && appearedPosition != topPosition) {
            appearedPosition = topPosition
            listener.onCardAppeared(top, topPosition)
        }
    }

    override fun canScrollHorizontally() =
        canScrollHorizontal && swipeableMethod.canSwipeManually && topPosition < itemCount

    override fun canScrollVertically() =
        canScrollVertical && swipeableMethod.canSwipeManually && topPosition < itemCount

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        if (!cardStackState.status.isDragging) return 0
        dragX -= dx
        onDrag()
        return dx
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        if (!cardStackState.status.isDragging) return 0
        dragY -= dy
        onDrag()
        return dy
    }

    override fun onScrollStateChanged(state: Int) {
        if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
            if (cardStackState.status == CardStackState.Status.Idle) {
                cardStackState.status = CardStackState.Status.Dragging
            }
        } else if (cardStackState.status.isDragging) {
            endDrag()
        }
    }

    /** Throws the top card out with the swipe animation setting, when swipe() is allowed. */
    fun swipe() {
        if (!swipeableMethod.canSwipeAutomatically || cardStackState.status != CardStackState.Status.Idle) return
        swipeOut(swipeAnimationSetting.direction, swipeAnimationSetting.duration.toLong(), swipeAnimationSetting.interpolator)
    }

    private fun onDrag() {
        val top = findViewByPosition(topPosition) ?: return
        top.translationX = dragX
        top.translationY = dragY
        top.rotation = rotationFor(dragX)
        listener.onCardDragging(dragDirection(), overlayInterpolator.getInterpolation(dragRatio()))
    }

    private fun endDrag() {
        val direction = dragDirection()
        if (dragRatio() >= swipeThreshold && direction in directions) {
            swipeOut(direction, Duration.Normal.duration.toLong(), DecelerateInterpolator())
        } else {
            val top = findViewByPosition(topPosition)
            cardStackState.status = CardStackState.Status.Animating
            dragX = 0f
            dragY = 0f
            val done = {
                cardStackState.status = CardStackState.Status.Idle
                requestLayout()
                listener.onCardCanceled()
            }
            if (top == null) done() else top.animate().translationX(0f).rotation(0f)
                .setDuration(Duration.Fast.duration.toLong()).withEndAction(done).start()
        }
    }

    private fun swipeOut(direction: Direction, duration: Long, interpolator: Interpolator) {
        val top = findViewByPosition(topPosition) ?: return
        cardStackState.status = CardStackState.Status.Animating
        val animator = top.animate().setDuration(duration).setInterpolator(interpolator)
        when (direction) {
            Direction.Left -> animator.translationX(-width * 1.5f)
            Direction.Right -> animator.translationX(width * 1.5f)
            Direction.Top -> animator.translationY(-height * 1.5f)
            Direction.Bottom -> animator.translationY(height * 1.5f)
        }
        animator.withEndAction {
            listener.onCardDisappeared(top, topPosition)
            listener.onCardSwiped(direction)
            topPosition++
            dragX = 0f
            dragY = 0f
            cardStackState.status = CardStackState.Status.Idle
            requestLayout()
        }.start()
    }

    private fun dragRatio(): Float {
        val ratioX = if (width > 0) abs(dragX) / width else 0f
        val ratioY = if (height > 0) abs(dragY) / height else 0f
        return min(1f, maxOf(ratioX, ratioY))
    }

    private fun dragDirection(): Direction =
        if (abs(dragX) >= abs(dragY)) {
            if (dragX < 0) Direction.Left else Direction.Right
        } else {
            if (dragY < 0) Direction.Top else Direction.Bottom
        }

    private fun rotationFor(x: Float): Float = if (width > 0) maxDegree * x / width else 0f
}

/** What the stack is doing: the app checks for a drag in progress before swiping by itself. */
class CardStackState {
    var status = Status.Idle
        internal set

    enum class Status {
        Idle, Dragging, Animating;

        val isDragging: Boolean get() = this == Dragging
    }
}
