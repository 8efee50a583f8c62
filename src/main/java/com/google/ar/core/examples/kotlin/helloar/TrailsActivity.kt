/*
 * Builds every screen in code by assembling a vertical layout and calling setContentView each time
 * the user moves between the trail list, a single trail and its path view. Trails come from
 * TrailRepository as JSON objects with id, name, spots and an optional isDraft flag, and the list,
 * detail, delete and share actions all look them up by id. Files arrive through the launch intent,
 * onNewIntent or the document picker result, and all three routes go through handleIntent, which
 * reads the bytes and passes them to the repository import. Opening AR may first wait on a
 * location permission request, with the chosen trail held in pendingTrail until the result
 * arrives.
 */
package com.google.ar.core.examples.kotlin.helloar

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Lists the saved trails and handles trail files opened or shared into the app.
 */
class TrailsActivity : Activity() {
  private lateinit var repo: TrailRepository
  /**
   * Dark background colour given to each screen built by column().
   */
  private val green = Color.rgb(8, 27, 19)

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    repo = TrailRepository.get(this)
    // An opened or shared file is imported instead of running the startup flow, and onResume still
    // draws the list afterwards.
    if (intent?.data != null || intent?.action == Intent.ACTION_SEND) return handleIntent(intent)
    // The state == null check keeps a recreated activity, such as after rotation, from opening AR
    // again, so only a fresh plain launch goes straight into AR on a startup draft.
    if (state == null && (intent?.action == null || intent?.action == Intent.ACTION_MAIN)) {
      val prefs = getSharedPreferences("bloodmark", MODE_PRIVATE)
      // If creating the startup draft fails, the error is shown and the activity stays on the
      // list.
      val start = { try { openAR(repo.startupDraft()) } catch (e: Exception) { showError(e) } }
      // The notice is shown once. The dialog cannot be cancelled, so the user must pick a button,
      // and both buttons record arNoticeShown. The privacy button opens the privacy page instead
      // of AR.
      if (!prefs.getBoolean("arNoticeShown", false)) AlertDialog.Builder(this)
        .setTitle("Before you start")
        .setMessage(AR_NOTICE)
        .setNeutralButton("Bloodmark privacy") { _, _ -> prefs.edit().putBoolean("arNoticeShown", true).apply(); openPrivacy() }
        .setPositiveButton("Continue") { _, _ -> prefs.edit().putBoolean("arNoticeShown", true).apply(); start() }
        .setCancelable(false).show()
      else start()
    }
  }

  override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handleIntent(intent) }
  override fun onResume() {
    super.onResume()
    showTrails()
    val billing = Billing.get(this)
    val before = billing.isSubscribed
    // The list is drawn from the current subscription state first. It is redrawn only if the
    // refresh changed that state and the activity is not finishing.
    billing.refresh { if (!isFinishing && billing.isSubscribed != before) showTrails() }
  }

  private fun text(s: String, size: Float = 16f) = TextView(this).apply {
    text = s
    textSize = size
    setTextColor(Color.WHITE)
    setPadding(0, 12, 0, 12)
  }

  private fun button(s: String, action: () -> Unit) = Button(this).apply {
    text = s
    isAllCaps = false
    setOnClickListener { action() }
  }

  private fun column() = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(32, 32, 32, 32)
    setBackgroundColor(green)
  }

  /**
   * Rebuilds the whole list screen from scratch. It runs on resume, after a delete, after the
   * picker result, from Back and from the paywall callback.
   */
  private fun showTrails() {
    val screen = column()
    screen.addView(text("Bloodmark", 30f))
    screen.addView(text("Trails", 22f))
    screen.addView(button("Start a new trail") {
      try { openAR(repo.createDraft()) } catch (e: Exception) { showError(e) }
    })
    screen.addView(button("Receive via Bluetooth") {
      startActivity(Intent(this, BluetoothTrailActivity::class.java).putExtra("mode", "receive"))
    })
    screen.addView(button("Open shared trail") {
      startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 12)
    })
    screen.addView(button("Sync with cloud account") {
      startActivity(Intent(this, TrailCloudActivity::class.java))
    })
    val billing = Billing.get(this)
    when {
      billing.isSubscribed -> screen.addView(button("Subscription active · Manage") { Paywall.manageSubscription(this) })
      // No subscription button appears when there is no subscription and freeTrailID() returns
      // null.
      billing.freeTrailID() != null -> screen.addView(button("Subscribe to mark every trail") { Paywall.show(this) { showTrails() } })
    }

    // If reading fails, this returns before setContentView, so the previous content stays on
    // screen.
    val trails = try { repo.all() } catch (e: Exception) { Toast.makeText(this, "Could not read saved trails", Toast.LENGTH_LONG).show(); return }
    if (trails.length() == 0) screen.addView(text("Create a trail for each deer."))
    else screen.addView(text("Swipe a trail sideways to delete it.", 13f))
    // Walks the array backwards so the last stored trail is listed first. With three trails, the
    // order is index 2, 1, 0.
    for (i in trails.length() - 1 downTo 0) {
      val t = trails.getJSONObject(i); val id = t.getString("id")
      // The row's done callback is passed to confirmDelete as the action that runs when the dialog
      // closes without deleting.
      screen.addView(SwipeRow(this, button("${t.getString("name")}  ·  ${t.getJSONArray("spots").length()} spots") { showTrail(id) }) { done ->
        confirmDelete(id, done)
      })
    }
    screen.addView(privacyNotice())
    setContentView(ScrollView(this).apply { addView(screen) })
  }

  private fun privacyNotice() = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(0, 40, 0, 0)
    addView(TextView(this@TrailsActivity).apply {
      text = AR_NOTICE
      textSize = 12f
      setTextColor(Color.rgb(196, 210, 197))
    })
    addView(TextView(this@TrailsActivity).apply {
      text = "Bloodmark privacy"
      textSize = 14f
      setTextColor(Color.WHITE)
      paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
      setPadding(0, 16, 0, 16)
      // Converts a 48dp minimum height to pixels. For example, density 2 gives 96 px.
      minHeight = (48 * resources.displayMetrics.density).toInt()
      gravity = Gravity.CENTER_VERTICAL
      setOnClickListener { openPrivacy() }
    })
  }

  /**
   * If no app can handle the link, the address is shown in a toast instead.
   */
  private fun openPrivacy() = try {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL)))
  } catch (e: Exception) {
    Toast.makeText(this, PRIVACY_URL, Toast.LENGTH_LONG).show()
  }

  private fun newTrail() {
    val input = EditText(this).apply { hint = "Deer or trail name" }
    AlertDialog.Builder(this).setTitle("New trail").setView(input)
      .setNegativeButton("Cancel", null)
      .setPositiveButton("Create") { _, _ ->
        val name = input.text.toString().trim()
        // A blank or whitespace-only name creates nothing, and the dialog just closes.
        if (name.isNotEmpty()) try { showTrail(repo.create(name)) } catch (e: Exception) { showError(e) }
      }.show()
  }

  private fun showTrail(id: String) {
    // If the id no longer exists, this returns without changing the current screen.
    val trail = repo.find(id) ?: return
    val screen = column()
    screen.addView(text(trail.getString("name"), 26f))
    screen.addView(text("${trail.getJSONArray("spots").length()} spots"))
    screen.addView(button("Mark spots in AR") {
      // Either fine or coarse location permission is enough to skip the request.
      val locationGranted =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
      if (locationGranted) openAR(id)
      else {
        // Ask for location first; AR opens once the permission result arrives.
        pendingTrail = id
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 11)
      }
    })
    screen.addView(button("View trail") { showPath(id) })
    screen.addView(button("Send via Bluetooth") {
      startActivity(Intent(this, BluetoothTrailActivity::class.java).putExtra("mode", "send").putExtra("trailID", id))
    })
    screen.addView(button("Share trail file") { share(id) })
    // Nothing needs to run on cancel here, because the detail screen stays as it is.
    screen.addView(button("Delete trail") { confirmDelete(id) {} })
    screen.addView(button("Back") { showTrails() })
    setContentView(screen)
  }

  // Keeps the trail until the user confirms; cancelled runs when the dialog closes without deleting.
  private fun confirmDelete(id: String, cancelled: () -> Unit) {
    val trail = repo.find(id) ?: return
    // Drafts are referred to generically, not by their stored name.
    val name = if (trail.optBoolean("isDraft", false)) "this unsaved trail" else "“${trail.getString("name")}”"
    // Set inside the positive handler, which runs before the dialog's dismiss, so a confirmed
    // delete does not also run cancelled.
    var deleted = false
    AlertDialog.Builder(this).setTitle("Delete $name?")
      .setMessage("${if (trail.getJSONArray("spots").length() == 1) "Its 1 spot is" else "Its ${trail.getJSONArray("spots").length()} spots are"} removed from this phone. This can't be undone.")
      .setNegativeButton("Cancel", null)
      .setPositiveButton("Delete trail") { _, _ -> deleted = true; try { repo.delete(id); showTrails() } catch (e: Exception) { showError(e) } }
      .setOnDismissListener { if (!deleted) cancelled() }.show()
  }

  /**
   * Trail waiting on the location permission result. It is null when no request is outstanding.
   */
  private var pendingTrail: String? = null
  private fun openAR(id: String) = startActivity(Intent(this, HelloArActivity::class.java).putExtra("trailID", id))
  override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, grants: IntArray) {
    super.onRequestPermissionsResult(code, permissions, grants)
    // 11 matches the request code used in showTrail. The grant results are not checked.
    if (code == 11) {
      // If denied, AR still opens.
      pendingTrail?.let(::openAR)
      // Cleared so that a later result cannot reopen the same trail.
      pendingTrail = null
    }
  }

  private fun showPath(id: String) {
    val trail = repo.find(id) ?: return
    val screen = column()
    screen.addView(text(trail.getString("name"), 24f))
    screen.addView(text("Approximate phone locations; blue shows a possible direction.", 14f))
    // Height 0 with weight 1 lets the path view fill the space left above the Back button.
    screen.addView(PathView(this, trail), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    screen.addView(button("Back") { showTrail(id) })
    setContentView(screen)
  }

  private fun share(id: String) = try {
    // The export is written under cacheDir/share with a fixed name, so each share overwrites the
    // previous one. FileProvider throws unless the packageName.files authority covers that
    // directory.
    val directory = File(cacheDir, "share").apply { mkdirs() }
    val file = File(directory, "trail.bloodmark").apply { writeBytes(repo.export(id)) }
    val stream = FileProvider.getUriForFile(this, "$packageName.files", file)
    // The read grant lets the receiving app open the content URI.
    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("application/vnd.developer.bloodmark+json")
      .putExtra(Intent.EXTRA_STREAM, stream).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share trail"))
  } catch (e: Exception) { showError(e) }

  @Deprecated("Uses Android document picker")
  override fun onActivityResult(code: Int, result: Int, data: Intent?) {
    super.onActivityResult(code, result, data)
    // 12 is the request code from the Open shared trail button. A cancelled picker changes
    // nothing.
    if (code == 12 && result == RESULT_OK) { handleIntent(data); showTrails() }
  }

  private fun handleIntent(intent: Intent?) {
    // ACTION_SEND carries the file in EXTRA_STREAM, while an opened file arrives as intent data.
    val uri = if (intent?.action == Intent.ACTION_SEND) intent?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) else intent?.data
    if (uri != null) try {
      val document = contentResolver.openInputStream(uri)?.use { input ->
        val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
        // require throws once the total would pass 10,000,000 bytes, and showError reports it. For
        // example, 9,995,000 bytes already read plus an 8192-byte chunk gives 10,003,192, so
        // reading stops before the whole file is buffered.
        while (true) { val n = input.read(buffer); if (n < 0) break; require(output.size() + n <= 10_000_000); output.write(buffer, 0, n) }
        output.toByteArray()
      } ?: error("Unable to read file")
      // A result of zero is reported as the trail already being on this phone.
      val added = repo.import(document)
      Toast.makeText(this, if (added > 0) "Trail added" else "Trail already on this phone", Toast.LENGTH_LONG).show()
      // The URI and stream are cleared only after a successful import, so a later read of this
      // same intent finds no file to import again.
      intent?.data = null; intent?.removeExtra(Intent.EXTRA_STREAM)
    } catch (e: Exception) { showError(e) }
  }

  /**
   * Caught failures in the actions are reported as a long toast showing the exception's localized
   * message.
   */
  private fun showError(e: Exception) =
    Toast.makeText(this, "Could not complete action: ${e.localizedMessage}", Toast.LENGTH_LONG).show()

  companion object {
    const val AR_NOTICE = "This application runs on Google Play Services for AR (ARCore), which is provided by Google and governed by the Google Privacy Policy."
    const val PRIVACY_URL = "https://www.developer.example/bloodmark/privacy/"
  }
}
