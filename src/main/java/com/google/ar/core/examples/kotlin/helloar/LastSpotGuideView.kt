/*
 * Draws a single yellow arrow, with a distance label under it, that guides the user toward a saved
 * spot. Another component assigns `target`, and each `onDraw` reads it once. If the target is
 * visible, the arrow points straight down and sits just above the target's screen position.
 * Otherwise it lies on an inset rectangle around the screen centre and points along the offset
 * direction. The Paint object is shared by the arrow and the label, so any state the label sets
 * has to be cleared again before the next frame.
 */
package com.google.ar.core.examples.kotlin.helloar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** AR-style edge arrow that points toward the most recently saved blood spot. */
class LastSpotGuideView(context: Context) : View(context) {
  /**
   * `distance` is measured in metres, because the label multiplies it by the feet-per-metre
   * factor; it also sets the arrow size. `behind` affects only the label text.
   */
  data class Target(
    /** Horizontal offset from camera center: negative = left, positive = right, -1..1. */
    val dx: Float,
    /** Vertical offset from camera center: negative = up, positive = down, -1..1. */
    val dy: Float,
    val distance: Float,
    val visible: Boolean,
    val behind: Boolean,
  )

  /**
   * A null value means nothing is drawn.
   */
  @Volatile var target: Target? = null

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // The volatile field is read once into a local, so a replacement made during drawing cannot
    // mix two targets in one frame.
    val target = target ?: return
    val density = resources.displayMetrics.density
    // In local coordinates the arrow's tip points up. Rotating by angle+90° turns it toward (cos
    // a, sin a) in screen space, whose y axis points down. A visible target uses π/2, a 180° turn,
    // so the arrow points down onto the target.
    val angle =
      if (target.visible) Math.PI.toFloat() / 2f
      else atan2(target.dy, target.dx)
    // The arrow grows linearly from 28 dp at 1 m to 72 dp at 26 m, and is clamped outside that
    // range; at 13.5 m it is 50 dp.
    val arrowSize = 28f + 44f * ((target.distance - 1f) / 25f).coerceIn(0f, 1f)
    val arrowLength = arrowSize * density
    val cosA = cos(angle.toDouble()).toFloat()
    val sinA = sin(angle.toDouble()).toFloat()
    val maxX = max(1f, width / 2f - 70 * density)
    val maxY = max(1f, height / 2f - 175 * density)
    // This is the distance along the ray to an inset rectangle with half-extents maxX and maxY.
    // For angle 0, sinA is 0, the y term becomes enormous, and dist equals maxX. The 0.001 floor
    // prevents division by zero.
    val dist = minOf(maxX / max(0.001f, abs(cosA)), maxY / max(0.001f, abs(sinA)))
    val positionX: Float
    val positionY: Float
    if (target.visible) {
      val screenX = width / 2f + target.dx * (width / 2f)
      val screenY = height / 2f + target.dy * (height / 2f)
      // The upper bound is passed through max so that coerceIn never receives an empty range on
      // views narrower than 140 dp.
      positionX = screenX.coerceIn(70 * density, max(70 * density, width - 70 * density))
      // The arrow is lifted by half its length plus 25 dp, so its downward tip stops just above
      // the target. It is kept between 140 dp from the top and 180 dp from the bottom.
      positionY =
        (screenY - arrowLength / 2f - 25 * density)
          .coerceIn(140 * density, max(140 * density, height - 180 * density))
    } else {
      positionX = width / 2f + cosA * dist
      positionY = height / 2f + sinA * dist
    }

    // The save/restore pair keeps the translation and rotation off the label, which is drawn
    // unrotated at the arrow's position.
    canvas.save()
    canvas.translate(positionX, positionY)
    canvas.rotate(Math.toDegrees(angle.toDouble()).toFloat() + 90f)
    val path = Path().apply {
      moveTo(0f, -arrowLength / 2f)
      lineTo(arrowLength * 0.4f, arrowLength * 0.15f)
      lineTo(arrowLength * 0.14f, arrowLength * 0.08f)
      lineTo(arrowLength * 0.14f, arrowLength / 2f)
      lineTo(-arrowLength * 0.14f, arrowLength / 2f)
      lineTo(-arrowLength * 0.14f, arrowLength * 0.08f)
      lineTo(-arrowLength * 0.4f, arrowLength * 0.15f)
      close()
    }
    paint.color = Color.YELLOW
    paint.style = Paint.Style.FILL
    canvas.drawPath(path, paint)
    canvas.restore()

    paint.textSize = 12 * density
    paint.textAlign = Paint.Align.CENTER
    paint.setShadowLayer(4 * density, 0f, 0f, Color.BLACK)
    // Metres are converted to feet and truncated, so 10 m shows as 32 ft.
    val label =
      (if (target.behind) "Turn around" else "Last spot") +
        " · ${(target.distance * 3.28084f).toInt()} ft"
    canvas.drawText(label, positionX, positionY + arrowLength / 2f + 18 * density, paint)
    // The shadow layer is removed so that the next frame's arrow fill does not inherit it.
    paint.clearShadowLayer()
  }
}
