/*
 * Draws the saved GPS points of one trail as a flat map on a dark green background. The
 * constructor extracts latitude/longitude pairs from the trail's `spots` array. `onDraw` fits them
 * into the view and joins them in saved order with orange lines. A dashed cyan line continues from
 * the last point in the direction of the final segment. Each point is then marked with a red dot
 * and a 1-based number.
 */
package com.google.ar.core.examples.kotlin.helloar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt
import org.json.JSONObject

/** Handwritten outdoor map view for the saved GPS locations from one trail. */
class PathView(context: Context, trail: JSONObject) : View(context) {
  /**
   * Each pair is (latitude, longitude), in array order, and the order defines the drawn path.
   */
  private val points = mutableListOf<Pair<Double, Double>>()
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  init {
    val spots = trail.getJSONArray("spots")
    for (index in 0 until spots.length()) {
      val spot = spots.getJSONObject(index)
      // A spot is skipped when either coordinate is null or missing, so numbering counts only
      // spots that have both.
      if (!spot.isNull("latitude") && !spot.isNull("longitude")) {
        points.add(spot.getDouble("latitude") to spot.getDouble("longitude"))
      }
    }
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // The background is painted on every frame, including the empty case.
    canvas.drawColor(Color.rgb(23, 46, 34))
    if (points.isEmpty()) {
      paint.color = Color.WHITE
      paint.textSize = 38f
      canvas.drawText("No GPS locations", 35f, 80f, paint)
      return
    }
    val minLatitude = points.minOf { it.first }
    val maxLatitude = points.maxOf { it.first }
    val minLongitude = points.minOf { it.second }
    val maxLongitude = points.maxOf { it.second }
    // Both axes share the larger of the two spans, so the aspect ratio in degrees is preserved.
    // The 0.0001 floor prevents dividing by zero when there is only one point or all points are
    // identical; a single point ends up at (margin, height − margin).
    val span = maxOf(maxLatitude - minLatitude, maxLongitude - minLongitude, 0.0001)
    val margin = 50f
    val scale =
      minOf((width - 2 * margin) / span, (height - 2 * margin) / span).toFloat()
    // Longitude maps to x and latitude to y. Latitude is subtracted from the height so that north
    // is up on the screen's downward y axis.
    val projected =
      points.map { (latitude, longitude) ->
        (margin + (longitude - minLongitude).toFloat() * scale) to
          (height - margin - (latitude - minLatitude).toFloat() * scale)
      }

    paint.color = Color.rgb(255, 167, 38)
    paint.strokeWidth = 6f
    for (index in 1 until projected.size) {
      canvas.drawLine(
        projected[index - 1].first,
        projected[index - 1].second,
        projected[index].first,
        projected[index].second,
        paint,
      )
    }
    // The last segment is converted to approximate metres, east scaled by cos(latitude), to get
    // its direction.
    if (projected.size >= 2) {
      val previous = points[points.size - 2]
      val last = points.last()
      val eastMeters =
        (last.second - previous.second) * cos(Math.toRadians(last.first)) * 111_320.0
      val northMeters = (last.first - previous.first) * 111_320.0
      val distance = sqrt(eastMeters * eastMeters + northMeters * northMeters)
      // Segments under 0.3 m are too short to give a reliable direction. The cosine check prevents
      // a near-zero divisor near the poles in the next line.
      if (distance >= 0.3 && abs(cos(Math.toRadians(last.first))) > 0.01) {
        // A 12 m step along that direction is converted back to degrees, longitude dividing by
        // cos(latitude) again, and then into pixels. This matches the projection, which uses raw
        // degrees.
        val arrowX = (eastMeters / distance * 12.0 / (111_320.0 * cos(Math.toRadians(last.first)))) * scale
        // The sign is negated because north has to move up the screen.
        val arrowY = -(northMeters / distance * 12.0 / 111_320.0) * scale
        paint.color = Color.CYAN
        paint.pathEffect = DashPathEffect(floatArrayOf(12f, 10f), 0f)
        canvas.drawLine(
          projected.last().first,
          projected.last().second,
          projected.last().first + arrowX.toFloat(),
          projected.last().second + arrowY.toFloat(),
          paint,
        )
        // The dash effect is cleared before drawing the dots and labels, which reuse the same
        // Paint.
        paint.pathEffect = null
      }
    }
    // The dots are drawn after all lines, so they sit on top of them.
    projected.forEachIndexed { index, point ->
      paint.color = Color.RED
      canvas.drawCircle(point.first, point.second, 12f, paint)
      paint.color = Color.WHITE
      paint.textSize = 28f
      canvas.drawText((index + 1).toString(), point.first + 16, point.second, paint)
    }
  }
}
