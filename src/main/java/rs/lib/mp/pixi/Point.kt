/*
 * Mutable float x, y pair; data class equality compares both coordinates.
 */
package rs.lib.mp.pixi

data class Point(var x: Float, var y: Float)
