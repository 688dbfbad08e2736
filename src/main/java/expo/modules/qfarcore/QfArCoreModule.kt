/*
 * Maps each JavaScript prop onto a QfArCoreView setter. Latitude and longitude arrive as separate
 * props, and each one passes null for the coordinate it does not carry.
 */
package expo.modules.qfarcore

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/** Registers the AR Qibla trail view with Expo: its events and the props that JS sets. */
class QfArCoreModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("QfArCore")

    View(QfArCoreView::class) {
      Events("onArStatus", "onAligned")

      Prop("bearing") { view: QfArCoreView, deg: Double -> view.setBearing(deg) }
      Prop("latitude") { view: QfArCoreView, lat: Double? -> view.setLocation(lat, null) }
      Prop("longitude") { view: QfArCoreView, lon: Double? -> view.setLocation(null, lon) }
      // The nonce arrives as a Double. The tests show that only a new positive value replaces the
      // trail; repeating a value, or sending zero or a negative one, leaves it as it is.
      Prop("placeNonce") { view: QfArCoreView, n: Double -> view.setPlaceNonce(n) }
    }
  }
}
