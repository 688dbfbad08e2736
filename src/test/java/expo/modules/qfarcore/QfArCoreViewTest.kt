/*
 * Drives QfArCoreView through ArHost and checks only what JavaScript or the scene would see: event
 * order and timing, heading values, anchor poses and node colours. Most tests start from
 * calibrated(). With no location set, it makes the heading equal the compass azimuth and places a
 * trail straight ahead on a 10 m floor within 400 ms. Each test builds its own host, so no state
 * carries from one test to the next.
 */
package expo.modules.qfarcore

import android.hardware.GeomagneticField
import android.view.MotionEvent
import android.view.View
import com.google.ar.core.Plane
import com.google.ar.core.TrackingState
import io.github.sceneview.math.colorOf
import io.github.sceneview.node.GeometryNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.min
import kotlin.math.tan

@RunWith(RobolectricTestRunner::class)
class QfArCoreViewTest {
  /** Compass and camera toward [azimuth] (no location set), 30° down over a floor: placed at once. */
  private fun calibrated(bearing: Double, azimuth: Double = 100.0) = ArHost().apply {
    prop("bearing", bearing); attach(); plane(); compass(azimuth); camera(0.0); run(400)
  }

  /**
   * Takes the latest onAligned body. It throws NoSuchElementException if none has been sent yet.
   */
  private fun ArHost.heading() = headings.last()["heading"] as Double
  private fun ArHost.aligned() = headings.last()["aligned"]

  @Test
  fun startDeclaresTheViewItsEventsAndPropsByName() {
    val host = ArHost()
    assertEquals("QfArCore", host.definition.name)
    host.prop("latitude", 48.85)
    host.prop("longitude", 2.35)
    // With a location set, a compass reading of 100 becomes a heading of 100 plus the declination.
    // A bearing equal to that makes the view report aligned.
    val expected = 100.0 + GeomagneticField(48.85f, 2.35f, 0f, System.currentTimeMillis()).declination
    host.prop("bearing", expected)
    host.attach(); host.plane(); host.compass(100.0); host.camera(0.0); host.run(400)
    // Within 400 ms every declared event name is sent at least once, and no undeclared name is
    // sent.
    assertEquals(host.definition.view!!.events.toSet(), host.events.map { it.second }.toSet())
    assertEquals(expected, host.heading(), 0.01)
    assertEquals(true, host.aligned())
  }

  @Test
  fun statusIsSentOncePerChange() {
    // The trail is placed within the first 400 ms and then renewed. Seven more seconds still give
    // only scanning then ready, so a renewal sends no new status.
    val placed = calibrated(118.0).apply { prop("placeNonce", 1.0); run(7000) }
    assertEquals(listOf("scanning", "ready"), placed.statuses)
    // Without AR support the only status is unavailable, and it is sent once.
    assertEquals(listOf("unavailable"), ArHost(arSupported = false).apply { attach(); run(7000) }.statuses)
    // No camera() call, so tracking never starts. The status is still scanning after 5888 ms.
    val notTracking = ArHost().apply { attach(); run(5900) }
    assertEquals(listOf("scanning"), notTracking.statuses)
    notTracking.run(200)
    // After 6080 ms it has become unavailable, so the not-tracking timeout falls between those two
    // times.
    assertEquals(listOf("scanning", "unavailable"), notTracking.statuses)
  }

  @Test
  fun headingFollowsTheCameraAlignedAcrossNorthAndThrottled() {
    // A heading of 2 against a bearing of 357 is 5° apart across north.
    val host = calibrated(357.0, azimuth = 2.0)
    assertEquals(2.0, host.heading(), 0.01)
    assertEquals(true, host.aligned())
    host.compass(40.0); host.camera(2.0); host.run(300) // the offset is locked: the camera alone turns it
    // The offset was locked at 2 (compass 2, camera 0). Camera yaw 2 gives 2 + 2 = 4, and the
    // compass jump to 40 has no effect.
    assertEquals(4.0, host.heading(), 0.01)
    // A heading of 4 is 7° from 357, while 2 (5° away) was aligned, so the alignment limit lies
    // between 5° and 7°.
    assertEquals(false, host.aligned())
    val times = host.events.filter { it.second == "onAligned" }.map { it.first }
    // More than three events arrive, each over 140 ms after the previous one, even though frames
    // come every 16 ms: onAligned is throttled.
    assertTrue(times.size > 3 && times.zipWithNext().all { (a, b) -> b - a > 140 })
  }

