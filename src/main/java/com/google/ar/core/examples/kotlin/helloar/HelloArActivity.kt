/*
 * Hosts an AR screen for marking spots on a trail, and shows a guide back toward the trail's last
 * located spot until something is marked in this session. onCreate needs a trail id and finishes
 * without one. It then registers the ARCore session helper, renderer and view as lifecycle
 * observers. onResume starts billing, GPS and compass input and loads the return target, and
 * onPause stops the sensor and GPS listeners. Both the compass and GPS callbacks feed
 * updateReturnGuide, which combines a recent fix, the heading and the target into the view's
 * guide. recordSpot and saveTrail write through the repository, and marking is gated by a
 * per-trail billing allowance.
 */
package com.google.ar.core.examples.kotlin.helloar

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.ar.core.Config
import com.google.ar.core.Session
import com.google.ar.core.examples.java.common.helpers.CameraPermissionHelper
import com.google.ar.core.examples.java.common.helpers.DepthSettings
import com.google.ar.core.examples.java.common.helpers.FullScreenHelper
import com.google.ar.core.examples.java.common.helpers.InstantPlacementSettings
import com.google.ar.core.examples.java.common.samplerender.SampleRender
import com.google.ar.core.examples.kotlin.common.helpers.ARCoreSessionLifecycleHelper
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableSdkTooOldException
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException

class HelloArActivity : AppCompatActivity() {
  companion object {
    private const val TAG = "HelloArActivity"
  }

  lateinit var arCoreSessionHelper: ARCoreSessionLifecycleHelper
  lateinit var view: HelloArView
  lateinit var renderer: HelloArRenderer

  val instantPlacementSettings = InstantPlacementSettings()
  val depthSettings = DepthSettings()

  // BloodMark
  lateinit var trailID: String
  lateinit var repo: TrailRepository
  @Volatile var findingBlood = false
  @Volatile var filterMode = 0
  @Volatile var filterSensitivity = 0.5f
  // Compass heading from the rotation vector, corrected by the magnetic declination at the
  // last known fix (true north). Without a fix it stays uncorrected.
  private var heading: Double? = null
  /**
   * Wall-clock time in milliseconds of the last compass-driven guide refresh, used to throttle
   * refreshes.
   */
  private var lastCompassUpdate = 0L
  /**
   * Reused 3x3 rotation matrix buffer that each sensor event overwrites.
   */
  private val rotation = FloatArray(9)

