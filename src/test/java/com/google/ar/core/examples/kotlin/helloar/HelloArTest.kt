/*
 * Drives the AR marking screen under Robolectric against the ARCore stub. ar() grants permissions,
 * starts HelloArActivity on a trail id and calls the renderer's surface callbacks itself. After
 * that, frame() runs onDrawFrame and drains the main looper, and tap() sends a touch and then
 * draws one frame. The stub reports a tracking ground plane only from its third update, so every
 * test that taps draws at least three frames first. Assertions read the repository, toasts,
 * dialogs and the renderer's and views' state, while system properties set the stub's camera
 * picture and heading.
 */
package com.google.ar.core.examples.kotlin.helloar

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.ar.core.Config
import com.google.ar.core.TrackingState
import com.google.ar.core.examples.java.common.samplerender.SampleRender
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowPopupMenu

class HelloArTest : AppTest() {
  /**
   * Assigned by ar(), and once directly by the refused-camera test; frame(), tap() and hint() read
   * it, so they only work after one of those.
   */
  private lateinit var activity: HelloArActivity
  private lateinit var render: SampleRender

  /** HelloArActivity as TrailsActivity opens it, with its GL callbacks run here by the test. */
  private fun ar(trailID: String, vararg granted: String = arrayOf(Manifest.permission.CAMERA)): HelloArActivity {
    // Permissions are granted before the start, so the activity finds them already held instead of
    // asking for them.
    shadowOf(app).grantPermissions(*granted)
    activity = start(HelloArActivity::class.java, Intent().putExtra("trailID", trailID))
    // The GLSurfaceView only holds SampleRender; from here on the test, not a GL thread, calls the
    // renderer's callbacks.
    render = SampleRender(GLSurfaceView(activity), activity.renderer, activity.assets)
    activity.renderer.onSurfaceCreated(render)
    // 1080 by 1920 equals the stub session's default display size, so tap coordinates map onto the
    // stub's rays as the expected numbers assume.
    activity.renderer.onSurfaceChanged(render, 1080, 1920)
    return activity
  }

  /**
   * An idle follows each frame so that work the renderer posts to the main looper, such as toasts
   * and view changes, runs before the next assertion.
   */
  private fun frame(count: Int = 1) = repeat(count) { activity.renderer.onDrawFrame(render); idle() }

  /** A tap on the camera view; the default point lies on the ground about 4.5 m ahead. */
  private fun tap(x: Float = 540f, y: Float = 1500f) {
    val surface = activity.view.surfaceView
    // Down at 0 ms and up at 50 ms at the same point make one short tap.
    surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
    surface.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
    // A frame is drawn after the touch so the renderer can act on it before the caller checks the
    // result.
    frame()
  }

  /**
   * Reads the stored spots again on every call; the !! fails the test if the trail is gone.
   */
  private fun spots(id: String) = repo.find(id)!!.getJSONArray("spots")

