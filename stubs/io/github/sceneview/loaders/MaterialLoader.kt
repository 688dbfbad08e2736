// Stand-in for SceneView's material loader (see ARSceneView.kt): colour materials.
package io.github.sceneview.loaders

import com.google.android.filament.MaterialInstance
import io.github.sceneview.math.Color

class MaterialLoader {
  /**
   * Builds no Filament material; it only records the arguments.
   */
  fun createColorInstance(color: Color, metallic: Float = 0f, roughness: Float = 0.4f) =
    MaterialInstance(color, metallic, roughness)

  // A JVM-side instance holds no GPU memory, so there is nothing to free.
  fun destroyMaterialInstance(materialInstance: MaterialInstance) { }
}
