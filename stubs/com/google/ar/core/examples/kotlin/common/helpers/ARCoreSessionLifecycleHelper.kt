// Stand-in for the AR sample's ARCoreSessionLifecycleHelper
// (com.google.ar.core.examples.kotlin.common.helpers): runs an ARCore Session with the lifecycle.
package com.google.ar.core.examples.kotlin.common.helpers

import android.app.Activity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.ar.core.Session
import com.google.ar.core.examples.java.common.helpers.CameraPermissionHelper

class ARCoreSessionLifecycleHelper(val activity: Activity) : DefaultLifecycleObserver {
  var session: Session? = null
    private set

  /** Called with the exception when the session can't be created or resumed. */
  var exceptionCallback: ((Exception) -> Unit)? = null

  /** Called before each resume of the session, to configure it. */
  var beforeSessionResume: ((Session) -> Unit)? = null

  override fun onResume(owner: LifecycleOwner) {
    if (!CameraPermissionHelper.hasCameraPermission(activity)) {
      CameraPermissionHelper.requestCameraPermission(activity)
      return
    }
    try {
      val session = session ?: Session(activity).also { session = it }
      beforeSessionResume?.invoke(session)
      session.resume()
    } catch (e: Exception) {
      exceptionCallback?.invoke(e)
    }
  }

  override fun onPause(owner: LifecycleOwner) {
    session?.pause()
  }

  override fun onDestroy(owner: LifecycleOwner) {
    session?.close()
    session = null
  }
}