  /**
   * Longitude stays at -93, so only the latitude moves the fix; the idle delivers it to listeners
   * on the main looper.
   */
  private fun fix(latitude: Double) = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
    Location(LocationManager.GPS_PROVIDER).apply {
      this.latitude = latitude; longitude = -93.0; accuracy = 5f; time = System.currentTimeMillis()
    }).also { idle() }

  private fun picture(color: Int) {
    val file = File(app.cacheDir, "camera.png")
    val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The stub samples this solid 64 by 48 PNG up to its 160 by 120 camera image, so every camera
    // pixel gets the given colour.
    System.setProperty("arcore.stub.image", file.path)
  }

  /** The text of the message bar over the AR screen. */
  private fun hint() = activity.findViewById<android.view.ViewGroup>(android.R.id.content)
    .let { content -> (0 until content.childCount).map(content::getChildAt) }
    .filterIsInstance<android.widget.TextView>().firstOrNull()?.text?.toString()

  /**
   * The first text field in the showing dialog; fails if no dialog is open.
   */
  private fun input() = views(dialog()!!.window!!.decorView).filterIsInstance<EditText>().first()

  @Test
  fun fromTheLauncherATapMarksASpotThatTheListCounts() {
    // On a fresh install a launcher start shows the first-start notice, and Continue records a
    // start of AR on a new draft.
    val launcher = start(TrailsActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
    clickDialog("Continue")
    val opened = started(launcher)!!
    assertEquals(HelloArActivity::class.java.name, opened.component!!.className)
    // Robolectric only records the started intent, so the AR screen is opened here from that
    // intent's trail id.
    ar(opened.getStringExtra("trailID")!!)
    frame(3)
    tap()
    click(activity, "Done")
    assertTrue(activity.isFinishing)
    // The draft still lists as unsaved, and its row counts the one spot the tap stored.
    assertTrue(screen(trails()).contains("Unsaved trail  ·  1 spots"))
  }

  @Test
  fun tapOnTheGroundSavesASpotAndAnchorsIt() {
    val id = repo.createDraft()
    ar(id)
    frame(3)
    tap()
    assertEquals(1, spots(id).length())
    assertEquals("Spot marked without GPS", toast())
    // Without location permission the spot is stored with no position, and the renderer keeps one
    // tracking anchor for it.
    assertEquals(1, activity.renderer.markedThisSession)
    assertEquals(TrackingState.TRACKING, activity.renderer.wrappedAnchors.single().anchor.trackingState)

    // Location is granted mid-session, so the fix at latitude 45 is attached to the second spot.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    fix(45.0)
    tap()
    assertEquals("Spot marked", toast())
    assertEquals(45.0, spots(id).getJSONObject(1).getDouble("latitude"), 1e-9)
    // A tap above the horizon meets no ground.
    tap(540f, 200f)
    // y 200 lies above the centre, so the stub's ray points up and hitTest returns nothing;
    // neither spots nor anchors grow.
    assertEquals(2, spots(id).length())
    assertEquals(2, activity.renderer.wrappedAnchors.size)
  }

  @Test
  fun aLockedTrailShowsThePaywallAndSavesNothing() {
    // One saved trail with a spot already exists, so the new draft opens behind the paywall.
    trail("First deer", 1)
    val id = repo.createDraft()
    ar(id)
    assertTrue(screen(activity).any { it.startsWith("Your free trail is used") })
    frame(3)
    tap()
    // The tap still meets ground, yet nothing is stored or anchored.
    assertEquals(0, spots(id).length())
    assertTrue(activity.renderer.wrappedAnchors.isEmpty())
    assertEquals("Keep tracking with Bloodmark", shadowOf(dialog() as android.app.AlertDialog).title)
  }

  @Test
  fun undoRemovesTheLastSpotAndItsMarker() {
    val id = trail("Doe", 1)
    ar(id)
    frame(3)
    tap()
    val anchor = activity.renderer.wrappedAnchors.single().anchor
    // Undo runs on the GL thread.
    click(activity, "Undo")
    // The Undo work is queued to the GL thread, so the test polls until the session count drops
    // back to 0.
    waitFor { activity.renderer.markedThisSession == 0 }
    assertEquals(1, spots(id).length())
    // Only this session's spot is removed, and the stub reports its detached anchor as STOPPED.
    assertEquals(TrackingState.STOPPED, anchor.trackingState)
    // The spot from an earlier session goes too, and the count stays at 0.
    activity.renderer.undoLast()
    // Called directly on the test thread; by this second call the trail has no spot left to
    // remove.
    activity.renderer.undoLast()
    assertEquals(0, spots(id).length())
    assertEquals(0, activity.renderer.markedThisSession)
  }

  @Test
  fun saveNamesTheTrailAndABlankNameSavesNothing() {
    val id = repo.createDraft()
    ar(id)
    click(activity, "Save")
    // A name made only of spaces is refused, and the trail remains a draft.
    input().setText("   ")
    clickDialog("Save")
    assertTrue(repo.find(id)!!.getBoolean("isDraft"))
    click(activity, "Save")
    input().setText("Big buck")
    clickDialog("Save")
    assertEquals("Big buck", repo.find(id)!!.getString("name"))
    assertEquals("Trail saved", toast())
  }

  @Test
  fun bloodFinderAlertsOnRedAndFlashlightTurnsOnTheTorch() {
    val cameraManager = app.getSystemService(CameraManager::class.java)
    // A camera that reports a flash unit, so the Flashlight control has a torch to switch.
    shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
      shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
    })
    ar(repo.createDraft())
    frame(3)
    // Dark red fills the stub's camera image for the blood finder's next frame.
    picture(Color.rgb(150, 20, 20))
    click(activity, "Blood finder")
    assertEquals(1, activity.filterMode)
    frame()
    val alert = activity.view.bloodAlert
    assertEquals(View.VISIBLE, alert.visibility)
    assertEquals("Possible blood in view", alert.contentDescription)
    // The plain ground picture raises none.
    System.clearProperty("arcore.stub.image")
    idle(600)
    frame()
    assertEquals(View.GONE, alert.visibility)
    // Nor does red while the alert is off.
    picture(Color.rgb(150, 20, 20))
    click(activity, "Alert on")
    idle(600)
    frame()
    assertEquals(View.GONE, alert.visibility)
    // The mute is kept in the bloodmark preferences, not only on the screen.
    assertTrue(app.getSharedPreferences("bloodmark", 0).getBoolean("bloodAlertMuted", false))

    click(activity, "Flashlight")
    // The stub's config getter returns a copy of the last configure call, so this reads the mode
    // the activity applied.
    assertEquals(Config.FlashMode.TORCH, activity.arCoreSessionHelper.session!!.config.flashMode)
    click(activity, "Trail")
    // Returning to Trail turns the torch off and sets filterMode back to 0.
    assertEquals(Config.FlashMode.OFF, activity.arCoreSessionHelper.session!!.config.flashMode)
    assertEquals(0, activity.filterMode)
  }

  @Test
  fun lastSpotGuidePointsAtTheNewestSpotInFrontAndBehind() {
    ar(repo.createDraft())
    frame(3)
    // No spot has been marked yet, so the guide has no target.
    assertNull(activity.view.lastSpotGuide.target)
    tap(540f, 1500f)
    frame()
    val ahead = activity.view.lastSpotGuide.target!!
    assertTrue(ahead.visible)
    assertFalse(ahead.behind)
    assertEquals(0f, ahead.dx, 0.01f)
    assertEquals(0.56f, ahead.dy, 0.01f)
    // For y 1500 of 1920, 2·0.78125−1 = 0.5625 below centre, hence dy 0.56. With tan 30° = 0.577
    // the ray falls 0.325 per metre ahead and meets ground 1.4 m down at 4.31 m, 4.53 m in a
    // straight line.
    assertEquals(4.53f, ahead.distance, 0.05f)
    // The phone turned around.
    System.setProperty("arcore.stub.yaw", "180")
    // At yaw 180 the stub's forward axis turns to +z, so the spot at z −4.31 lies behind the
    // camera.
    frame()
    val behind = activity.view.lastSpotGuide.target!!
    assertTrue(behind.behind)
    assertFalse(behind.visible)
  }

  @Test
  fun returnGuideLeadsToTheLastLocatedSpotUntilAMark() {
    val id = trail("Doe", 1)
    ar(id, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
    fix(45.001)
    val guide = activity.view.returnGuide.guide!!
    // 45.001 is 0.001° north of the stored spot at 45.0, about 111.3 m or 365 ft, so the guide
    // leads south.
    assertEquals(111.3, guide.distance, 0.5)
    assertTrue(guide.label.startsWith("Last spot · 365 ft south"))
    frame(3)
    tap()
    // Marking a spot in this session clears the return guide.
    assertNull(activity.view.returnGuide.guide)
  }

  @Test
  fun aRefusedCameraClosesTheScreenAndSessionErrorsShow() {
    activity = start(HelloArActivity::class.java, Intent().putExtra("trailID", repo.createDraft()))
    val request = shadowOf(activity).lastRequestedPermission
    // With the camera not granted, the activity asks for exactly that one permission.
    assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      intArrayOf(PackageManager.PERMISSION_DENIED))
    assertEquals("Camera permission is needed to run this application", toast())
    assertTrue(activity.isFinishing)

    ar(repo.createDraft())
    // A paused stub session throws CameraNotAvailableException on its next update, and the frame
    // shows that in the message bar.
    activity.arCoreSessionHelper.session!!.pause()
    frame()
    assertEquals("Camera not available. Try restarting the app.", hint())
  }

  @Test
  fun settingsDialogsAndHints() {
    ar(repo.createDraft())
    frame()
    // After one update the stub has no plane yet, so the bar still says it is searching.
    assertEquals("Searching for the ground…", hint())
    // The first frame asks once about depth-based occlusion.
    assertTrue(dialogTexts().contains(app.getString(R.string.depth_use_explanation)))
    clickDialog("Enable")
    assertTrue(activity.depthSettings.useDepthForOcclusion())
    // Two more frames make three updates, when the stub's plane starts tracking.
    frame(2)
    assertEquals("Tap the ground to mark a blood spot.", hint())
    tap()
    assertNull(hint())

    activity.view.settingsButton.performClick()
    val menu = ShadowPopupMenu.getLatestPopupMenu()
    // The popup's listener is called directly with the menu item, as a touch on that item would.
    shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.depth_settings))
    idle()
    assertEquals(listOf("Depth options", "Depth-based occlusion", "Depth colour view", "Done"), dialogTexts())
    // Item 1 is Depth colour view; check fails the test unless the list handled the click.
    check((dialog() as AlertDialog).listView.let { it.performItemClick(it, 1, 1) })
    clickDialog("Done")
    assertTrue(activity.depthSettings.depthColorVisualizationEnabled())
    frame()

    shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.instant_placement_settings))
    idle()
    // Item 0 turns instant placement on, and Done applies LOCAL_Y_UP to the session.
    check((dialog() as AlertDialog).listView.let { it.performItemClick(it, 0, 0) })
    clickDialog("Done")
    assertEquals(Config.InstantPlacementMode.LOCAL_Y_UP, activity.arCoreSessionHelper.session!!.config.instantPlacementMode)
    // With instant placement, a tap above the horizon places the spot 2 m out.
    tap(540f, 200f)
    // The stub scales the instant-placement ray to the approximate distance it is given, which the
    // expected 2.0 reflects.
    assertEquals(2.0f, activity.view.lastSpotGuide.target!!.distance, 0.01f)
  }
}
