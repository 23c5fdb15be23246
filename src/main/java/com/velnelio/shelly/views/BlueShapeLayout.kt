/*
 * Fills the lower part of this ConstraintLayout with a horizontal light-to-dark blue gradient,
 * with one rounded bump rising from its top edge at the horizontal center. onSizeChanged rebuilds
 * the outline through reloadPath, which stores it and requests a redraw. onDraw then fills that
 * outline with the lazily built gradient paint, after the superclass has drawn.
 */
package com.velnelio.shelly.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.velnelio.shelly.R

private const val WAVE_HEIGHT = 16f

private const val WAVE_WIDTH = 80f

class BlueShapeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val startColor = ContextCompat.getColor(context, R.color.shelly_blue_light)
    private val endColor = ContextCompat.getColor(context, R.color.shelly_blue_dark)
    /**
     * Assigned only in reloadPath; onDraw reads it.
     */
    private lateinit var path: Path
    /**
     * Built on first use, so the gradient runs from x=0 to whatever the view width is at that
     * moment; equal y values make it purely horizontal.
     */
    private val paint by lazy {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.style = Paint.Style.FILL
        p.color = Color.WHITE
        p.shader = LinearGradient(0f, 0.5f, width.toFloat(), 0.5f, startColor, endColor, Shader.TileMode.MIRROR)
        p
    }


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.apply { drawPath(path, paint) }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) {
            reloadPath(w.toFloat(), h.toFloat())
        }
    }

    private fun reloadPath(w: Float, h: Float) {
        val density = resources.displayMetrics.density
        val wh = WAVE_HEIGHT * density
        val ww = WAVE_WIDTH * density
        // At density 3 and w=1080: wh=48 and ww=240, so the edge runs from (1080,48) to (660,48),
        // curves up to the peak at (540,0), back down to (420,48), then closes along y=48 to
        // (0,48).
        val path = Path().apply {
            moveTo(0f, wh)
            lineTo(0f, h)
            lineTo(w, h)
            lineTo(w, wh)
            lineTo((w + ww) / 2f, wh)

            val widthOffset = ww / 4
            val middle = w / 2f + widthOffset

            cubicTo(middle, wh, middle, 0f, w / 2f, 0f)
            val middleStart = w / 2f - widthOffset
            cubicTo(middleStart, 0f, middleStart, wh, (w - ww) / 2f, wh)
            close()
        }

        this.path = path
        postInvalidate()
    }

}