  @Test
  fun calibrationNeedsALevelCameraAFreshCompassAndACircularMean() {
    for (pitch in listOf(60.0, -60.0)) {
      // A camera 60° down, or 60° up, never calibrates, so no heading is sent.
      assertTrue(ArHost().apply { attach(); compass(100.0); camera(0.0, pitch); run(400) }.headings.isEmpty())
    }
    // A single compass sample is followed by 500 ms of silence. When the camera then tracks, that
    // sample counts as stale and nothing is sent.
    val stale = ArHost().apply { attach(); compass(100.0); run(16); compassVector = null; run(500) }
    stale.camera(0.0); stale.run(400)
    assertTrue(stale.headings.isEmpty())
    // The compass samples alternate between 359 and 1. Their arithmetic mean would be 180, but the
    // circular mean is near 0.
    val host = ArHost().apply { attach(); camera(0.0) }
    repeat(14) {
      host.compass(if (it % 2 == 0) 359.0 else 1.0); host.run(16)
      if (it == 10) assertTrue(host.headings.isEmpty()) // eleven samples are not enough
    }
    // The heading is measured on either side of north by min(h, 360 - h). It exists by the
    // fourteenth sample.
    assertTrue(min(host.heading(), 360 - host.heading()) < 0.5)
  }

  @Test
  fun placesOnlyInsideAnUpwardPlaneYawedAndLiftedThenLocksTheOffset() {
    val host = ArHost().apply { prop("bearing", 118.0); attach() }
    // Neither plane can hold the trail. One faces downward, and the other is a 1 m square at x =
    // 5, away from the point straight ahead.
    host.plane(Plane.Type.HORIZONTAL_DOWNWARD_FACING)
    host.plane(x = 5f, extent = 1f)
    host.compass(100.0); host.camera(0.0); host.run(400)
    assertNull(host.anchorNode)
    assertEquals(listOf("scanning"), host.statuses)
    // A 10 m floor at the origin takes the centre hit within 50 ms, which is three frames.
    host.plane(); host.run(50)
    val pose = host.anchorNode!!.anchor.pose
    // The anchor is lifted 4 mm above the floor at y = 0.
    assertEquals(0.004f, pose.ty(), 1e-5f)
    // This is where the centre ray, 30° down from 1.4 m, meets the floor: z = -1.4 / tan 30° ≈
    // -2.42.
    assertEquals(-1.4 / tan(Math.toRadians(30.0)), pose.tz().toDouble(), 0.01)
    // Yaw 18 = bearing 118 minus compass 100, with the camera at yaw 0.
    assertEquals(18.0, ArHost.yaw(pose), 0.01)
    assertFalse(host.scene.planeRenderer.isEnabled)
    host.compass(140.0); host.run(300)
    // The compass moved to 140 while the camera stayed put, yet the heading stays 100: placing the
    // trail locked the offset.
    assertEquals(100.0, host.heading(), 0.01)
  }

  @Test
  fun onlyANewPositiveNonceReplacesTheTrail() {
    val host = calibrated(118.0)
    val first = host.anchorNode!!
    host.prop("placeNonce", 1.0); host.run(50)
    val second = host.anchorNode!!
    // A nonce of 1 puts a new anchor node in place of the first. The old anchor is detached, and
    // only the new node is left in the scene.
    assertNotSame(first, second)
    assertEquals(TrackingState.STOPPED, first.anchor.trackingState)
    assertEquals(listOf(second), host.scene.childNodes)
    for (nonce in listOf(1.0, -1.0, 0.0)) {
      host.prop("placeNonce", nonce); host.run(50)
      assertSame(second, host.anchorNode)
    }
  }

