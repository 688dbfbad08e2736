// Stand-in for SceneView's nodes (see ARSceneView.kt): a tree of positioned nodes, the geometry
// ones holding their size and material; nothing is drawn.
package io.github.sceneview.node

import com.google.android.filament.Engine
import com.google.android.filament.MaterialInstance
import dev.romainguy.kotlin.math.Float3

open class Node(val engine: Engine) {
  var position = Float3()
  val childNodes = mutableListOf<Node>()

  fun addChildNode(node: Node) { childNodes += node }

  /**
   * Only clears the child list; SceneView's destroy also frees the node's Filament entity.
   */
  fun destroy() { childNodes.clear() }
}

open class GeometryNode(engine: Engine, var materialInstance: MaterialInstance?) : Node(engine)

class CubeNode(engine: Engine, val size: Float3, materialInstance: MaterialInstance? = null) :
  GeometryNode(engine, materialInstance)

class CylinderNode(engine: Engine, val radius: Float, val height: Float, materialInstance: MaterialInstance? = null) :
  GeometryNode(engine, materialInstance)
