/*
 * Builds a small account screen in code for syncing saved trails. Each call to show() rebuilds the
 * whole layout. It shows either an email and password form or the sync and sign-out controls,
 * depending on whether the transport reports a user ID. Sign-in and sync run on one background
 * thread and post their results to the status label through runOnUiThread. If creating the
 * transport or the first layout throws, the activity just finishes.
 */
package com.google.ar.core.examples.kotlin.helloar

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.Executors

class TrailCloudActivity : Activity() {
  private lateinit var transport: BloodmarkCloudTransport
  /**
   * A single thread means sign-in and sync requests run one at a time, in the order they were
   * clicked.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private lateinit var root: LinearLayout
  /**
   * This field is replaced on every show(). Click handlers read it when they run, so they always
   * update the label currently on screen.
   */
  private lateinit var status: TextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    try {
      transport = BloodmarkCloudTransport()
      show()
    } catch (error: Exception) {
      finish()
    }
  }

  private fun label(text: String): TextView =
    TextView(this).apply {
      this.text = text
      setTextColor(Color.WHITE)
      textSize = 16f
      setPadding(0, 12, 0, 12)
    }

  private fun button(text: String, action: () -> Unit): Button =
    Button(this).apply {
      this.text = text
      isAllCaps = false
      setOnClickListener { action() }
    }

  private fun show() {
    root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(32, 32, 32, 32)
      setBackgroundColor(Color.rgb(8, 27, 19))
    }
    root.addView(label("AcreHuddle sync").apply { textSize = 24f })

    // A null user ID is treated as signed out.
    if (transport.userID() == null) {
      val email = EditText(this).apply {
        hint = "Email"
        inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
      }
      val password = EditText(this).apply {
        hint = "Password"
        inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
      }
      root.addView(email)
      root.addView(password)
      root.addView(button("Sign in") {
        val typedEmail = email.text.toString().trim()
        val typedPassword = password.text.toString()
        // The field is cleared right away; the value to send has already been copied into
        // typedPassword.
        password.text.clear()
        status.text = "Signing in…"
        executor.execute {
          try {
            transport.signIn(typedEmail, typedPassword)
            // After a successful sign-in, the screen is rebuilt on the UI thread so the sync
            // controls appear.
            runOnUiThread { show() }
          } catch (error: Exception) {
            runOnUiThread { status.text = "Could not sign in: ${error.localizedMessage}" }
          }
        }
      })
    } else {
      root.addView(label("Saved trails sync with this AcreHuddle account. Unsaved trails stay on this phone."))
      root.addView(button("Sync saved trails") {
        status.text = "Syncing…"
        executor.execute {
          try {
            // Each sync creates a new coordinator and passes this activity to it.
            val result = TrailCloudCoordinator(this, transport).sync()
            runOnUiThread {
              // A conflict count above zero is reported as trails edited on both sides, with
              // neither copy overwritten.
              status.text = if (result.conflicts == 0) "Saved trails are up to date."
              else "${result.conflicts} trail(s) changed on both devices. Neither copy was replaced."
            }
          } catch (error: Exception) {
            runOnUiThread { status.text = "Sync did not finish: ${error.localizedMessage}" }
          }
        }
      })
      root.addView(button("Sign out") {
        // Sign-out runs on the UI thread, not the executor, and the screen is rebuilt straight
        // after.
        transport.signOut()
        show()
      })
    }
    // The label is created before any button can be clicked, so the handlers above never find it
    // uninitialised.
    status = label("")
    root.addView(status)
    root.addView(button("Done") { finish() })
    setContentView(root)
  }

  override fun onDestroy() {
    // Shutdown refuses new tasks, but tasks already submitted still run to the end.
    executor.shutdown()
    super.onDestroy()
  }
}
