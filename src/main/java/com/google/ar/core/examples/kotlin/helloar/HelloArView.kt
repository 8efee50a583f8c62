/*
 * Builds and owns the screen's view tree. It inflates the main layout, then stacks the guide and
 * blood-alert overlays, a top lock banner and a bottom control stack over the GL surface, and
 * wires the buttons to the owning activity and its ARCore session. As a lifecycle observer it
 * passes resume and pause on to the GL surface view, and on pause it also turns the torch off.
 * Most controls read or write state held on the activity: finding mode, filter mode and
 * sensitivity, trail ID and billing. The flashlight and the settings dialogs go through a session
 * that may be null, in which case they return early.
 */
package com.google.ar.core.examples.kotlin.helloar

import android.content.Context
import android.graphics.Color
import android.opengl.GLSurfaceView
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.google.ar.core.Config
import com.google.ar.core.examples.java.common.helpers.SnackbarHelper
import com.google.ar.core.examples.java.common.helpers.TapHelper

/**
 * Contains the view elements for the Hello AR example.
 */
class HelloArView(val activity: HelloArActivity) : DefaultLifecycleObserver {
  /**
   * Inflated without a parent; init casts it to RelativeLayout, so the activity_main root must be
   * a RelativeLayout or construction throws ClassCastException.
   */
  val root = View.inflate(activity, R.layout.activity_main, null)
  val surfaceView: GLSurfaceView = root.findViewById(R.id.surfaceview)
  val lastSpotGuide = LastSpotGuideView(activity)
  val returnGuide = ReturnGuideView(activity)
  val bloodAlert = BloodAlertView(activity)
  val settingsButton: ImageButton = root.findViewById(R.id.settings_button)
  /**
   * Starts hidden and is shown by updateLock when billing does not allow the current trail;
   * tapping it opens the paywall.
   */
  private val lockBanner = TextView(activity).apply {
    text = "Your free trail is used. Tap to subscribe and mark spots or use Blood finder on this trail."
    textSize = 15f
    setTextColor(Color.WHITE)
    setBackgroundColor(Color.argb(230, 150, 30, 24))
    // Converts 14dp to pixels, truncating; with density 2.0, pad is 28, giving padding left 28,
    // top 56, right 112 and bottom 28.
    val pad = (14 * activity.resources.displayMetrics.density).toInt()
    setPadding(pad, pad * 2, pad * 4, pad)
    visibility = View.GONE
  }
  /**
   * Set in init to a closure over init's local flash flag and button, so onPause can turn the
   * torch off; the closure does nothing when the torch is already off.
   */
  private var stopFlashlight: (() -> Unit)? = null

  val snackbarHelper = SnackbarHelper()
  val tapHelper = TapHelper(activity)

  init {
    settingsButton.setOnClickListener { view ->
      PopupMenu(activity, view).apply {
        // The when yields Unit for the two settings items and null otherwise, so the listener
        // reports the click as handled only for those two entries.
        setOnMenuItemClickListener { item ->
          when (item.itemId) {
            R.id.depth_settings -> launchDepthSettingsMenuDialog()
            R.id.instant_placement_settings -> launchInstantPlacementSettingsMenuDialog()
            else -> null
          } != null
        }
        inflate(R.menu.settings_menu)
        show()
      }
    }
    // All touches on the GL surface go to tapHelper.
    surfaceView.setOnTouchListener(tapHelper)

    // Move hint overlays above 3D content: Z order falls back to view tree,
    // with AR content at position 0.
    val layout = root as android.widget.RelativeLayout
    // Added after the inflated children, so these full-screen overlays draw above the GL surface;
    // the add order also stacks them, with bloodAlert over returnGuide over lastSpotGuide.
    layout.addView(
      lastSpotGuide,
      android.widget.RelativeLayout.LayoutParams(
        android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
        android.widget.RelativeLayout.LayoutParams.MATCH_PARENT
      )
    )
    layout.addView(
      returnGuide,
      android.widget.RelativeLayout.LayoutParams(
        android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
        android.widget.RelativeLayout.LayoutParams.MATCH_PARENT
      )
    )
    layout.addView(
      bloodAlert,
      android.widget.RelativeLayout.LayoutParams(
        android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
        android.widget.RelativeLayout.LayoutParams.MATCH_PARENT
      )
    )
    // Bottom edit bar (shown while marking a trail or editing it).
    val editBar = LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      setBackgroundColor(Color.argb(220, 0, 0, 0))
    }
    editBar.addView(Button(activity).apply {
      text = "Undo"
      // queueEvent runs undoLast on the GL render thread rather than on the UI thread.
      setOnClickListener { surfaceView.queueEvent { activity.renderer.undoLast() } }
    })
    editBar.addView(Button(activity).apply {
      text = "Save"
      isAllCaps = false
      setOnClickListener { activity.saveTrail() }
    })
    editBar.addView(Button(activity).apply {
      text = "Done"
      // Done only finishes the activity; it does not call saveTrail.
      setOnClickListener { activity.finish() }
    })

