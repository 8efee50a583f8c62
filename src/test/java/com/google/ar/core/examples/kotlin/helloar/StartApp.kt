package com.google.ar.core.examples.kotlin.helloar

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test

/**
 * The app's start here, where Robolectric is its host: launches TrailsActivity as the launcher
 * does, prints the texts of the screen and of any dialog showing, and writes target/start.png.
 * Run it with `mvn test -Dtest=StartApp`.
 */
class StartApp : AppTest() {
  @Test
  fun start() {
    val activity = start(TrailsActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
    val screen = activity.window.decorView
    println("Screen:")
    texts(screen).forEach { println("  $it") }
    val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    screen.draw(canvas)
    dialog()?.window?.decorView?.let { window ->
      println("Dialog:")
      texts(window).forEach { println("  $it") }
      canvas.drawARGB(128, 0, 0, 0)
      canvas.translate((screen.width - window.width) / 2f, (screen.height - window.height) / 2f)
      window.draw(canvas)
    }
    File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Wrote target/start.png")
  }
}
