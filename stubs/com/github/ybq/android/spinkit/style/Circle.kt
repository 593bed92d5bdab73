// Stand-in for SpinKit's Circle style (com.github.ybq.android.spinkit), written from the app's call sites.
package com.github.ybq.android.spinkit.style

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** A spinner drawable: twelve dots on a ring; while running, the big dot steps round every 80 ms. */
class Circle : Drawable(), Animatable {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF9E9E9E.toInt() }
    private var step = 0
    private var running = false
    /**
     * Here the dots jump one place on each 80 ms tick; SpinKit's Circle animates each dot's scale
     * smoothly with animators instead.
     */
    private val tick = object : Runnable {
        override fun run() {
            step = (step + 1) % DOTS
            invalidateSelf()
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS)
        }
    }

    override fun draw(canvas: Canvas) {
        val radius = min(bounds.width(), bounds.height()) / 2f
        val dot = radius / 6f
        for (i in 0 until DOTS) {
            val angle = 2 * Math.PI * i / DOTS
            val scale = 1f - ((step - i + DOTS) % DOTS) / DOTS.toFloat()
            canvas.drawCircle(
                bounds.exactCenterX() + ((radius - dot) * sin(angle)).toFloat(),
                bounds.exactCenterY() - ((radius - dot) * cos(angle)).toFloat(),
                dot * scale, paint
            )
        }
    }

    override fun start() {
        if (running) return
        running = true
        scheduleSelf(tick, SystemClock.uptimeMillis() + FRAME_MS)
    }

    override fun stop() {
        running = false
        unscheduleSelf(tick)
    }

    override fun isRunning(): Boolean = running

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private companion object {
        const val DOTS = 12
        const val FRAME_MS = 80L
    }
}