    // Lock banner aligned to the top of the screen.
    layout.addView(
      lockBanner,
      android.widget.RelativeLayout.LayoutParams(
        android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
        android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT
      ).apply { addRule(android.widget.RelativeLayout.ALIGN_PARENT_TOP) }
    )
    // Blood-finder panel (flashlight + sensitivity) above the edit bar.
    val findingPanel = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      visibility = View.GONE
    }
    val camRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
    // A mutable holder shared by the flash button, the stopFlashlight closure and the mode button,
    // so all three see the same torch state; only setFlashlight writes it.
    val flashOn = kotlin.jvm.internal.Ref.BooleanRef()
    val flashBtn = Button(activity).apply {
      text = "Flashlight"
      isAllCaps = false
      setOnClickListener {
        // Requests the opposite state; the flag flips only if setFlashlight succeeds.
        val target = !flashOn.element
        setFlashlight(flashOn, this, target)
      }
    }
    stopFlashlight = { if (flashOn.element) setFlashlight(flashOn, flashBtn, false) }
    camRow.addView(flashBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    val sensBtn = Button(activity).apply {
      text = "Sensitivity"
      isAllCaps = false
      setOnClickListener {
        val bar = android.widget.SeekBar(activity).apply {
          max = 100
          // Maps sensitivity from 0.0–1.0 to the bar's 0–100; for example, 0.35 becomes 35.
          progress = (activity.filterSensitivity * 100).toInt()
          setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            // Only user drags write back; for example, progress 60 sets sensitivity to 0.6.
            override fun onProgressChanged(s: android.widget.SeekBar, p: Int, fromUser: Boolean) { if (fromUser) activity.filterSensitivity = p / 100f }
            override fun onStartTrackingTouch(s: android.widget.SeekBar) {}
            override fun onStopTrackingTouch(s: android.widget.SeekBar) {}
          })
        }
        // A new bar and dialog are built on each tap, so the bar starts from the current value;
        // Done only closes it because changes apply while dragging.
        AlertDialog.Builder(activity)
          .setTitle("Sensitivity")
          .setView(bar)
          .setPositiveButton("Done", null)
          .show()
      }
    }
    // Mute state persists in the private bloodmark preferences under bloodAlertMuted and defaults
    // to unmuted.
    val prefs = activity.getSharedPreferences("bloodmark", Context.MODE_PRIVATE)
    bloodAlert.muted = prefs.getBoolean("bloodAlertMuted", false)
    val alertBtn = Button(activity).apply {
      isAllCaps = false
      text = if (bloodAlert.muted) "Alert off" else "Alert on"
      setOnClickListener {
        bloodAlert.muted = !bloodAlert.muted
        // apply() writes asynchronously; the in-memory muted flag is already updated.
        prefs.edit().putBoolean("bloodAlertMuted", bloodAlert.muted).apply()
        text = if (bloodAlert.muted) "Alert off" else "Alert on"
      }
    }
    camRow.addView(alertBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    camRow.addView(sensBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    findingPanel.addView(camRow)
    val modeRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
    val modes = listOf("Normal", "Red", "Contrast")
    val modeBtns = ArrayList<Button>()
    // Each button's list index is the filterMode value: 0 Normal, 1 Red, 2 Contrast.
    modes.forEachIndexed { i, name ->
      val b = Button(activity).apply {
        text = name
        isAllCaps = false
      }
      modeBtns.add(b)
      b.setOnClickListener {
        activity.filterMode = i
        // Sensitivity is adjustable only in non-Normal modes; tapping Red (i = 1) enables it and
        // dims the other two buttons to 0.65 alpha.
        sensBtn.isEnabled = i != 0
        modeBtns.forEachIndexed { j, btn -> btn.alpha = if (j == i) 1f else 0.65f }
      }
      modeRow.addView(b, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }
    findingPanel.addView(modeRow)

    val modeBtn = Button(activity).apply {
      text = "Blood finder"
      isAllCaps = false
      setOnClickListener {
        // The billing check gates only entering blood-finder mode; leaving is always allowed.
        if (!activity.findingBlood && !activity.billing.canUse(activity.trailID)) {
          activity.showPaywall()
          return@setOnClickListener
        }
        // The finding panel and the edit bar swap visibility, so one of them is shown at a time.
        activity.findingBlood = !activity.findingBlood
        findingPanel.visibility =
          if (activity.findingBlood) View.VISIBLE else View.GONE
        editBar.visibility =
          if (activity.findingBlood) View.GONE else View.VISIBLE
        // Entering goes through the Red button's own click handler, so filterMode, the sensitivity
        // button and the highlight are set exactly as a user tap would set them.
        if (activity.findingBlood) {
          modeBtns[1].performClick() // default to the Red scanning view
          text = "Trail"
        } else {
          // Leaving turns the torch off, resets the filter to Normal and passes null to
          // bloodAlert.show.
          if (flashOn.element) setFlashlight(flashOn, flashBtn, false)
          activity.filterMode = 0
          text = "Blood finder"
          bloodAlert.show(null)
        }
        // Runs after both branches, so the return guide sees the new findingBlood value.
        activity.updateReturnGuide()
      }
    }
    // Tapping the trail banner while the trail is paywalled opens the paywall.
    lockBanner.setOnClickListener { activity.showPaywall() }

    // Single bottom stack: finding panel, edit bar, then the mode button.
    val bottom = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    // Stacked top to bottom; because the stack is bottom-aligned, the mode button sits at the
    // screen's bottom edge.
    bottom.addView(findingPanel)
    bottom.addView(editBar)
    bottom.addView(modeBtn)
    layout.addView(
      bottom,
      android.widget.RelativeLayout.LayoutParams(
        android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
        android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT
      ).apply { addRule(android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM) }
    )
  }

  override fun onResume(owner: LifecycleOwner) {
    surfaceView.onResume()
  }

  override fun onPause(owner: LifecycleOwner) {
    // Resets the torch, the flag and the button color before the GL surface pauses.
    stopFlashlight?.invoke()
    surfaceView.onPause()
  }

  fun updateLock() {
    // Re-evaluates billing for the current trailID on each call.
    lockBanner.visibility = if (activity.billing.canUse(activity.trailID)) View.GONE else View.VISIBLE
  }

  private fun setFlashlight(flag: kotlin.jvm.internal.Ref.BooleanRef, btn: Button, on: Boolean) {
    // With no session, nothing changes and no toast is shown.
    val session = session ?: return
    try {
      val cm = activity.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
      val chars = cm.getCameraCharacteristics(session.getCameraConfig().cameraId)
      // The characteristic can be null; comparing it with true treats null as unavailable.
      val available = chars.get(android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
      // Only turning the torch on is blocked on a camera without flash; turning it off still
      // reconfigures the session.
      if (on && !available) {
        android.widget.Toast.makeText(activity, "Flashlight unavailable", android.widget.Toast.LENGTH_SHORT).show()
        return
      }
      val config = session.config
      config.flashMode = if (on) Config.FlashMode.TORCH else Config.FlashMode.OFF
      session.configure(config)
      // The flag and the green or white text update only after configure returns; an exception
      // from the camera service or configure skips them and shows the same toast.
      flag.element = on
      btn.setTextColor(if (flag.element) Color.GREEN else Color.WHITE)
    } catch (e: Exception) {
      android.widget.Toast.makeText(activity, "Flashlight unavailable", android.widget.Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Read from the activity's session helper on each access; it may be null, and every caller here
   * returns early in that case.
   */
  val session
    get() = activity.arCoreSessionHelper.session

  override fun onDestroy(owner: LifecycleOwner) {
    super.onDestroy(owner)
  }

  override fun onCreate(owner: LifecycleOwner) {
    super.onCreate(owner)
  }

  override fun onStart(owner: LifecycleOwner) {
    super.onStart(owner)
  }

  override fun onStop(owner: LifecycleOwner) {
    super.onStop(owner)
  }

  /**
   * Shows a pop-up dialog explaining the use of depth-based occlusion and asking the user whether
   * they would like to turn this feature on or off. The dialog is only shown when the depth settings
   * ask for it and the device supports ARCore depth.
   */
  fun showOcclusionDialogIfNeeded() {
    val session = session ?: return
    val isDepthSupported = session.isDepthModeSupported(Config.DepthMode.AUTOMATIC)
    if (!activity.depthSettings.shouldShowDepthEnableDialog() || !isDepthSupported) {
      return // Don't need to show dialog.
    }

    // Each button stores the choice through depthSettings; dismissing the dialog without a button
    // leaves the setting unchanged.
    AlertDialog.Builder(activity)
      .setTitle(R.string.options_title_with_depth)
      .setMessage(R.string.depth_use_explanation)
      .setPositiveButton(R.string.button_text_enable_depth) { _, _ ->
        activity.depthSettings.setUseDepthForOcclusion(true)
      }
      .setNegativeButton(R.string.button_text_disable_depth) { _, _ ->
        activity.depthSettings.setUseDepthForOcclusion(false)
      }
      .show()
  }

  private fun launchInstantPlacementSettingsMenuDialog() {
    val resources = activity.resources
    val instantPlacementOptions = resources.getStringArray(R.array.instant_placement_options_array)
    // A one-element working copy; checkbox changes edit only this array and take effect on Done.
    val instantPlacementSettings = booleanArrayOf(activity.instantPlacementSettings.isInstantPlacementEnabled)
    AlertDialog.Builder(activity)
      .setTitle(R.string.options_title_instant_placement)
      .setMultiChoiceItems(instantPlacementOptions, instantPlacementSettings)
      { _, which, isChecked -> instantPlacementSettings[which] = isChecked }
      .setPositiveButton(R.string.done) { _, _ ->
        val session = session ?: return@setPositiveButton
        // Only index 0 is read, and configureSession then applies it to the session; if the
        // session is null when Done is pressed, the choice is dropped.
        activity.instantPlacementSettings.isInstantPlacementEnabled = instantPlacementSettings[0]
        activity.configureSession(session)
      }
      .show()
  }

  private fun launchDepthSettingsMenuDialog() {
    // Returns immediately if there is no session yet.
    val session = session ?: return

    // Shows the dialog to the user.
    val resources = activity.resources
    // Index 0 is occlusion and index 1 is color visualization, matching how they are written back
    // on Done, so depth_options_array must list its options in that order.
    val depthSettings = booleanArrayOf(activity.depthSettings.useDepthForOcclusion(), activity.depthSettings.depthColorVisualizationEnabled())
    // Without depth support, the dialog only shows a title and changes no setting.
    if (session.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
      // With depth support, the user can select visualization options.
      val depthOptions = resources.getStringArray(R.array.depth_options_array)
      AlertDialog.Builder(activity)
        .setTitle(R.string.options_title_with_depth)
        .setMultiChoiceItems(depthOptions, depthSettings)
        { _, which, isChecked -> depthSettings[which] = isChecked }
        .setPositiveButton(R.string.done) { _, _ ->
          activity.depthSettings.setUseDepthForOcclusion(depthSettings[0])
          // Both values are stored in depthSettings only; this method makes no configureSession
          // call.
          activity.depthSettings.setDepthColorVisualizationEnabled(depthSettings[1])
        }
        .show()
    } else {
      // Without depth support, no settings are available.
      AlertDialog.Builder(activity)
        .setTitle(R.string.options_title_without_depth)
        .setPositiveButton(R.string.done) { _, _ -> }
        .show()
    }
  }
}
