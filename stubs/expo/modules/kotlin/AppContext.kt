// Stand-in for Expo's AppContext (the React Native host can't run on the JVM): the current
// activity, and where the views' events go; the host sets both.
package expo.modules.kotlin

import android.app.Activity
import android.view.View

class AppContext(var currentActivity: Activity? = null) {
  /**
   * Events end at this callback instead of JavaScript.
   */
  var onEvent: (view: View, name: String, body: Map<String, Any?>) -> Unit = { _, _, _ -> }
}
