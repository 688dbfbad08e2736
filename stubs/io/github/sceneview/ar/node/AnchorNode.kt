// Stand-in for SceneView's anchor node (see ARSceneView.kt): a node held at an ARCore anchor.
package io.github.sceneview.ar.node

import com.google.android.filament.Engine
import com.google.ar.core.Anchor
import io.github.sceneview.node.Node

/**
 * Does not follow anchor pose updates, unlike SceneView.
 */
class AnchorNode(engine: Engine, val anchor: Anchor) : Node(engine)
