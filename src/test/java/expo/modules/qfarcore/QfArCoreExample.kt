/*
 * Walks one session in order and prints the trail anchor after each step that can place it. The
 * steps are: props and attach, then a floor and a view 18° off the bearing, then a turn to the
 * qibla and a placeNonce, then a tap.
 */
package expo.modules.qfarcore

import android.hardware.GeomagneticField
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: does Expo's part (through ArHost) and prints every event as JavaScript gets it.
 * Run with `mvn -q test -Dtest=QfArCoreExample`.
 */
@RunWith(RobolectricTestRunner::class)
class QfArCoreExample {
  @Test
  fun run() {
    val host = ArHost(echo = true)
    host.prop("bearing", 118.0)
    host.prop("latitude", 48.85)
    host.prop("longitude", 2.35)
    host.attach()
    host.plane()
    // The tests show that the heading is the compass azimuth plus this declination. So a compass
    // reading of 118 - declination means a heading of 118.
    val declination = GeomagneticField(48.85f, 2.35f, 0f, System.currentTimeMillis()).declination

    println("-- camera and compass toward azimuth 100, 30° down at 1.4 m over a floor")
    host.compass(100.0)
    host.camera(0.0)
    host.run(500)
    printAnchor(host)

    println("-- turned to the qibla bearing 118")
    host.compass(118.0 - declination)
    // The camera yaw is kept 100° below the compass. That matches the offset locked at the first
    // placement, when the compass read 100 and the camera yaw was 0.
    host.camera(18.0 - declination)
    host.run(300)

    println("-- placeNonce 1")
    host.prop("placeNonce", 1.0)
    host.run(100)
    printAnchor(host)

    println("-- tap on the floor")
    host.touch(host.view.width / 2f, host.view.height * 0.9f)
    printAnchor(host)
  }

  private fun printAnchor(host: ArHost) = host.anchorNode?.anchor?.pose?.let {
    println("trail anchor at (%.2f, %.3f, %.2f), yaw %.1f°".format(it.tx(), it.ty(), it.tz(), ArHost.yaw(it)))
  }
}