  @Test
  fun aTapUpOnTheFloorPlacesTheTrailThere() {
    val host = calibrated(118.0)
    val centre = host.anchorNode
    val x = host.view.width / 2f
    val y = host.view.height * 0.9f
    host.touch(x, y, MotionEvent.ACTION_DOWN)
    host.touch(x, 0f)
    // The touch was pressed on the floor but released at the top edge, and the trail from
    // calibration stays: the press alone does not place.
    assertSame(centre, host.anchorNode)
    host.touch(x, y)
    // The expected point comes from the same ray cast through that pixel.
    val expected = host.session.update().hitTest(x, y).first().hitPose
    val pose = host.anchorNode!!.anchor.pose
    // Only x and z are compared, because the placed pose is lifted above the hit.
    assertEquals(expected.tx(), pose.tx(), 1e-4f)
    assertEquals(expected.tz(), pose.tz(), 1e-4f)
    // A floor too small for the centre hit: the tap alone places, reports ready and locks the offset.
    val early = ArHost().apply { prop("bearing", 118.0); attach(); plane(extent = 3f); compass(100.0); camera(0.0); run(400) }
    assertNull(early.anchorNode)
    early.touch(x, y); early.compass(140.0); early.run(300)
    assertEquals(listOf("scanning", "ready"), early.statuses)
    assertEquals(100.0, early.heading(), 0.01)
  }

  @Test
  fun trailGeometryAndItsColourFollowAlignment() {
    val host = calibrated(200.0)
    val nodes = host.anchorNode!!.childNodes.map { it as GeometryNode }
    // guide, core, three markers, Ka'ba, band, door
    assertEquals(listOf(-80, -80, -18, -64, -110, -160, -160, -148), nodes.map { Math.round(it.position.z * 100) })
    fun colours() = nodes.map { it.materialInstance!!.color }
    val before = colours()
    val gold = colorOf(0.78f, 0.66f, 0.43f)
    val green = colorOf(0.2f, 0.83f, 0.6f)
    // Children 1 to 4 (the core and the three markers) are gold while the heading of 100 is far
    // from the bearing of 200.
    assertEquals(List(4) { gold }, before.subList(1, 5))
    // A bearing of 100 matches the heading, so those four turn green, while the guide, Ka'ba, band
    // and door keep their colours.
    host.prop("bearing", 100.0); host.run(300)
    assertEquals(List(4) { green }, colours().subList(1, 5))
    assertEquals(before.slice(listOf(0, 5, 6, 7)), colours().slice(listOf(0, 5, 6, 7)))
    host.prop("bearing", 200.0); host.run(300)
    // Going back to a bearing of 200 restores every colour to its starting value.
    assertEquals(before, colours())
    host.prop("bearing", 100.0); host.run(300)
    host.prop("placeNonce", 1.0); host.run(300) // the new trail starts gold, then turns green too
    assertEquals(List(4) { green }, host.anchorNode!!.childNodes.subList(1, 5).map { (it as GeometryNode).materialInstance!!.color })
  }

  @Test
  fun detachStopsTheCompassAndCallbacksAndReattachReusesTheScene() {
    val host = ArHost().apply { attach(); run(1000) }
    val scene = host.scene
    // Replacing the content view detaches the view.
    host.activity.setContentView(View(host.activity))
    host.run(6000)
    // While detached, no sensor listener remains. Six seconds pass with no unavailable status, so
    // the not-tracking timeout stops as well.
    assertTrue(shadowOf(host.sensors).listeners.isEmpty())
    assertEquals(listOf("scanning"), host.statuses)
    host.attach(); host.plane(); host.compass(100.0); host.camera(0.0); host.run(400)
    // The reattached view keeps the same ARSceneView, so its session is reused, and exactly one
    // listener is registered again.
    assertSame(scene, host.scene)
    assertEquals(1, shadowOf(host.sensors).listeners.size)
    val count = host.headings.size
    assertTrue(count > 0)
    host.activity.setContentView(View(host.activity))
    host.run(500)
    // No onAligned event is sent after the second detach.
    assertEquals(count, host.headings.size)
  }
}
