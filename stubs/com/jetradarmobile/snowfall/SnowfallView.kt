// Stand-in for android-snowfall's SnowfallView (com.jetradarmobile.snowfall), written from the app's call sites.
package com.jetradarmobile.snowfall

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import java.util.Random

/** Draws a still scatter of white snowflakes (dots of a few sizes) over its area. */
class SnowfallView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val density = resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val random = Random(FLAKE_SEED)
        for (i in 0 until FLAKES) {
            paint.alpha = 150 + random.nextInt(106)
            canvas.drawCircle(random.nextFloat() * width, random.nextFloat() * height, (2 + random.nextInt(4)) * density, paint)
        }
    }

    private companion object {
        const val FLAKES = 60
        const val FLAKE_SEED = 7L
    }
}
