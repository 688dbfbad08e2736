// Stand-in for SceneView's colours (see ARSceneView.kt): an RGBA vector.
package io.github.sceneview.math

import dev.romainguy.kotlin.math.Float4

typealias Color = Float4

fun colorOf(r: Float, g: Float, b: Float, a: Float = 1f) = Color(r, g, b, a)
