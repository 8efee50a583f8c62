/*
 * Wraps one child row and turns a mostly horizontal drag into a swipe. onInterceptTouchEvent takes
 * over the gesture once horizontal movement passes the touch slop and outweighs vertical movement
 * by 1.5 times. onTouchEvent then moves and fades the row with the finger. On release past a third
 * of the width, the caller gets a reset callback and decides whether to snap the row back;
 * otherwise the row animates back by itself.
 */
package com.google.ar.core.examples.kotlin.helloar

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/** Row wrapper that reports a horizontal swipe and leaves the action to the caller. */
class SwipeRow(
  context: Context,
  child: View,
  private val onSwiped: (reset: () -> Unit) -> Unit,
) : FrameLayout(context) {
  private val slop = ViewConfiguration.get(context).scaledTouchSlop
  private var downX = 0f
  private var downY = 0f
  private var dragging = false

  init {
    addView(child, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
  }

  private fun reset() {
    animate().translationX(0f).alpha(1f).setDuration(150).start()
  }

  override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
    if (e.actionMasked == MotionEvent.ACTION_DOWN) {
      downX = e.rawX
      downY = e.rawY
      dragging = false
    }
    if (e.actionMasked == MotionEvent.ACTION_MOVE) {
      val dx = abs(e.rawX - downX)
      val dy = abs(e.rawY - downY)
      // With a slop of 24px, dx 30 and dy 15 start a drag because 30 > 22.5, while dy 25 does not
      // because 30 < 37.5.
      if (!dragging && dx > slop && dx > dy * 1.5f) {
        dragging = true
        // This stops an enclosing scroller from taking the gesture once the swipe has begun.
        parent?.requestDisallowInterceptTouchEvent(true)
      }
    }
    return dragging
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(e: MotionEvent): Boolean {
    when (e.actionMasked) {
      MotionEvent.ACTION_MOVE -> {
        translationX = e.rawX - downX
        // Opacity falls in a straight line with distance and never drops below 0.3. Width 900 and
        // translation 450 give 0.5; coerceAtLeast(1) avoids dividing by zero before layout.
        alpha = (1f - abs(translationX) / width.coerceAtLeast(1)).coerceIn(0.3f, 1f)
      }
      MotionEvent.ACTION_UP -> {
        // Only a drag flagged during interception can fire onSwiped; at width 900 the row must be
        // over 300px out.
        if (dragging && abs(translationX) > width / 3f) {
          onSwiped(::reset)
        } else {
          reset()
        }
        dragging = false
      }
      MotionEvent.ACTION_CANCEL -> {
        reset()
        dragging = false
      }
    }
    return true
  }
}
