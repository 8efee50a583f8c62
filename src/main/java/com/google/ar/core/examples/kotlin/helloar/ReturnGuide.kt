/*
 * Turns the current GPS fix and an optional compass heading into guidance toward a target spot.
 * The guidance includes the distance, a screen angle, an arrow band size, a flag for being near,
 * and a text label. `make` uses a flat-earth approximation of about 111,320 m per degree, with
 * longitude scaled by cos(latitude). `heading` derives a compass heading from a rotation matrix,
 * which can then be passed to `make`.
 */
package com.google.ar.core.examples.kotlin.helloar

import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** GPS guide from the current position to the last blood spot, in the phone's frame:
 *  angle 0 is up (ahead), pi/2 is right. */
data class ReturnGuide(
    val distance: Double,
    val angle: Double?,
    val size: Double,
    val near: Boolean,
    val label: String,
) {
    companion object {
        /**
         * The eight labels start at north and step clockwise in 45° sectors.
         */
        private val compassLabels =
            listOf("north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest")

        /** heading is in degrees; the guide's angle is null when heading is null. */
        fun make(
            latitude: Double,
            longitude: Double,
            accuracy: Double,
            heading: Double?,
            targetLatitude: Double,
            targetLongitude: Double,
        ): ReturnGuide {
            val northMeters = (targetLatitude - latitude) * 111_320.0
            val eastMeters =
                (targetLongitude - longitude) * 111_320.0 * cos(Math.toRadians(latitude))
            val distance = hypot(northMeters, eastMeters)
            // The bearing is measured clockwise from north, because east is the first argument to
            // atan2, and is wrapped into 0..360.
            var bearing = Math.toDegrees(atan2(eastMeters, northMeters))
            if (bearing < 0) bearing += 360.0
            // Arrival radius: accuracy clamped to 6..20 m.
            val radius = max(6.0, min(accuracy, 20.0))
            val arrived = distance <= radius
            // The band size is 64 when arrived. Otherwise it grows from 64 at 10 m to 160 at 100
            // m; at 55 m it is 112.
            val bandSize =
                if (arrived) 64.0 else 64.0 + 96.0 * ((distance - 10.0) / 90.0).coerceIn(0.0, 1.0)
            // Distances below 1000 ft are shown in rounded feet, and longer ones in miles with one
            // decimal.
            val distanceText =
                if (distance * 3.28084 < 1000.0) "${(distance * 3.28084).roundToInt()} ft"
                else String.format(Locale.US, "%.1f mi", distance * 3.28084 / 5280.0)
            val instruction =
                if (arrived) {
                    "Last spot is within about ${(radius * 3.28084).roundToInt()} ft"
                } else {
                    "Last spot · $distanceText ${compassLabels[(((bearing + 22.5) / 45.0).toInt()) % 8]}"
                }
            // The result is not wrapped. A bearing of 10 with a heading of 350 gives −340° in
            // radians, which points the same way as +20°.
            val azimuth =
                if (arrived || heading == null) null
                else Math.toRadians(bearing - heading)
            return ReturnGuide(distance, azimuth, bandSize, arrived, instruction)
        }

        /** Heading in degrees, 0 until 360, from a rotation matrix. */
        fun heading(rotation: FloatArray): Double {
            // Elements 1, 2, 4 and 5 of the array are combined into east and north components, so
            // the array needs at least six entries.
            val forwardEast = rotation[1] - rotation[2]
            val forwardNorth = rotation[4] - rotation[5]
            val degrees = Math.toDegrees(atan2(forwardEast.toDouble(), forwardNorth.toDouble()))
            return if (degrees < 0) degrees + 360.0 else degrees
        }
    }
}
