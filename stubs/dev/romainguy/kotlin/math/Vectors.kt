// Stand-in for kotlin-math (not served by the registry): the vectors used for positions and colours.
package dev.romainguy.kotlin.math

/**
 * Lacks kotlin-math's vector operators.
 */
data class Float3(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f)

data class Float4(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f, var w: Float = 0f)
