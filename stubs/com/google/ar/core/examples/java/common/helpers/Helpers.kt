// Stand-ins for the AR sample helper classes that the app imports
// (com.google.ar.core.examples.java.common.helpers), written from the app's calls to them.
package com.google.ar.core.examples.java.common.helpers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import java.util.concurrent.ArrayBlockingQueue

/** Asks for and checks the camera permission. */
object CameraPermissionHelper {
  private const val CAMERA_PERMISSION_CODE = 0

  fun hasCameraPermission(activity: Activity) =
    activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

  fun requestCameraPermission(activity: Activity) =
    activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_CODE)

  fun shouldShowRequestPermissionRationale(activity: Activity) =
    activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)

  /** Opens the app's settings, where the permission can still be granted. */
  fun launchPermissionSettings(activity: Activity) = activity.startActivity(
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
}

/** Depth settings, kept in SharedPreferences. */
class DepthSettings {
  private lateinit var prefs: SharedPreferences

  fun onCreate(context: Context) {
    prefs = context.getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE)
  }

  fun useDepthForOcclusion() = prefs.getBoolean(USE_DEPTH_FOR_OCCLUSION, false)
  fun setUseDepthForOcclusion(enable: Boolean) = prefs.edit().putBoolean(USE_DEPTH_FOR_OCCLUSION, enable).apply()
  fun depthColorVisualizationEnabled() = prefs.getBoolean(DEPTH_COLOR_VISUALIZATION, false)
  fun setDepthColorVisualizationEnabled(enable: Boolean) =
    prefs.edit().putBoolean(DEPTH_COLOR_VISUALIZATION, enable).apply()

  /** True once: the first time it is asked. */
  fun shouldShowDepthEnableDialog(): Boolean {
    if (prefs.getBoolean(SHOW_DEPTH_ENABLE_DIALOG_OOBE, false)) return false
    prefs.edit().putBoolean(SHOW_DEPTH_ENABLE_DIALOG_OOBE, true).apply()
    return true
  }

  private companion object {
    const val SHARED_PREFERENCES_ID = "SHARED_PREFERENCES_OCCLUSION_OPTIONS"
    const val SHOW_DEPTH_ENABLE_DIALOG_OOBE = "show_depth_enable_dialog_oobe"
    const val USE_DEPTH_FOR_OCCLUSION = "use_depth_for_occlusion"
    const val DEPTH_COLOR_VISUALIZATION = "depth_color_visualization"
  }
}

/** The instant placement setting, kept in SharedPreferences. */
class InstantPlacementSettings {
  private lateinit var prefs: SharedPreferences

  fun onCreate(context: Context) {
    prefs = context.getSharedPreferences("SHARED_PREFERENCES_INSTANT_PLACEMENT_OPTIONS", Context.MODE_PRIVATE)
  }

  var isInstantPlacementEnabled: Boolean
    get() = prefs.getBoolean("instant_placement_enabled", false)
    set(value) = prefs.edit().putBoolean("instant_placement_enabled", value).apply()
}

/** Keeps the activity immersive while it has focus. */
object FullScreenHelper {
  @Suppress("DEPRECATION")
  fun setFullScreenOnWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
    if (!hasFocus) return
    activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
      View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
  }
}

/** A message bar at the bottom of the activity. An error's bar closes the activity when tapped. */
class SnackbarHelper {
  private var bar: TextView? = null

  fun showMessage(activity: Activity, message: String) = show(activity, message, false)

  fun showError(activity: Activity, message: String) = show(activity, message, true)

  fun hide(activity: Activity) = activity.runOnUiThread {
    bar?.let { (it.parent as? ViewGroup)?.removeView(it) }
    bar = null
  }

  private fun show(activity: Activity, message: String, finishOnTap: Boolean) = activity.runOnUiThread {
    val content = activity.findViewById<ViewGroup>(android.R.id.content)
    val view = bar ?: TextView(activity).also {
      bar = it
      // Unlike the sample's SnackbarHelper, which shows a Material Snackbar, this stub adds a
      // plain TextView to the content view, and Gravity.CENTER puts it in the middle, not at the
      // bottom.
      content.addView(it, FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
    view.text = message
    view.setTextColor(Color.WHITE)
    view.setBackgroundColor(if (finishOnTap) Color.rgb(150, 30, 24) else Color.argb(200, 0, 0, 0))
    view.setPadding(32, 24, 32, 24)
    // A tap anywhere on an error bar finishes the activity here, whereas the sample's error
    // snackbar finishes it only once it is dismissed through its Dismiss action.
    view.setOnClickListener { if (finishOnTap) activity.finish() }
  }
}

/** Queues single taps on a view for the render thread to poll. */
class TapHelper(context: Context) : View.OnTouchListener {
  private val queuedSingleTaps = ArrayBlockingQueue<MotionEvent>(16)
  private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
    override fun onSingleTapUp(e: MotionEvent): Boolean {
      // Taps arriving faster than they are polled are dropped.
      queuedSingleTaps.offer(MotionEvent.obtain(e))
      return true
    }

    override fun onDown(e: MotionEvent) = true
  })

  fun poll(): MotionEvent? = queuedSingleTaps.poll()

  override fun onTouch(view: View, motionEvent: MotionEvent) = gestureDetector.onTouchEvent(motionEvent)
}
