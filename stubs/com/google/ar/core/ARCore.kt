// Stand-in for ARCore (com.google.ar.core), a device service that can't be had here. Only the
// members that the app calls, written from those callers. The "device" it simulates: the camera
// at the origin looking along -z (turned about the vertical axis by the system property
// arcore.stub.yaw, in degrees), level ground 1.4 m below it, found as a tracking Plane after the
// first few frames, a 60 degree vertical field of view at the display's aspect. The CPU camera
// image is a plain ground picture, or the PNG that the system property arcore.stub.image names.
package com.google.ar.core

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.media.Image
import android.opengl.Matrix
import android.view.MotionEvent
import com.google.ar.core.exceptions.CameraNotAvailableException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

enum class TrackingState { TRACKING, PAUSED, STOPPED }

class Config {
  enum class LightEstimationMode { AMBIENT_INTENSITY, ENVIRONMENTAL_HDR }
  enum class DepthMode { DISABLED, AUTOMATIC }
  enum class InstantPlacementMode { DISABLED, LOCAL_Y_UP }
  enum class FlashMode { OFF, TORCH }

  var lightEstimationMode = LightEstimationMode.AMBIENT_INTENSITY
  var depthMode = DepthMode.DISABLED
  var instantPlacementMode = InstantPlacementMode.DISABLED
  var flashMode = FlashMode.OFF

  internal fun copy() = Config().also {
    it.lightEstimationMode = lightEstimationMode; it.depthMode = depthMode
    it.instantPlacementMode = instantPlacementMode; it.flashMode = flashMode
  }
}

class CameraConfig internal constructor(val cameraId: String)

class Pose(private val translation: FloatArray) {
  fun tx() = translation[0]
  fun ty() = translation[1]
  fun tz() = translation[2]
}

interface Trackable {
  val trackingState: TrackingState
}

class Plane internal constructor(private val session: Session) : Trackable {
  override val trackingState get() = if (session.planeFound) TrackingState.TRACKING else TrackingState.PAUSED
  /** The ground has no edge. */
  fun isPoseInPolygon(pose: Pose) = pose.ty() <= -Session.GROUND_DEPTH + 0.001f
}

class InstantPlacementPoint internal constructor() : Trackable {
  override val trackingState = TrackingState.TRACKING
}

class Anchor internal constructor(val pose: Pose) {
  var trackingState = TrackingState.TRACKING
    private set
  fun detach() { trackingState = TrackingState.STOPPED }
}

class HitResult internal constructor(val trackable: Trackable, val hitPose: Pose) {
  fun createAnchor() = Anchor(hitPose)
}

class Camera internal constructor(private val session: Session) {
  val trackingState get() = if (session.frames > 0) TrackingState.TRACKING else TrackingState.PAUSED
  val pose = Pose(floatArrayOf(0f, 0f, 0f))
  fun getViewMatrix(dest: FloatArray, offset: Int) = Matrix.setRotateM(dest, offset, -session.yaw, 0f, 1f, 0f)
  fun getProjectionMatrix(dest: FloatArray, offset: Int, near: Float, far: Float) =
    Matrix.perspectiveM(dest, offset, Session.FIELD_OF_VIEW, session.aspect, near, far)
}

class Frame internal constructor(private val session: Session) {
  val camera = Camera(session)

  fun hitTest(tap: MotionEvent): List<HitResult> {
    val ray = session.ray(tap.x / session.width, tap.y / session.height)
    // Only rays that point below the horizon meet the ground.
    if (!session.planeFound || ray[1] >= 0f) return emptyList()
    val t = -Session.GROUND_DEPTH / ray[1]
    return listOf(HitResult(session.plane, Pose(floatArrayOf(ray[0] * t, ray[1] * t, ray[2] * t))))
  }

  fun hitTestInstantPlacement(x: Float, y: Float, approximateDistanceMeters: Float): List<HitResult> {
    val ray = session.ray(x / session.width, y / session.height)
    val length = sqrt(ray[0] * ray[0] + ray[1] * ray[1] + ray[2] * ray[2])
    val t = approximateDistanceMeters / length
    return listOf(HitResult(InstantPlacementPoint(), Pose(floatArrayOf(ray[0] * t, ray[1] * t, ray[2] * t))))
  }

