package expo.modules.qfarcore

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState

import dev.romainguy.kotlin.math.Float3

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

import io.github.sceneview.ar.ARSceneView
import io.github.sceneview.ar.node.AnchorNode
import io.github.sceneview.loaders.MaterialLoader
import io.github.sceneview.math.colorOf
import io.github.sceneview.node.CubeNode
import io.github.sceneview.node.CylinderNode
import io.github.sceneview.node.GeometryNode
import io.github.sceneview.node.Node

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Tap-to-place world-locked Qibla trail (ARCore + SceneView).
 *
 *  - ARCore world origin is arbitrary, so true north is derived by comparing the
 *    camera yaw to the rotation-vector compass while the camera is near-horizontal.
 *  - The live heading is the camera yaw plus that north offset; ARCore is used for
 *    the place-hit.
 *  - The path is drawn one-directional (toward the Ka'ba) and anchored at the
 *    place-hit point.
 *
 * "Place Kaaba" places (or re-places) the trail.
 */
class QfArCoreView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

  // Events to JS.
  private val onArStatus by EventDispatcher()   // state: scanning | ready | unavailable
  private val onAligned by EventDispatcher()    // aligned, heading

  // ---- host-set config ----
  private var qiblaBearing: Double = 0.0
  /** Drop-gate: a new positive nonce requests a re-placement. */
  private var lastNonce: Double = 0.0
  /** Set by a new nonce; cleared once placeAtCenter() succeeds, so placement is
   *  retried while no floor is under the reticle. */
  private var dropRequested = false
  private var latitude: Double = 0.0
  private var longitude: Double = 0.0

  // ---- render / AR ----
  private var anchorNode: AnchorNode? = null
  private var sceneView: ARSceneView? = null
  private var session: Session? = null
  private val goldNodes: MutableList<GeometryNode> = mutableListOf()
  private var lastAligned = false
  private var statusSent: String? = null
  private val mainHandler = Handler(Looper.getMainLooper())

  // ---- calibration + live compass ----
  private var northOffset: Double? = null       // true heading = camera yaw + offset
  private var offsetLocked = false
  private var offsetSamples = 0
  private var offsetCosSum = 0.0
  private var offsetSinSum = 0.0
  private var sawTracking = false
  private var lastEmit = 0L

  // ---- sensors ----
  private var sensorManager: SensorManager? = null
  private val rotationMatrix = FloatArray(9)
  private val remapped = FloatArray(9)
  private val orientation = FloatArray(3)
  private var sensorAzimuth: Double? = null
  private var sensorTimestamp = 0L
  private val sensorListener = object : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
      SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
      SensorManager.remapCoordinateSystem(
        rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped)
      SensorManager.getOrientation(remapped, orientation)
      var az = Math.toDegrees(orientation[0].toDouble()) // horizontal azimuth, -180..180
      if (az < 0) az += 360.0
      sensorAzimuth = az
      sensorTimestamp = SystemClock.elapsedRealtime()
    }
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) { }
  }

  // Magnetic declination (east+) at the set location, turning the magnetic azimuth
  // into true north. Zero while no location is set.
  private fun declination(): Double {
    // (0, 0) is treated as "no location set".
    if (latitude == 0.0 && longitude == 0.0) return 0.0
    return GeomagneticField(
      latitude.toFloat(), longitude.toFloat(), 0f, System.currentTimeMillis()).declination.toDouble()
  }

  private fun angleDiff(a: Double, b: Double): Double {
    // Kotlin's % keeps the dividend's sign, so abs is needed. The result is 0..180, e.g. (350, 10)
    // → 340 → 20.
    val d = abs(((a - b) % 360.0))
    return if (d > 180.0) 360.0 - d else d
  }

  private fun emitStatus(state: String) {
    // Each state is sent once per change, not every frame.
    if (statusSent == state) return
    statusSent = state
    mainHandler.post { onArStatus(mapOf("state" to state)) }
  }

  // A centre/tap hit counts only if it lands inside a horizontal upward-facing plane.
  private fun isFloorHit(hit: HitResult): Boolean {
    val t = hit.trackable
    if (t !is Plane) return false
    // The polygon check rejects hits on the plane's infinite extent beyond the detected area.
    return t.type == Plane.Type.HORIZONTAL_UPWARD_FACING && t.isPoseInPolygon(hit.hitPose)
  }

  // ---- per-frame ----
  private fun onFrame(session: Session, frame: Frame) {
    lastFrame = frame
    val camera = frame.camera
    if (camera.trackingState != TrackingState.TRACKING) return
    sawTracking = true
    // The camera's forward (-Z) direction in world space.
    val forward = camera.displayOrientedPose.rotateVector(floatArrayOf(0f, 0f, -1f))

    // ---- Calibration: accumulate ONLY while the compass is fresh AND the camera
    //      is near-HORIZONTAL, until the trail has been placed. ----
    var camYaw = Math.toDegrees(atan2(forward[0].toDouble(), (-forward[2]).toDouble()))
    // Yaw 0 looks along world -Z and increases toward +X, in 0..360.
    if (camYaw < 0) camYaw += 360.0
    val sAz = sensorAzimuth
    // A compass reading older than 400 ms is not paired with the current camera yaw.
    val compassFresh = sAz != null && (SystemClock.elapsedRealtime() - sensorTimestamp) < 400L
    if (!offsetLocked && compassFresh) {
      // forward[1] is the vertical part of the unit forward vector. Below 0.6 means within about 37°
      // of level, where the compass azimuth and camera yaw describe the same direction.
      if (abs(forward[1]) < 0.6f) {
        val trueYaw = sAz!! + declination()
        val rad = Math.toRadians(trueYaw - camYaw)
        // Circular mean: summing unit vectors makes offsets of 359° and 1° average to 0°, not
        // 180°.
        offsetSinSum += sin(rad); offsetCosSum += cos(rad)
        offsetSamples++
        if (offsetSamples >= 12) {
          // Recomputed from all samples on every new one after the twelfth, so the offset keeps
          // refining until placement locks it.
          var off = Math.toDegrees(atan2(offsetSinSum, offsetCosSum))
          if (off < 0) off += 360.0
          northOffset = off
        }
      }
    }
    // Once calibrated, place the trail at the floor under the screen centre;
    // retried while dropRequested stays set.
    northOffset?.let { off ->
      if (anchorNode == null || dropRequested) {
        if (placeAtCenter(session, frame, off)) {
          dropRequested = false
          // After the first successful placement the offset is frozen. Later drops reuse it.
          offsetLocked = true
          emitStatus("ready")
        }
      }
    }

    // ---- Live heading = camera yaw + north offset ----
    val off = northOffset ?: return
    val now = SystemClock.elapsedRealtime()
    // At most one heading event every 140 ms.
    if (now - lastEmit <= 140) return
    lastEmit = now
    val raw = (camYaw + off) % 360.0
    val heading = if (raw < 0) raw + 360.0 else raw
    val aligned = angleDiff(heading, qiblaBearing) < ALIGN_TOLERANCE
    // Materials are rebuilt only on a change of alignment.
    if (aligned != lastAligned) { lastAligned = aligned; mainHandler.post { recolor(aligned) } }
    mainHandler.post { onAligned(mapOf("aligned" to aligned, "heading" to heading)) }
  }

  /**
   * Kept for tap hit tests, which receive no frame of their own.
   */
  private var lastFrame: Frame? = null

  // Drop the trail at the centre of the camera view — the "Place Kaaba" button path.
  private fun placeAtCenter(session: Session, frame: Frame, off: Double): Boolean {
    val hit = try {
      frame.hitTest(width / 2f, height / 2f)
        .firstOrNull { isFloorHit(it) }
    } catch (_: Exception) { null } ?: return false
    return placeAtPose(session, hit.hitPose, off)
  }

  // ---- manual tap-to-place, plane-gated (a tap off the floor places nothing) ----
  private fun onSceneTouch(e: MotionEvent): Boolean {
    val sess = session ?: return false
    val off = northOffset ?: return false
    // Places only on ACTION_UP, so a drag places nothing until release.
    if (e.actionMasked != MotionEvent.ACTION_UP) return false
    val hit = try {
      lastFrame?.hitTest(e.x, e.y)?.firstOrNull { isFloorHit(it) }
    } catch (_: Exception) { null } ?: return false
    // Like a centre placement, a tap placement locks the offset and reports ready.
    if (placeAtPose(sess, hit.hitPose, off)) { offsetLocked = true; emitStatus("ready") }
    // The touch is never reported as consumed.
    return false
  }

  private fun placeAtPose(session: Session, hitPose: Pose, off: Double): Boolean {
    val sv = sceneView ?: return false

    // Yaw the trail to the current qibla bearing, then anchor at that floor point.
    val raw = (qiblaBearing - off) % 360.0
    // heading = camYaw + off, so the qibla's yaw in world space is bearing minus offset, wrapped
    // to 0..360.
    val deg = if (raw < 0) raw + 360.0 else raw
    // Negative angle because camYaw grows toward +X, while a positive turn about Y swings -Z
    // toward -X. Rotating by -deg sends the path's -Z axis to world yaw deg. For example, bearing
    // 90 and offset 30 give deg 60 and half -30°.
    val half = Math.toRadians(-deg) / 2.0
    // The anchor is lifted 4 mm above the plane surface.
    val pose = Pose(
      floatArrayOf(hitPose.tx(), hitPose.ty() + 0.004f, hitPose.tz()),
      floatArrayOf(0f, sin(half).toFloat(), 0f, cos(half).toFloat())
    )
    return try {
      // The anchor is created before the old trail is removed, so if creation throws, the existing
      // trail stays.
      val anchor = session.createAnchor(pose)
      // The old anchor is detached as well as removed, so ARCore stops tracking it.
      anchorNode?.let { sv.removeChildNode(it); it.anchor.detach(); it.destroy() }
      val node = AnchorNode(sv.engine, anchor)
      buildPath(node)
      sv.addChildNode(node)
      anchorNode = node
      sv.planeRenderer.isEnabled = false // world locked — dismiss scanning dots
      // The new nodes start gold. Resetting this makes the next aligned frame recolour them green.
      lastAligned = false
      true
    } catch (_: Exception) { false }
  }

  // ---- path geometry (origin at the anchor; Ka'ba at (0, 0, -PATH_LENGTH)) ----
  private fun buildPath(parent: Node) {
    val sv = sceneView ?: return
    val loader = sv.materialLoader
    // The list only ever holds the current trail's nodes, so recolor never touches a removed
    // trail.
    goldNodes.clear()

    // Ground guide.
    val guide = CubeNode(
      sv.engine, Float3(0.12f, 0.002f, PATH_LENGTH),
      materialInstance = loader.createColorInstance(GOLD_TRANSLUCENT, roughness = 1.0f)
    )
    // Centred at half the length, so the strip spans z 0 to -PATH_LENGTH.
    guide.position = Float3(0f, 0.004f, -PATH_LENGTH / 2f)
    parent.addChildNode(guide)

    // Travellable gold path toward the shrine.
    val core = CubeNode(sv.engine, Float3(0.05f, 0.016f, PATH_LENGTH), materialInstance = goldMaterial(loader))
    // Spans y 0.004..0.020, above the guide at 0.003..0.005.
    core.position = Float3(0f, 0.012f, -PATH_LENGTH / 2f)
    parent.addChildNode(core); goldNodes.add(core)

    // Markers along the path toward the Ka'ba.
    var z = -0.18f
    // Markers are placed at z -0.18, -0.64 and -1.10. The next one (-1.56) would pass -1.48, so it
    // is not drawn.
    while (z > -PATH_LENGTH + 0.12f) {
      val marker = CylinderNode(sv.engine, 0.05f, 0.012f, materialInstance = goldMaterial(loader))
      marker.position = Float3(0f, 0.011f, z)
      parent.addChildNode(marker); goldNodes.add(marker)
      z -= 0.46f
    }

    // Kaaba cube.
    val box = CubeNode(
      sv.engine, Float3(KAABA_W, KAABA_H, KAABA_W),
      materialInstance = loader.createColorInstance(BLACK, roughness = 0.85f)
    )
    // The cube's base rests on the anchor plane.
    box.position = Float3(0f, KAABA_H / 2f, -PATH_LENGTH)
    parent.addChildNode(box)

    // Kiswa stripes + door, gold.
    val hem = { loader.createColorInstance(GOLD, metallic = 0.85f, roughness = 0.28f) }
    // hem() builds a new material instance on each call.
    val band = CubeNode(
      sv.engine, Float3(KAABA_W * 1.025f, KAABA_H * 0.13f, KAABA_W * 1.025f), materialInstance = hem())
    band.position = Float3(0f, KAABA_H * 0.66f, -PATH_LENGTH)
    parent.addChildNode(band)
    val door = CubeNode(sv.engine, Float3(KAABA_W * 0.34f, KAABA_H * 0.46f, 0.004f), materialInstance = hem())
    // The door sits on the face toward the user (+Z side), 3 mm proud of it, so it does not
    // z-fight with the cube.
    door.position = Float3(0f, KAABA_H * 0.30f, -PATH_LENGTH + KAABA_W / 2f + 0.003f)
    parent.addChildNode(door)
  }

  private fun goldMaterial(loader: MaterialLoader) =
    loader.createColorInstance(GOLD, roughness = 0.4f)

  // Path gold <-> green when aligned.
  private fun recolor(aligned: Boolean) {
    val sv = sceneView ?: return
    val c = if (aligned) GREEN else GOLD
    for (node in goldNodes) {
      try {
        val old = node.materialInstance
        node.materialInstance =
          sv.materialLoader.createColorInstance(c, roughness = 0.4f)
        // The replaced instance is freed, so swaying across the threshold does not pile them up.
        old?.let { sv.materialLoader.destroyMaterialInstance(it) }
      } catch (_: Exception) { }
    }
  }

  // ---- lifecycle ----
  private fun setupSceneView() {
    // Null when the activity is not an AppCompatActivity. SceneView then gets no shared lifecycle.
    val activity = appContext.currentActivity as? AppCompatActivity
    val sv = try {
      ARSceneView(
        context = context,
        sharedLifecycle = activity?.lifecycle,
        sessionConfiguration = { session, config ->
          config.planeFindingMode = Config.PlaneFindingMode.HORIZONTAL // ground scanner
          config.lightEstimationMode = Config.LightEstimationMode.ENVIRONMENTAL_HDR
          config.focusMode = Config.FocusMode.AUTO
        }
      )
    } catch (_: Exception) {
      emitStatus("unavailable")
      return
    }
    sv.layoutParams = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    sv.onSessionCreated = { s -> session = s; emitStatus("scanning") }
    sv.onSessionFailed = { _ -> emitStatus("unavailable") }
    sv.onSessionUpdated = { s, frame -> onFrame(s, frame) }
    sv.onTouchEvent = { e, _ -> onSceneTouch(e) }
    addView(sv)
    sceneView = sv

    // Watchdog: report "unavailable" if tracking has not started within 6 s.
    mainHandler.postDelayed({ if (!sawTracking) emitStatus("unavailable") }, 6000L)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // The scene is built once. A reattach reuses it and resumes the session paused on detach.
    if (sceneView == null) setupSceneView()
    else try { sceneView?.session?.resume() } catch (_: Exception) { }
    (context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.let { sm ->
      sensorManager = sm
      sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.also {
        // Registered on every attach and unregistered on detach.
        sm.registerListener(sensorListener, it, SensorManager.SENSOR_DELAY_GAME)
      }
    }
  }

  override fun onDetachedFromWindow() {
    sensorManager?.unregisterListener(sensorListener)
    sensorManager = null
    // Also cancels the 6 s watchdog and any queued JS events.
    mainHandler.removeCallbacksAndMessages(null)
    // The session is only paused, so a reattach resumes it.
    try { sceneView?.session?.pause() } catch (_: Exception) { }
    super.onDetachedFromWindow()
  }

  // ---- setters from JS ----
  fun setBearing(deg: Double) { qiblaBearing = deg }

  fun setLocation(lat: Double?, lon: Double?) {
    // A null argument keeps the previous value.
    if (lat != null) latitude = lat
    if (lon != null) longitude = lon
  }

  fun setPlaceNonce(n: Double) {
    // A repeated nonce is ignored. Zero or negative values are recorded but request nothing.
    if (n == lastNonce) return
    lastNonce = n
    if (n > 0) dropRequested = true
  }

  companion object {
    private const val PATH_LENGTH = 1.6f   // metres in front of the user
    private const val KAABA_W = 0.24f
    private const val KAABA_H = 0.28f
    private const val ALIGN_TOLERANCE = 6.0

    private val GOLD = colorOf(0.78f, 0.66f, 0.43f)
    private val GREEN = colorOf(0.2f, 0.83f, 0.6f)
    private val BLACK = colorOf(0.025f, 0.025f, 0.025f)
    private val GOLD_TRANSLUCENT = colorOf(0.78f, 0.66f, 0.43f, 0.25f)
  }
}
