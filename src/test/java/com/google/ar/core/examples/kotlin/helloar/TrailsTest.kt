/*
 * Drives the trails list, its detail pages, trail file import and export, and the paywall row
 * through TrailsActivity under Robolectric. Each test builds trails with the shared trail()
 * helper, opens the list through trails() or a launcher intent, and then clicks views by their
 * visible text. Started activities are only recorded, so arTrail() checks that a captured intent
 * targets the AR screen and takes its trail id. rows() leaves out the unsaved startup draft, so
 * the list assertions see saved trails only.
 */
package com.google.ar.core.examples.kotlin.helloar

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TrailsTest : AppTest() {
  /**
   * Fails unless the intent opens HelloArActivity, then returns the trail id it carries.
   */
  private fun arTrail(intent: Intent?) =
    intent!!.also { assertEquals(HelloArActivity::class.java.name, it.component!!.className) }.getStringExtra("trailID")!!

  private fun launch() = start(TrailsActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))

  // The startup draft that the launcher start opens AR on is left out.
  private fun rows(activity: Activity) = screen(activity).filter { it.contains(" spots") && !it.startsWith("Unsaved") }

  /**
   * Every call overwrites the same cache file, so a returned URI holds its bytes only until the
   * next call.
   */
  private fun file(bytes: ByteArray) = Uri.fromFile(File(app.cacheDir, "in.bloodmark").apply { writeBytes(bytes) })

  @Test
  fun firstStartNoticeShowsOnceAndContinueOpensArOnTheStartupDraft() {
    val first = launch()
    assertEquals("Before you start", shadowOf(dialog() as android.app.AlertDialog).title)
    clickDialog("Continue")
    // Continue opens AR on a draft created at startup.
    val draft = arTrail(started(first))
    assertTrue(repo.find(draft)!!.getBoolean("isDraft"))
    // The next start shows no notice and reuses the empty draft; a draft with spots is kept.
    assertEquals(draft, arTrail(started(launch())))
    assertFalse(dialog()?.isShowing == true)
    repo.addSpot(draft, null)
    // Once the draft holds a spot, the next launch creates a new draft instead of reusing it.
    assertNotEquals(draft, arTrail(started(launch())))
  }

  @Test
  fun privacyOpensThePageOrShowsItsAddress() {
    val activity = launch()
    clickDialog("Bloodmark privacy")
    assertEquals(TrailsActivity.PRIVACY_URL, started(activity)!!.dataString)
    // With activity checking on, Robolectric makes a start that no activity resolves fail, and the
    // app then shows the address in a toast.
    shadowOf(app).checkActivities(true)
    click(activity, "Bloodmark privacy")
    assertEquals(TrailsActivity.PRIVACY_URL, toast())
  }

  @Test
  fun listShowsNewestFirstWithSpotCountsAndStartsNewTrails() {
    trail("Old doe", 2)
    trail("Buck", 1)
    val activity = trails()
    // Buck was created after Old doe and lists first, and each row ends with its spot count.
    assertEquals(listOf("Buck  ·  1 spots", "Old doe  ·  2 spots"), rows(activity))
    click(activity, "Start a new trail")
    val id = arTrail(started(activity))
    assertTrue(repo.find(id)!!.getBoolean("isDraft"))
  }

  @Test
  fun swipeAsksBeforeDeletingAndCancelSnapsBack() {
    val id = trail("Buck", 1)
    val activity = trails()
    val row = find(activity.window.decorView, "Buck  ·  1 spots")!!.parent as SwipeRow
    fun swipe() {
      // A drag from x 10 through 60 to 250 moves the row 240 px to the right.
      for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f,
        MotionEvent.ACTION_MOVE to 250f, MotionEvent.ACTION_UP to 250f)) {
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 20f, 0))
      }
      idle()
    }
    swipe()
    assertEquals(listOf("Delete “Buck”?", "Its 1 spot is removed from this phone. This can't be undone.",
      "Cancel", "Delete trail"), dialogTexts())
    clickDialog("Cancel")
    // Half a second of looper time passes before the row's offset is read, so a timed return can
    // finish.
    idle(500)
    assertEquals(0f, row.translationX)
    assertTrue(repo.find(id) != null)
    swipe()
    clickDialog("Delete trail")
    assertEquals(null, repo.find(id))
    // The repository still records the deletion after the trail itself is gone.
    assertTrue(repo.wasDeleted(id))
    assertEquals(emptyList<String>(), rows(activity))
  }

  @Test
  fun detailScreenDeletesTheTrail() {
    val id = trail("Buck", 2)
    val activity = trails()
    click(activity, "Buck  ·  2 spots")
    assertEquals(listOf("Buck", "2 spots", "Mark spots in AR", "View trail", "Send via Bluetooth",
      "Share trail file", "Delete trail", "Back"), screen(activity))
    click(activity, "Delete trail")
    clickDialog("Delete trail")
    assertTrue(repo.wasDeleted(id))
    assertEquals(emptyList<String>(), rows(activity))
  }

  @Test
  fun markSpotsAsksForLocationThenOpensArEitherWay() {
    val id = trail("Buck", 1)
    val activity = trails()
    click(activity, "Buck  ·  1 spots")
    click(activity, "Mark spots in AR")
    val request = shadowOf(activity).lastRequestedPermission
    // Mark spots in AR first asks for fine location with request code 11.
    assertEquals(11, request.requestCode)
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0])
    // Discards any start recorded so far, so the next read sees only what follows the permission
    // answer.
    started(activity)
    // Even with every requested permission denied, AR opens on the same trail.
    activity.onRequestPermissionsResult(11, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
    assertEquals(id, arTrail(started(activity)))
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // With location already granted, the click goes straight to AR.
    click(activity, "Mark spots in AR")
    assertEquals(id, arTrail(started(activity)))
  }

  @Test
  fun viewTrailMapsTheLocatedSpotsOrSaysThereAreNone() {
    trail("Buck", 3)
    trail("No fix", 2, located = false)
    val activity = trails()
    fun map(row: String): Bitmap {
      click(activity, row)
      click(activity, "View trail")
      val path = views(activity.window.decorView).filterIsInstance<PathView>().single()
      // The path view is drawn into a bitmap so its pixels can be counted by exact colour.
      return Bitmap.createBitmap(path.width, path.height, Bitmap.Config.ARGB_8888).also { path.draw(Canvas(it)) }
    }
    fun count(bitmap: Bitmap, color: Int) =
      IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }.count { it == color }
    val located = map("Buck  ·  3 spots")
    assertTrue(count(located, Color.RED) > 100)
    assertTrue(count(located, Color.CYAN) > 10)
    click(activity, "Back")
    // The first Back returns from the map to the detail page, the second to the list.
    click(activity, "Back")
    val none = map("No fix  ·  2 spots")
    // A trail whose spots have no location draws no red pixels, but white ones appear.
    assertEquals(0, count(none, Color.RED))
    assertTrue(count(none, Color.WHITE) > 10)
  }

  @Test
  fun shareGivesAFileProviderUriWhoseFileImportsBack() {
    val id = trail("Buck", 2)
    val activity = trails()
    click(activity, "Buck  ·  2 spots")
    click(activity, "Share trail file")
    val chooser = started(activity)!!
    // The chooser carries the real send intent as an extra.
    val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals("application/vnd.developer.bloodmark+json", send.type)
    val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    assertEquals("${app.packageName}.files", uri.authority)
    val bytes = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    repo.delete(id)
    // After the trail is deleted, importing the shared bytes adds one trail and restores both
    // spots under the same id.
    assertEquals(1, repo.import(bytes))
    assertEquals(2, repo.find(id)!!.getJSONArray("spots").length())
  }

  @Test
  fun trailFilesOpenByViewSendAndPickerWithDuplicatesAndBadFilesRefused() {
    val id = trail("Buck", 2)
    val export = repo.export(id)
    repo.delete(id)
    // A view intent on the exported file imports it, and the trail no longer counts as deleted.
    start(TrailsActivity::class.java, Intent(Intent.ACTION_VIEW, file(export)))
    assertEquals("Trail added", toast())
    assertFalse(repo.wasDeleted(id))
    start(TrailsActivity::class.java, Intent(Intent.ACTION_SEND).setType("application/vnd.developer.bloodmark+json")
      .putExtra(Intent.EXTRA_STREAM, file(export)))
    // Sending the same file again is refused, because the trail is already stored.
    assertEquals("Trail already on this phone", toast())
    // Deleted again so the picker import below has something to add.
    repo.delete(id)
    val activity = trails()
    click(activity, "Open shared trail")
    val pick = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
    // The picker's result is fed back by hand, since the document picker never runs.
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(file(export)))
    idle()
    assertEquals("Trail added", toast())
    assertEquals(listOf("Buck  ·  2 spots"), rows(activity))
    // A spot outside the globe fails validation, and nothing is stored.
    val count = repo.all().length()
    // The text replace turns each latitude that starts with 45 into 145, outside the ±90 range.
    val bad = String(export).replace("\"latitude\":45", "\"latitude\":145")
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(file(bad.toByteArray())))
    idle()
    assertTrue(toast()!!.startsWith("Could not complete action: "))
    // The refused import leaves the number of trails unchanged.
    assertEquals(count, repo.all().length())
  }

  @Test
  fun subscriptionRowFollowsTheEntitlement() {
    val activity = trails()
    // With no trail yet, no subscription row appears.
    assertFalse(screen(activity).any { it.startsWith("Subscri") })
    trail("Buck", 1)
    val current = trails()
    click(current, "Subscribe to mark every trail")
    assertEquals("Keep tracking with Bloodmark", shadowOf(dialog() as android.app.AlertDialog).title)
    dialog()!!.dismiss()
    // paid() caches an active subscription confirmed now, so the next list shows the manage row
    // that links to Play's subscriptions page.
    paid()
    val subscribed = trails()
    click(subscribed, "Subscription active · Manage")
    assertTrue(started(subscribed)!!.dataString!!.startsWith("https://play.google.com/store/account/subscriptions?sku=bloodmark_yearly"))
  }

  @Test
  fun paywallWithPlayUnavailableOffersNoPurchase() {
    trail("Buck", 1)
    val activity = trails()
    click(activity, "Subscribe to mark every trail")
    val dialog = dialog() as android.app.AlertDialog
    // At first the message ends with a checking note, so the test polls until Play has answered.
    waitFor { !dialogTexts()[1].endsWith("Checking Google Play…") }
    val message = dialogTexts()[1]
    assertTrue(message.contains("$14.99 a year"))
    assertTrue(message.endsWith("Can't reach Google Play right now. Connect to the internet to subscribe."))
    // With Play unreachable, the purchase button stays disabled.
    assertFalse(dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).isEnabled)
    // The neutral button tries again and reports the failure in a toast.
    dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick()
    waitFor { toast() != null }
    assertEquals("Can't reach Google Play. Connect to the internet and try again.", toast())
    clickDialog("Not now")
    assertFalse(dialog.isShowing)
  }
}
