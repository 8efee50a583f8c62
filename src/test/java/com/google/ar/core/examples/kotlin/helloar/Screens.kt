package com.google.ar.core.examples.kotlin.helloar

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Shared setup of the tests: a new install for each, and ways to read and touch the screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
  val app: Application get() = RuntimeEnvironment.getApplication()
  val repo get() = TrailRepository.get(app)

  @Before
  fun newInstall() {
    // The app's singletons outlive one test in this JVM; a new install starts without them.
    for ((type, field) in listOf(TrailRepository::class.java to "shared", Billing::class.java to "shared",
      Paywall::class.java to "showing", BloodmarkCloudTransport::class.java to "user")) {
      type.getDeclaredField(field).apply { isAccessible = true }.set(null, if (field == "showing") false else null)
    }
    System.clearProperty("arcore.stub.image")
    System.clearProperty("arcore.stub.yaw")
  }

  /** Clears the app's data, as on a second phone. */
  fun clearData() {
    app.filesDir.listFiles()?.forEach { it.deleteRecursively() }
    app.getSharedPreferences("bloodmark", 0).edit().clear().commit()
    app.getSharedPreferences("bloodmark_cloud_checkpoints", 0).edit().clear().commit()
    TrailRepository::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
  }

  fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  /** Runs the main looper until [done] holds, for work that other threads finish. */
  fun waitFor(done: () -> Boolean) {
    repeat(200) { if (done()) return; idle(50); Thread.sleep(25) }
    throw AssertionError("Timed out")
  }

  fun <T : Activity> start(type: Class<T>, intent: Intent = Intent()): T =
    Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get().also { idle() }

  /** The trails screen as the launcher starts it after the first start, with the AR screen that it opens on its draft closed. */
  fun trails(): TrailsActivity {
    app.getSharedPreferences("bloodmark", 0).edit().putBoolean("arNoticeShown", true).commit()
    return start(TrailsActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
      .also { started(it) }
  }

  /** A saved trail with [spots] spots, located near 45 N 93 W when [located]. */
  fun trail(name: String, spots: Int = 0, located: Boolean = true): String {
    val id = repo.create(name)
    repeat(spots) { i ->
      repo.addSpot(id, if (!located) null else Location("gps").apply {
        latitude = 45.0 + i * 0.0001; longitude = -93.0; accuracy = 5f
      })
    }
    return id
  }

  /** [view] and all the views below it, in drawing order. */
  fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

  fun texts(view: View): List<String> =
    views(view).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.filter { it.isNotEmpty() }

  fun find(view: View, text: String): View? =
    views(view).firstOrNull { it is TextView && it.text.toString() == text && it.isShown }

  fun click(activity: Activity, text: String) {
    check(find(activity.window.decorView, text)!!.performClick())
    idle()
  }

  fun screen(activity: Activity) = texts(activity.window.decorView)

  fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

  fun dialogTexts() = dialog()?.let { texts(it.window!!.decorView) } ?: emptyList()

  fun clickDialog(text: String) {
    check(find(dialog()!!.window!!.decorView, text)!!.performClick())
    idle()
  }

  fun toast(): String? = ShadowToast.getTextOfLatestToast()

  fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
}

/** Sets the billing cache to a subscription confirmed now; only tests do this. */
fun AppTest.paid() {
  app.getSharedPreferences("bloodmark", 0).edit().putBoolean("subActive", true)
    .putLong("subConfirmedAt", System.currentTimeMillis()).commit()
}
