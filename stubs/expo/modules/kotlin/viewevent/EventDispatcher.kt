// Stand-in for Expo's view events: the delegated property's name is the event's name, and a call
// hands (view, name, body) to the view's AppContext, as the host would pass it to JavaScript.
package expo.modules.kotlin.viewevent

import android.view.View
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

fun View.EventDispatcher() = ViewEventDelegate(this)

class ViewEventDelegate(private val view: View) {
  operator fun getValue(thisRef: Any?, property: KProperty<*>) = ViewEventCallback { body ->
    (view as ExpoView).appContext.onEvent(view, property.name, body)
  }
}

fun interface ViewEventCallback {
  operator fun invoke(body: Map<String, Any?>)
}