  /** YUV_420_888 image of what the camera sees. */
  fun acquireCameraImage(): Image {
    val width = 160; val height = 120
    val picture = System.getProperty("arcore.stub.image")?.let { java.io.File(it).inputStream().use(BitmapFactory::decodeStream) }
    val y = ByteArray(width * height); val u = ByteArray(width * height / 4); val v = ByteArray(width * height / 4)
    for (row in 0 until height) for (column in 0 until width) {
      val color = if (picture != null) {
        picture.getPixel(column * picture.width / width, row * picture.height / height)
      } else if (session.ray((column + 0.5f) / width, (row + 0.5f) / height)[1] < 0f) {
        GROUND
      } else {
        SKY
      }
      val r = Color.red(color); val g = Color.green(color); val b = Color.blue(color)
      y[row * width + column] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().coerceIn(0, 255).toByte()
      if (row % 2 == 0 && column % 2 == 0) {
        val index = row / 2 * (width / 2) + column / 2
        u[index] = (128 - 0.168736 * r - 0.331264 * g + 0.5 * b).toInt().coerceIn(0, 255).toByte()
        v[index] = (128 + 0.5 * r - 0.418688 * g - 0.081312 * b).toInt().coerceIn(0, 255).toByte()
      }
    }
    return StubImage(ImageFormat.YUV_420_888, width, height, arrayOf(
      StubPlane(ByteBuffer.wrap(y), width, 1), StubPlane(ByteBuffer.wrap(u), width / 2, 1),
      StubPlane(ByteBuffer.wrap(v), width / 2, 1)))
  }

  /** DEPTH16 image: the depth of the ground in millimetres at each pixel, 0 where there is none. */
  fun acquireDepthImage16Bits(): Image {
    val width = 80; val height = 60
    val buffer = ByteBuffer.allocate(width * height * 2).order(ByteOrder.nativeOrder())
    for (row in 0 until height) for (column in 0 until width) {
      val ray = session.ray((column + 0.5f) / width, (row + 0.5f) / height)
      // The camera-space ray has a z of -1, so t is the depth along the view axis.
      val millimetres = if (ray[1] < 0f) (-Session.GROUND_DEPTH / ray[1] * 1000f) else 0f
      buffer.putShort(if (millimetres < 65_000f) millimetres.toInt().toShort() else 0)
    }
    buffer.rewind()
    return StubImage(ImageFormat.DEPTH16, width, height, arrayOf(StubPlane(buffer, width * 2, 2)))
  }

  private companion object {
    val GROUND = Color.rgb(112, 96, 64)
    val SKY = Color.rgb(170, 190, 210)
  }
}

private class StubImage(
  private val format: Int,
  private val width: Int,
  private val height: Int,
  private val planes: Array<Image.Plane>,
) : Image() {
  override fun getFormat() = format
  override fun getWidth() = width
  override fun getHeight() = height
  override fun getTimestamp() = 0L
  override fun getTransform() = 0
  override fun getScalingMode() = 0
  override fun getPlanes() = planes
  override fun close() {}
}

private class StubPlane(private val buffer: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) : Image.Plane() {
  override fun getRowStride() = rowStride
  override fun getPixelStride() = pixelStride
  override fun getBuffer(): ByteBuffer = buffer
}

class Session(@Suppress("UNUSED_PARAMETER") context: Context) {
  private var current = Config()
  private var resumed = false
  private var closed = false
  internal var frames = 0
  internal var width = 1080f
  internal var height = 1920f
  internal val aspect get() = width / height
  internal val yaw get() = System.getProperty("arcore.stub.yaw")?.toFloatOrNull() ?: 0f
  internal val planeFound get() = frames >= 3
  internal val plane = Plane(this)

  val config: Config get() = current.copy()
  fun configure(config: Config) { current = config.copy() }
  fun isDepthModeSupported(mode: Config.DepthMode) = true
  fun getCameraConfig() = CameraConfig("0")
  fun resume() { check(!closed); resumed = true }
  fun pause() { resumed = false }
  fun close() { resumed = false; closed = true }
  fun setCameraTextureName(name: Int) {}
  fun setDisplayGeometry(rotation: Int, width: Int, height: Int) {
    this.width = width.toFloat(); this.height = height.toFloat()
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : Trackable> getAllTrackables(type: Class<T>): Collection<T> =
    if (type.isInstance(plane) && planeFound) listOf(plane as T) else emptyList()

  fun update(): Frame {
    if (!resumed) throw CameraNotAvailableException()
    frames++
    return Frame(this)
  }

  /** World-space ray through the point (x, y) of the screen, both 0..1 from the top left. */
  internal fun ray(x: Float, y: Float): FloatArray {
    val half = tan(Math.toRadians(FIELD_OF_VIEW / 2.0)).toFloat()
    val cameraX = (2f * x - 1f) * half * aspect
    val cameraY = (1f - 2f * y) * half
    val angle = Math.toRadians(yaw.toDouble())
    // Turning by yaw about +y: the camera's -z axis becomes (-sin, 0, -cos).
    return floatArrayOf(
      (cameraX * cos(angle) - sin(angle)).toFloat(), cameraY, (-cameraX * sin(angle) - cos(angle)).toFloat())
  }

  internal companion object {
    const val GROUND_DEPTH = 1.4f
    const val FIELD_OF_VIEW = 60f
  }
}
