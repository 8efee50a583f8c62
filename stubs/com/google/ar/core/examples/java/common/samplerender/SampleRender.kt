// Stand-in for the AR sample's SampleRender (com.google.ar.core.examples.java.common.samplerender):
// sets up the GLSurfaceView and hands its callbacks to the app's Renderer.
package com.google.ar.core.examples.java.common.samplerender

import android.content.res.AssetManager
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * This stub ignores assets, whereas the sample's SampleRender keeps the AssetManager to load
 * shaders and textures.
 */
class SampleRender(glSurfaceView: GLSurfaceView, renderer: Renderer, @Suppress("UNUSED_PARAMETER") assets: AssetManager) {
  interface Renderer {
    fun onSurfaceCreated(render: SampleRender)
    fun onSurfaceChanged(render: SampleRender, width: Int, height: Int)
    fun onDrawFrame(render: SampleRender)
  }

  init {
    glSurfaceView.preserveEGLContextOnPause = true
    glSurfaceView.setEGLContextClientVersion(3)
    glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
    glSurfaceView.setRenderer(object : GLSurfaceView.Renderer {
      override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES30.glEnable(GLES30.GL_BLEND)
        renderer.onSurfaceCreated(this@SampleRender)
      }

      override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES30.glViewport(0, 0, width, height)
        renderer.onSurfaceChanged(this@SampleRender, width, height)
      }

      override fun onDrawFrame(gl: GL10?) {
        GLES30.glClearColor(0f, 0f, 0f, 1f)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        renderer.onDrawFrame(this@SampleRender)
      }
    })
    glSurfaceView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
    glSurfaceView.setWillNotDraw(false)
  }
}
