/*
 * Checks RatingShape's paths. A five-pointed star is sampled into points, and their angles and
 * radii are compared with the outer and inner radii asked for. A circle then replaces the star in
 * the same shape and must have the expected bounds and length.
 */
package com.dravetro.dravetro

import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import com.dorrevex.library.RatingShape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class RatingShapeTest {

    @Test
    fun starHasTheCornersAskedForAndCircleReplacesIt() {
        val shape = RatingShape(Paint())
        val star = shape.setStar(50f, 50f, 40f, 20f, 5)
        assertSame(star, shape.path)
        // Points every 36° from +x: the 5 tips at radius 40, the inner points between them at 20.
        val points = star.approximate(0.5f).toList().chunked(3).take(10).map { (_, x, y) ->
            listOf(Math.toDegrees(atan2(y - 50.0, x - 50.0)).roundToInt().mod(360), hypot(x - 50, y - 50).roundToInt())
        }
        assertEquals(List(10) { listOf(it * 36, if (it % 2 == 0) 40 else 20) }, points)

        shape.setCircle(10f, 20f, 5f, Path.Direction.CW)
        val bounds = RectF().also { shape.path.computeBounds(it, true) }
        assertEquals(RectF(5f, 15f, 15f, 25f), bounds)
        // Length must be within 0.05 of 2π·5, about 31.42, which allows for the circle's curve
        // approximation.
        assertEquals(2 * PI * 5, PathMeasure(shape.path, false).length.toDouble(), 0.05)
    }
}
