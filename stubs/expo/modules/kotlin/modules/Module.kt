// Stand-in for Expo's module DSL, keeping what a host needs: the module's name, and for its view
// the declared events, a constructor call (Context, AppContext) and each prop's setter by name.
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass

abstract class Module {
  abstract fun definition(): ModuleDefinitionBuilder
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
  var name = ""
  var view: ViewDefinition<*>? = null

  fun Name(name: String) { this.name = name }

  fun <T : View> View(viewClass: KClass<T>, block: ViewDefinition<T>.() -> Unit) {
    view = ViewDefinition(viewClass).apply(block)
  }
}

class ViewDefinition<T : View>(private val viewClass: KClass<T>) {
  val events = mutableListOf<String>()
  private val props = mutableMapOf<String, (T, Any?) -> Unit>()

  fun Events(vararg names: String) { events += names }

  @Suppress("UNCHECKED_CAST")
  fun <P> Prop(name: String, body: (T, P) -> Unit) { props[name] = { view, value -> body(view, value as P) } }

  fun create(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  @Suppress("UNCHECKED_CAST")
  fun setProp(view: View, name: String, value: Any?) = props.getValue(name)(view as T, value)
}
