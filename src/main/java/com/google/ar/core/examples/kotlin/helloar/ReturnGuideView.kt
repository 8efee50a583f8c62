/*
 * Draws a guide marker and a caption for the current ReturnGuide: a rotated arrow when the guide
 * has an angle, otherwise a ring with a centre dot, and in both cases a rounded dark pill with
 * yellow text below it. Setting guide stores the value, copies its label into the accessibility
 * description and requests a redraw. onDraw then reads that stored guide. All sizes are in dp and
 * scaled by screen density.
 */
package com.google.ar.core.examples.kotlin.helloar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** Draws a return arrow, or a target ring when there is no angle, with a label below it. */
class ReturnGuideView(context: Context) : View(context) {

  /**
   * With null, onDraw returns early, so nothing is drawn and contentDescription is cleared.
   */
  var guide: ReturnGuide? = null
    set(value) {
      field = value
      contentDescription = value?.label
      invalidate()
    }

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val guide = guide ?: return
    val density = resources.displayMetrics.density
    // For example, size 120 at density 2 gives a 240-pixel marker.
    val size = guide.size.toFloat() * density
    val cx = width / 2f
    val cy = height / 2f

    paint.style = Paint.Style.FILL
    paint.color = Color.YELLOW
    paint.setShadowLayer(4f * density, 0f, 0f, Color.BLACK)

    val angle = guide.angle
    if (angle != null) {
      canvas.save()
      canvas.translate(cx, cy)
      // The angle is in radians and rotates about the view centre; at zero the arrow points up
      // because its tip sits at y = -size/2.
      canvas.rotate(Math.toDegrees(angle).toFloat())
      val path = Path().apply {
        moveTo(0f, -size / 2f)
        lineTo(size * 0.4f, size * 0.15f)
        lineTo(size * 0.14f, size * 0.08f)
        lineTo(size * 0.14f, size / 2f)
        lineTo(-size * 0.14f, size / 2f)
        lineTo(-size * 0.14f, size * 0.08f)
        lineTo(-size * 0.4f, size * 0.15f)
        close()
      }
      canvas.drawPath(path, paint)
      canvas.restore()
    } else {
      paint.style = Paint.Style.STROKE
      paint.strokeWidth = 5f * density
      // The radius is inset by 3dp so the 5dp stroke, which straddles the circle, stays inside the
      // size box.
      canvas.drawCircle(cx, cy, size / 2 - 3f * density, paint)
      paint.style = Paint.Style.FILL
      canvas.drawCircle(cx, cy, 6f * density, paint)
    }

    // The paint is shared between steps, so the shadow is cleared and style and colour are set
    // again before the caption is drawn.
    paint.clearShadowLayer()
    paint.textSize = 17f * density
    paint.textAlign = Paint.Align.CENTER
    paint.isFakeBoldText = true
    // The caption baseline sits 30dp below the marker's bottom edge; the pill spans 22dp above to
    // 9dp below it and 12dp past each side of the text.
    val labelY = cy + size / 2 + 30f * density
    val halfWidth = paint.measureText(guide.label) / 2 + 12f * density
    paint.color = Color.argb(180, 0, 0, 0)
    canvas.drawRoundRect(
      cx - halfWidth,
      labelY - 22f * density,
      cx + halfWidth,
      labelY + 9f * density,
      16f * density,
      16f * density,
      paint,
    )
    paint.color = Color.YELLOW
    canvas.drawText(guide.label, cx, labelY, paint)
  }
}