  /* SensorEventListener */
  private val compassListener = object : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
      SensorManager.getRotationMatrixFromVector(rotation, event.values)
      val magnetic = ReturnGuide.heading(rotation)
      val location = lastLocation
      val corrected =
        if (location != null) {
          magnetic + GeomagneticField(
            location.latitude.toFloat(), location.longitude.toFloat(),
            location.altitude.toFloat(), System.currentTimeMillis(),
          ).declination
        } else {
          magnetic
        }
      // Adding 360 before the modulo keeps negative sums in range, because Kotlin's % keeps the
      // sign. For example, -10 becomes 350.
      heading = (corrected + 360.0) % 360.0
      val now = System.currentTimeMillis()
      // The heading updates on every event, but the guide is rebuilt at most once per 100 ms.
      if (now - lastCompassUpdate >= 100) {
        lastCompassUpdate = now
        updateReturnGuide()
      }
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
  }
  /**
   * Latest GPS fix, shared by the GPS callback, the compass callback and updateReturnGuide.
   */
  @Volatile private var lastLocation: Location? = null
  /**
   * Latitude/longitude of the trail's last spot that has coordinates, loaded in onResume. It is
   * null when no such spot exists or parsing failed.
   */
  private var returnTarget: Pair<Double, Double>? = null
  private val gpsListener = LocationListener {
    lastLocation = it
    updateReturnGuide()
  }

  fun updateReturnGuide() {
    // Fixes older than 30 seconds count as no fix at all.
    val fix = lastLocation?.takeIf { System.currentTimeMillis() - it.time < 30_000L }
    val target = returnTarget
    // The guide appears only while not finding blood, before the renderer has counted any mark
    // this session, and with both a fresh fix and a target. A null heading is passed through as
    // is.
    val next = if (!findingBlood && renderer.markedThisSession <= 0 && fix != null && target != null) {
      ReturnGuide.make(
        fix.latitude, fix.longitude, if (fix.hasAccuracy()) fix.accuracy.toDouble() else 20.0,
        heading, target.first, target.second)
    } else {
      null
    }
    // Assigns only when the guide differs by equals, so an unchanged guide is not set again on
    // every throttled compass tick.
    if (view.returnGuide.guide != next) view.returnGuide.guide = next
  }

  /**
   * With either location permission, subscribes to GPS updates every 1000 ms with no minimum
   * distance, ignoring any failure. Without one, it asks at most once, and only after camera
   * permission is granted, using request code 24.
   */
  private fun startLocationIfAllowed() {
    if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED ||
      checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED
    ) {
      try {
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, gpsListener)
      } catch (_: Exception) {
      }
    } else {
      if (checkSelfPermission(android.Manifest.permission.CAMERA) !=
        PackageManager.PERMISSION_GRANTED
      ) return
      val prefs = getSharedPreferences("bloodmark", Context.MODE_PRIVATE)
      if (prefs.getBoolean("locationPrompted", false)) return
      // The flag is stored before the request, so even a dismissed prompt is never shown again.
      prefs.edit().putBoolean("locationPrompted", true).apply()
      requestPermissions(arrayOf(
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION,
      ), 24)
    }
  }

  fun showPaywall(): android.app.AlertDialog? = Paywall.show(this) { view.updateLock() }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val id = intent.getStringExtra("trailID")
    // Without a trail id the activity closes before any lateinit field is set.
    if (id == null) { finish(); return }
    trailID = id
    repo = TrailRepository.get(this)
    billing = Billing.get(this)

    // Setup ARCore session lifecycle helper and configuration.
    arCoreSessionHelper = ARCoreSessionLifecycleHelper(this)
    // If Session creation or Session.resume() fails, display a message and log detailed
    // information.
    arCoreSessionHelper.exceptionCallback = { exception ->
      val message =
        when (exception) {
          is UnavailableUserDeclinedInstallationException -> "Please install Google Play Services for AR"
          is UnavailableApkTooOldException -> "Please update ARCore"
          is UnavailableSdkTooOldException -> "Please update this app"
          is UnavailableDeviceNotCompatibleException -> "This device does not support AR"
          is CameraNotAvailableException -> "Camera not available. Try restarting the app."
          else -> "Failed to create AR session: $exception"
        }
      Log.e(TAG, "ARCore threw an exception", exception)
      view.snackbarHelper.showError(this, message)
    }

    // Configure session features, including: Lighting Estimation, Depth mode, Instant
    // Placement.
    arCoreSessionHelper.beforeSessionResume = ::configureSession
    lifecycle.addObserver(arCoreSessionHelper)

    // Set up the Hello AR renderer.
    renderer = HelloArRenderer(this)
    lifecycle.addObserver(renderer)

    // Set up Hello AR UI.
    view = HelloArView(this)
    lifecycle.addObserver(view)
    setContentView(view.root)

    // Sets up an example renderer using our HelloARRenderer.
    SampleRender(view.surfaceView, renderer, assets)

    depthSettings.onCreate(this)
    instantPlacementSettings.onCreate(this)
  }

  lateinit var billing: Billing
  /**
   * Kept in a field so the same lambda instance is passed to both addListener and removeListener.
   */
  private val accessChanged: () -> Unit = { view.updateLock() }
  override fun onStart() { super.onStart(); billing.addListener(accessChanged) }
  override fun onStop() { billing.removeListener(accessChanged); super.onStop() }
  override fun onResume() {
    super.onResume()
    billing.refresh()
    view.updateLock()
    startLocationIfAllowed()
    // Walks the spots array and takes the last entry whose latitude and longitude are both
    // non-null. For spots [A with coordinates, B without], the target is A. Any lookup or parse
    // exception leaves no target.
    returnTarget = try {
      val spots = repo.find(trailID)?.getJSONArray("spots")
      (0 until (spots?.length() ?: 0)).map { spots!!.getJSONObject(it) }
        .lastOrNull { !it.isNull("latitude") && !it.isNull("longitude") }
        ?.let { it.getDouble("latitude") to it.getDouble("longitude") }
    } catch (_: Exception) {
      null
    }
    val sm = getSystemService(SENSOR_SERVICE) as SensorManager
    sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
      ?.let { sm.registerListener(compassListener, it, SensorManager.SENSOR_DELAY_UI) }
    // Refreshes at once so the newly loaded target shows before the first sensor or GPS callback
    // arrives.
    updateReturnGuide()
  }
  override fun onPause() {
    (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(compassListener)
    // Clears the heading so a stale compass value is not used after resuming.
    heading = null
    view.bloodAlert.show(null)
    (getSystemService(LOCATION_SERVICE) as LocationManager)
      .removeUpdates(gpsListener)
    super.onPause()
  }

  /**
   * Picks the newest GPS or network last-known fix that is under 30 seconds old and has an
   * accuracy. It then claims a marking allowance and stores the spot. Returns true only when the
   * spot was saved. UI work goes through runOnUiThread, so the method can be called off the main
   * thread.
   */
  fun recordSpot(): Boolean {
    return try {
      val manager = getSystemService(LOCATION_SERVICE) as LocationManager
      val location = if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED ||
        checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) {
        listOf(
          runCatching { manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull(),
          runCatching { manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }.getOrNull())
          .mapNotNull { it }.filter {
            System.currentTimeMillis() - it.time < 30_000L && it.hasAccuracy()
          }.maxByOrNull { it.time }
      } else {
        null
      }
      // When the claim fails, no spot is written and the paywall is shown instead.
      if (!billing.claimForMarking(trailID)) {
        // No marking allowance left for this trail: show the paywall.
        runOnUiThread { showPaywall() }
        return false
      }
      // The location may be null, in which case the spot is stored without coordinates and the
      // toast says so.
      repo.addSpot(trailID, location)
      runOnUiThread {
        Toast.makeText(
          this, if (location == null) "Spot marked without GPS" else "Spot marked",
          Toast.LENGTH_SHORT).show()
      }
      true
    } catch (_: Exception) {
      runOnUiThread {
        Toast.makeText(this, "Could not save spot", Toast.LENGTH_LONG).show()
      }
      false
    }
  }

  fun saveTrail() {
    val input = EditText(this).apply { hint = "Deer or trail name" }
    val current = repo.find(trailID)
    // The current name is prefilled only for trails that are not drafts.
    if (current != null && !current.optBoolean("isDraft", false)) {
      input.setText(current.optString("name"))
    }
    androidx.appcompat.app.AlertDialog.Builder(this)
      .setTitle("Save trail")
      .setView(input)
      .setNegativeButton("Cancel", null)
      .setPositiveButton("Save") { _, _ ->
        val name = input.text.toString().trim()
        // A blank name saves nothing, and the dialog still closes.
        if (name.isEmpty()) return@setPositiveButton
        try {
          // The confirmation toast appears only when saveDraft reports true.
          if (repo.saveDraft(trailID, name)) {
            Toast.makeText(this, "Trail saved", Toast.LENGTH_SHORT).show()
          }
        } catch (_: Exception) {
          Toast.makeText(this, "Could not save trail", Toast.LENGTH_LONG).show()
        }
      }.show()
  }

  /**
   * Configures the session with feature settings.
   *
   * @param session The Session to be configured.
   */
  fun configureSession(session: Session) {
    // Runs as beforeSessionResume, so these settings apply each time the session resumes.
    session.configure(
      session.config.apply {
        lightEstimationMode = Config.LightEstimationMode.ENVIRONMENTAL_HDR

        // Depth API is used when the device supports it.
        depthMode =
          if (session.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
            Config.DepthMode.AUTOMATIC
          } else {
            Config.DepthMode.DISABLED
          }

        // Instant Placement if it is configured in Hello AR's settings.
        instantPlacementMode =
          if (instantPlacementSettings.isInstantPlacementEnabled) {
            // Instant Placement uses LOCAL_Y_UP when the setting is enabled.
            Config.InstantPlacementMode.LOCAL_Y_UP
          } else {
            Config.InstantPlacementMode.DISABLED
          }
      }
    )
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    results: IntArray,
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, results)
    // Code 24 is the location prompt. Rerunning startLocationIfAllowed subscribes if access was
    // granted, and the stored flag prevents asking again.
    if (requestCode == 24) { startLocationIfAllowed(); return }
    // Any other result is handled as the camera request. Denial ends the activity and, when "Do
    // not ask again" was checked, opens the app settings.
    if (!CameraPermissionHelper.hasCameraPermission(this)) {
      Toast.makeText(
          this,
          "Camera permission is needed to run this application",
          Toast.LENGTH_LONG,
        )
        .show()
      if (!CameraPermissionHelper.shouldShowRequestPermissionRationale(this)) {
        // Permission denied with checking "Do not ask again".
        CameraPermissionHelper.launchPermissionSettings(this)
      }
      finish()
      return
    }
    // Location prompting waits for camera permission, so a granted camera permission lets it
    // proceed now.
    startLocationIfAllowed()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    FullScreenHelper.setFullScreenOnWindowFocusChanged(this, hasFocus)
  }
}
