/*
 * Paints a white shape under this ConstraintLayout's children: the full width from a dp-based
 * height down to the bottom, with one rounded bump reaching the top edge at the center. A size
 * change rebuilds the outline in reloadPath, which stores it and posts a redraw for onDraw to
 * fill.
 */
package com.velnelio.shelly.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

private const val WAVE_HEIGHT = 16f

private const val WAVE_WIDTH = 80f

class ShapeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Set only in reloadPath and read by onDraw.
     */
    private lateinit var path: Path
    private val paint by lazy {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.style = Paint.Style.FILL
        p.color = Color.WHITE
        p
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.apply { drawPath(path, paint) }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Skips the rebuild when both dimensions match the previous ones.
        if (w != oldw || h != oldh) {
            reloadPath(w.toFloat(), h.toFloat())
        }
    }

    private fun reloadPath(w: Float, h: Float) {
        val density = resources.displayMetrics.density
        val path = Path().apply {
            // Sizes are in dp and are scaled to pixels: at density 2 the bump is 32 px high and
            // 160 px wide at its base.
            val wh = WAVE_HEIGHT * density
            val ww = WAVE_WIDTH * density

            moveTo(0f, wh)
            lineTo(0f, h)
            lineTo(w, h)
            lineTo(w, wh)

            lineTo((w + ww) / 2f, wh)
            // The control points sit a quarter of ww from the center, so each side of the peak is
            // a smooth, mirrored S-curve.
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
