/*
 * Builds the test rig in a fixed order. In init, the AR feature flag and the rotation-vector
 * sensor are set up before the view exists, and the event sink is wired before the view is
 * created. After that, attach() puts the view in the activity, and the scene creates its session
 * on that first attach. plane, camera and compass change the device state, and run() then feeds
 * that state to the view one frame at a time. Every event is stored in events as a triple: the
 * uptime at sending, the event name and the body. Tests read both the order and the spacing of
 * events from it.
 */
package expo.modules.qfarcore

import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.TrackingState
import expo.modules.kotlin.AppContext
import io.github.sceneview.ar.ARSceneView
import io.github.sceneview.ar.node.AnchorNode
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Plays Expo's host and the device under Robolectric: creates the view through the module's
 * definition, sets props by name, records each event as JavaScript gets it, and moves the
 * ARCore stand-in's camera and Robolectric's rotation-vector sensor, one 16 ms frame at a time.
 */
class ArHost(arSupported: Boolean = true, private val echo: Boolean = false) {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val sensors: SensorManager = activity.getSystemService(SensorManager::class.java)!!
  private val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
  val definition = QfArCoreModule().definition()
  val events = mutableListOf<Triple<Long, String, Map<String, Any?>>>()
  val view: QfArCoreView
  /** The rotation vector sent before each frame; null while the compass is silent. */
  var compassVector: FloatArray? = null

  init {
    // With false, Session's constructor throws on the first attach, and the scene hands that
    // exception to onSessionFailed.
    shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_AR, arSupported)
    shadowOf(sensors).addSensor(sensor)
    val appContext = AppContext(activity)
    // The timestamp lets tests check the spacing between events, which the throttle test compares.
    appContext.onEvent = { _, name, body ->
      events += Triple(SystemClock.uptimeMillis(), name, body)
      if (echo) println("$name $body")
    }
    view = definition.view!!.create(activity, appContext) as QfArCoreView
  }

  /**
   * The view's first child is its ARSceneView. session is non-null only after that scene's first
   * attach has succeeded.
   */
  val scene get() = view.getChildAt(0) as ARSceneView
  val session get() = scene.session!!
  /**
   * Null when no trail is placed, and also null if more than one anchor node were present.
   */
  val anchorNode get() = scene.childNodes.filterIsInstance<AnchorNode>().singleOrNull()
  val statuses get() = events.filter { it.second == "onArStatus" }.map { it.third["state"] }
  val headings get() = events.filter { it.second == "onAligned" }.map { it.third }

  /**
   * Throws NoSuchElementException for a prop name that the module did not declare.
   */
  fun prop(name: String, value: Any?) = definition.view!!.setProp(view, name, value)

  fun attach() {
    activity.setContentView(view)
    // run(0) plays no frame but still idles the main looper, so anything the attach posted for now
    // runs at once.
    run(0)
  }

  /**
   * A square of side extent, centred at (x, 0, 0) and unrotated. The floor is therefore always at
   * y = 0, and only its centre along x can move.
   */
  fun plane(type: Plane.Type = Plane.Type.HORIZONTAL_UPWARD_FACING, x: Float = 0f, extent: Float = 10f) =
    session.planes.add(Plane(type, Pose(floatArrayOf(x, 0f, 0f), floatArrayOf(0f, 0f, 0f, 1f)), extent, extent))

  /** Camera [height] m above the floor, yawed (0 along -Z, toward +X) and tilted down by [pitch]°: qy(-yaw)·qx(-pitch). */
  fun camera(yaw: Double, pitch: Double = 30.0, height: Float = 1.4f) {
    val (sy, cy) = half(-yaw); val (sx, cx) = half(-pitch)
    // Example: yaw 0 and pitch 30 give q = (-0.259, 0, 0, 0.966). That is -30° about X, which
    // turns -Z into (0, -0.5, -0.866): 30° below level.
    session.cameraPose = Pose(floatArrayOf(0f, height, 0f), floatArrayOf(cy * sx, cx * sy, -sy * sx, cy * cx))
    // Until the first call the session reports PAUSED, so the view sees no tracking camera.
    session.trackingState = TrackingState.TRACKING
  }

  /** Phone upright, camera toward [azimuth], tilted down by [pitch]°: qz(-azimuth)·qx(90° - pitch). */
  fun compass(azimuth: Double, pitch: Double = 30.0) {
    val (sz, cz) = half(-azimuth); val (sx, cx) = half(90 - pitch)
    // The values follow Android's rotation-vector order x, y, z, w. Example: azimuth 100 and pitch
    // 30 give (0.321, -0.383, -0.663, 0.557), a unit quaternion.
    compassVector = floatArrayOf(cz * sx, sz * sx, cx * sz, cz * cx)
  }

  fun touch(x: Float, y: Float, action: Int = MotionEvent.ACTION_UP) =
    scene.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0))

  fun run(ms: Long) {
    // Plays whole 16 ms frames only: run(50) plays three frames (48 ms), and run(10) plays none.
    repeat((ms / 16).toInt()) {
      // The reading is sent once per frame, before the clock advances, so the view gets a steady
      // stream of samples as a device would send them.
      compassVector?.let {
        shadowOf(sensors).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder().setSensor(sensor).setValues(it).setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }
    // Runs whatever is due at the current time without moving the clock.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Returns the sine and cosine of half the angle, which are the parts of a unit quaternion for a
   * rotation by deg.
   */
  private fun half(deg: Double) = Math.toRadians(deg / 2).let { sin(it).toFloat() to cos(it).toFloat() }

  companion object {
    /** The yaw of a pose's -Z axis, as the view measures the camera's, 0..360. */
    fun yaw(pose: Pose) = pose.rotateVector(floatArrayOf(0f, 0f, -1f)).let {
      (Math.toDegrees(atan2(it[0].toDouble(), -it[2].toDouble())) + 360.0) % 360.0
    }
  }
}
