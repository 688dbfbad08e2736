// Stand-in for ARCore (a device service: camera tracking). The device's state (camera pose,
// tracking state, detected planes) is set from outside; hit tests cast a real ray from the camera
// through the pixel onto the horizontal planes. A session can't start without FEATURE_CAMERA_AR.
package com.google.ar.core

import android.content.Context
import android.content.pm.PackageManager
import kotlin.math.abs
import kotlin.math.tan

enum class TrackingState { TRACKING, PAUSED, STOPPED }

class Pose(private val translation: FloatArray, private val rotation: FloatArray) {
  fun tx() = translation[0]
  fun ty() = translation[1]
  fun tz() = translation[2]

  /** Rotates v by the unit quaternion (x, y, z, w): v + 2w(q×v) + 2q×(q×v). */
  fun rotateVector(v: FloatArray): FloatArray {
    val (x, y, z, w) = rotation
    val cx = y * v[2] - z * v[1]; val cy = z * v[0] - x * v[2]; val cz = x * v[1] - y * v[0]
    return floatArrayOf(
      v[0] + 2 * (w * cx + y * cz - z * cy),
      v[1] + 2 * (w * cy + z * cx - x * cz),
      v[2] + 2 * (w * cz + x * cy - y * cx))
  }

  fun inverse(): Pose {
    val q = floatArrayOf(-rotation[0], -rotation[1], -rotation[2], rotation[3])
    val t = Pose(FloatArray(3), q).rotateVector(translation)
    return Pose(floatArrayOf(-t[0], -t[1], -t[2]), q)
  }
}

interface Trackable

class Plane(val type: Type, val centerPose: Pose, val extentX: Float, val extentZ: Float) : Trackable {
  enum class Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING }

  /**
   * Tests a rectangle of extentX by extentZ around the centre, where ARCore tests the plane's
   * polygon.
   */
  fun isPoseInPolygon(pose: Pose): Boolean {
    val local = centerPose.inverse().rotateVector(
      floatArrayOf(pose.tx() - centerPose.tx(), 0f, pose.tz() - centerPose.tz()))
    return abs(local[0]) <= extentX / 2 && abs(local[2]) <= extentZ / 2
  }
}

class HitResult(val trackable: Trackable, val hitPose: Pose)

class Anchor(val pose: Pose) {
  var trackingState = TrackingState.TRACKING
    private set

  fun detach() { trackingState = TrackingState.STOPPED }
}

class Camera(val trackingState: TrackingState, val displayOrientedPose: Pose)

class Frame(val camera: Camera, private val planes: List<Plane>, private val width: Int, private val height: Int) {
  /** Hits of the ray through pixel (x, y) on each (horizontal, unbounded) plane, nearest first. */
  fun hitTest(x: Float, y: Float): List<HitResult> {
    val pose = camera.displayOrientedPose
    val focal = height / 2f / tan(Math.toRadians(VERTICAL_FOV / 2)).toFloat()
    val dir = pose.rotateVector(floatArrayOf((x - width / 2f) / focal, (height / 2f - y) / focal, -1f))
    return planes.map { it to (it.centerPose.ty() - pose.ty()) / dir[1] }
      .filter { (_, t) -> t > 0f && t.isFinite() }
      .sortedBy { it.second }
      .map { (plane, t) ->
        HitResult(plane, Pose(floatArrayOf(pose.tx() + t * dir[0], plane.centerPose.ty(), pose.tz() + t * dir[2]),
          floatArrayOf(0f, 0f, 0f, 1f)))
      }
  }

  companion object { const val VERTICAL_FOV = 60.0 }
}

class Config {
  enum class PlaneFindingMode { DISABLED, HORIZONTAL }
  enum class LightEstimationMode { DISABLED, ENVIRONMENTAL_HDR }
  enum class FocusMode { FIXED, AUTO }

  /**
   * DISABLED by default here, where ARCore's Config starts with HORIZONTAL.
   */
  var planeFindingMode = PlaneFindingMode.DISABLED
  var lightEstimationMode = LightEstimationMode.DISABLED
  var focusMode = FocusMode.FIXED
}

class Session(context: Context) {
  var cameraPose = Pose(FloatArray(3), floatArrayOf(0f, 0f, 0f, 1f))
  var trackingState = TrackingState.PAUSED
  val planes = mutableListOf<Plane>()
  var config = Config()
    private set
  private var width = 0
  private var height = 0
  var resumed = false
    private set

  init {
    // Throws UnsupportedOperationException, where ARCore's constructor throws an
    // UnavailableException subclass.
    if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AR))
      throw UnsupportedOperationException("This device does not support AR")
  }

  fun configure(config: Config) { this.config = config }

  fun setDisplayGeometry(rotation: Int, width: Int, height: Int) { this.width = width; this.height = height }

  fun resume() { resumed = true }

  fun pause() { resumed = false }

  fun update(): Frame {
    // Throws IllegalStateException here, where ARCore throws SessionPausedException.
    check(resumed) { "The session is paused" }
    return Frame(Camera(trackingState, cameraPose), planes.toList(), width, height)
  }

  /**
   * Ignores the tracking state, where ARCore throws NotTrackingException while not tracking.
   */
  fun createAnchor(pose: Pose) = Anchor(pose)
}
