package com.google.ar.core.examples.kotlin.helloar

import android.content.Intent
import android.widget.EditText
import java.io.File
import java.util.UUID
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test

class CloudTest : AppTest() {
  companion object {
    private lateinit var server: Process
    private lateinit var address: String

    /** The sync service stand-in, on a free port of this machine. */
    @BeforeClass @JvmStatic
    fun startServer() {
      server = ProcessBuilder("python3", "stubs/cloud_server.py").redirectErrorStream(true).start()
      address = server.inputStream.bufferedReader().readLine().removePrefix("listening on ")
    }

    @AfterClass @JvmStatic
    fun stopServer() {
      server.destroy()
    }
  }

  private val phones = mutableMapOf<String, Map<String, Any?>>()
  private var phone = "first"

  @Before
  fun pointAtServer() {
    System.setProperty("bloodmark.cloud.url", address)
  }

  /** Puts the first phone's data away and brings [name]'s back: a new phone starts empty. */
  private fun phone(name: String) {
    val checkpoints = app.getSharedPreferences("bloodmark_cloud_checkpoints", 0)
    phones[phone] = mapOf("trails" to repo.all().toString(), "deleted" to File(app.filesDir, "deleted.json").takeIf { it.exists() }?.readText(),
      "checkpoints" to checkpoints.all)
    clearData()
    phone = name
    val saved = phones[name] ?: return
    File(app.filesDir, "trails.json").writeText(saved["trails"] as String)
    (saved["deleted"] as String?)?.let { File(app.filesDir, "deleted.json").writeText(it) }
    checkpoints.edit().apply { (saved["checkpoints"] as Map<*, *>).forEach { (k, v) -> putString(k as String, v as String) } }.commit()
  }

  private fun signIn(email: String, password: String = "secret1"): TrailCloudActivity {
    BloodmarkCloudTransport().signOut()
    val activity = start(TrailCloudActivity::class.java)
    val (emailField, passwordField) = views(activity.window.decorView).filterIsInstance<EditText>()
    emailField.setText(email)
    passwordField.setText(password)
    click(activity, "Sign in")
    waitFor { screen(activity).any { it == "Sync saved trails" || it.startsWith("Could not sign in") } }
    return activity
  }

  private fun sync(activity: TrailCloudActivity): String {
    click(activity, "Sync saved trails")
    waitFor { "Syncing…" !in screen(activity) }
    return screen(activity).dropLast(1).last()
  }

  private fun spots(name: String) = (0 until repo.all().length()).map { repo.all().getJSONObject(it) }
    .single { it.getString("name") == name }.getJSONArray("spots").length()

  @Test
  fun wrongPasswordIsRefusedAndSignOutShowsTheForm() {
    val activity = signIn("hunter@example.com")
    assertTrue("Sync saved trails" in screen(activity))
    click(activity, "Sign out")
    assertTrue("Sign in" in screen(activity))
    assertEquals("Could not sign in: Wrong email or password", screen(signIn("hunter@example.com", "wrong")).dropLast(1).last())
  }

  @Test
  fun syncedTrailsReachASecondPhoneAndEditsGoBothWays() {
    val trails = trails()
    click(trails, "Sync with cloud account")
    assertEquals(TrailCloudActivity::class.java.name, started(trails)!!.component!!.className)
    trail("Buck", 2)
    assertEquals("Saved trails are up to date.", sync(signIn("two@example.com")))

    phone("second")
    assertEquals("Saved trails are up to date.", sync(signIn("two@example.com")))
    assertEquals(listOf("Buck"), (0 until repo.all().length()).map { repo.all().getJSONObject(it).getString("name") })
    assertEquals(2, spots("Buck"))
    repo.addSpot(repo.all().getJSONObject(0).getString("id"), null)
    sync(signIn("two@example.com"))

    phone("first")
    assertEquals("Saved trails are up to date.", sync(signIn("two@example.com")))
    assertEquals(3, spots("Buck"))
    // Drafts stay on the phone they were made on.
    assertTrue(repo.find(repo.startupDraft())!!.getBoolean("isDraft"))
  }

  @Test
  fun editsOnBothPhonesConflictAndDeletedTrailsStayDeleted() {
    val id = trail("Doe", 1)
    sync(signIn("three@example.com"))
    phone("second")
    sync(signIn("three@example.com"))
    repo.addSpot(id, null)
    sync(signIn("three@example.com"))
    phone("first")
    repo.addSpot(id, null)
    repo.addSpot(id, null)
    assertEquals("1 trail(s) changed on both devices. Neither copy was replaced.", sync(signIn("three@example.com")))
    assertEquals(3, spots("Doe"))
    repo.delete(id)
    sync(signIn("three@example.com"))
    assertFalse((0 until repo.all().length()).any { repo.all().getJSONObject(it).getString("name") == "Doe" })
  }

  @Test
  fun aTrailWithALowercaseIdStaysOneSyncedTrail() {
    val activity = signIn("four@example.com")
    val transport = BloodmarkCloudTransport()
    val uid = transport.userID()!!
    val id = UUID.randomUUID().toString()
    transport.save(uid, id, mapOf("ownerUid" to uid, "name" to "Stag", "createdAt" to "2026-11-01T06:00:00Z", "spots" to listOf<Any>()), null)
    sync(activity)
    assertEquals("Saved trails are up to date.", sync(activity))
    repo.addSpot(id, null)
    assertEquals("Saved trails are up to date.", sync(activity))
    assertEquals(listOf(id), transport.readAll(uid).keys.toList())
    assertEquals(1, (transport.readAll(uid)[id]!!["spots"] as List<*>).size)
  }
}
