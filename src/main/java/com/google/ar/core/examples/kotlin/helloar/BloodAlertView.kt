package com.google.ar.core.examples.kotlin.helloar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** Overlay that flags blood-coloured pixels in view: a red frame with its label at the top. */
class BloodAlertView(context: Context) : View(context) {
  /** While muted nothing shows, whatever show() is given. */
  var muted = false
    set(value) {
      field = value
      update()
    }

  private var label: String? = null
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  init {
    visibility = GONE
  }

  /** Shows the alert with [label], or hides it for null. */
  fun show(label: String?) {
    this.label = label
    update()
  }

  private fun update() {
    val shown = label != null && !muted
    visibility = if (shown) VISIBLE else GONE
    // The label is also read out by accessibility services.
    contentDescription = if (shown) label else null
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val label = label ?: return
    val density = resources.displayMetrics.density
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 8f * density
    paint.color = Color.RED
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    paint.style = Paint.Style.FILL
    paint.textSize = 20f * density
    paint.textAlign = Paint.Align.CENTER
    paint.isFakeBoldText = true
    val halfWidth = paint.measureText(label) / 2 + 16f * density
    val top = 96f * density
    canvas.drawRoundRect(width / 2f - halfWidth, top, width / 2f + halfWidth, top + 40f * density,
      20f * density, 20f * density, paint)
    paint.color = Color.WHITE
    canvas.drawText(label, width / 2f, top + 27f * density, paint)
  }
}
