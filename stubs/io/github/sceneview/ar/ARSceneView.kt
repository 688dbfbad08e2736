// Stand-in for SceneView's ARSceneView (a Filament renderer that can't run on the JVM). On its first
// attach it creates its ARCore session (a failure goes to onSessionFailed), configures and resumes
// it, then hands each frame to onSessionUpdated every 16 ms while attached and the session is
// resumed; every touch goes to onTouchEvent. It holds the node tree; nothing is drawn.
package io.github.sceneview.ar

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.Lifecycle
import com.google.android.filament.Engine
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Session
import io.github.sceneview.loaders.MaterialLoader
import io.github.sceneview.node.Node

class ARSceneView(
  context: Context,
  sharedLifecycle: Lifecycle? = null,
  private val sessionConfiguration: ((Session, Config) -> Unit)? = null
) : View(context) {
  val engine = Engine()
  val materialLoader = MaterialLoader()
  val planeRenderer = PlaneRenderer()
  val childNodes = mutableListOf<Node>()
  var session: Session? = null
    private set
  var onSessionCreated: ((Session) -> Unit)? = null
  var onSessionFailed: ((Exception) -> Unit)? = null
  var onSessionUpdated: ((Session, Frame) -> Unit)? = null
  var onTouchEvent: ((MotionEvent, Any?) -> Boolean)? = null

  private val frameHandler = Handler(Looper.getMainLooper())
  private val frameLoop = object : Runnable {
    override fun run() {
      session?.takeIf { it.resumed }?.let { onSessionUpdated?.invoke(it, it.update()) }
      frameHandler.postDelayed(this, 16L)
    }
  }

  fun addChildNode(node: Node) { childNodes += node }

  fun removeChildNode(node: Node) { childNodes -= node }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    session ?: try {
      Session(context).also { s ->
        s.configure(Config().also { sessionConfiguration?.invoke(s, it) })
        s.setDisplayGeometry(0, width, height)
        session = s
        onSessionCreated?.invoke(s)
        s.resume()
      }
    } catch (e: Exception) {
      onSessionFailed?.invoke(e)
      return
    }
    frameHandler.postDelayed(frameLoop, 16L)
  }

  override fun onDetachedFromWindow() {
    frameHandler.removeCallbacks(frameLoop)
    super.onDetachedFromWindow()
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    // Always passes rotation 0, where SceneView passes the display's rotation.
    session?.setDisplayGeometry(0, w, h)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // The hit result is always null, where SceneView passes what the touch picked.
    onTouchEvent?.invoke(event, null)
    return true
  }

  class PlaneRenderer {
    var isEnabled = true
  }
}
