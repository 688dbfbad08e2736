// Stand-in for Filament's engine and materials (a native renderer that can't run on the JVM):
// a material instance only holds its colour.
package com.google.android.filament

import dev.romainguy.kotlin.math.Float4

class Engine

/**
 * Only holds these values; Filament's sets parameters on a native material.
 */
class MaterialInstance(val color: Float4, val metallic: Float, val roughness: Float)
