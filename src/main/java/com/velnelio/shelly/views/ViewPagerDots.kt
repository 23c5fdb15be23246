/*
 * Draws a row of page indicator dots, highlighting the current one, for either a ViewPager or a
 * RecyclerView with a LinearLayoutManager. A setup call reads the page count and colors and
 * registers for page or scroll changes. It then re-runs onSizeChanged to recompute the centered
 * drawing area. Later page changes update mCurrentPage and invalidate, and onDraw paints one
 * circle per page inside that area.
 */
package com.velnelio.shelly.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

class ViewPagerDots @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    View(context, attrs, defStyleAttr), ViewPager.OnPageChangeListener {

    /**
     * Both sizes are in dp and are converted to pixels wherever they are used.
     */
    private val MIN_HEIGHT = 32

    private val DOT_SIZE = 12

    private val dotsPaint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = Color.LTGRAY
            style = Paint.Style.FILL
        }
    }

    private val selectedPaint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = Color.DKGRAY
            style = Paint.Style.FILL
        }
    }
    private var mNumberOfPages = 0
    private var mCurrentPage = 0

    /**
     * Stays null until the first size change, and onDraw draws nothing while it is null.
     */
    private var drawArea: RectF? = null

    /**
     * This is recomputed on size change and again when a pager or list sets the page count.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val dotSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DOT_SIZE.toFloat(), resources.displayMetrics)
        // Each dot gets a slot three dot sizes wide. At density 2 a dot is 24 px, so 4 pages need
        // 288 px; with w=720 and h=64, the area starts at x=216 and y=20.
        val totalWidth = dotSize * mNumberOfPages * 3
        val xOffset = (w - totalWidth) / 2
        val yOffset = (h - dotSize) / 2
        drawArea = RectF(
            xOffset,
            yOffset,
            xOffset + totalWidth,
            yOffset + dotSize
        )
    }

    override fun onDraw(canvas: Canvas) {
        drawArea?.let {
            val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DOT_SIZE.toFloat(), resources.displayMetrics)
            var i = 0
            while (i < mNumberOfPages) {
                // The center of slot i is 1.5 sizes from the slot's start. With left=216 and
                // size=24, the centers fall at 252, 324, 396 and 468, each with radius 12.
                canvas.drawCircle(
                    it.left + 1.5f * size + (i * 3) * size,
                    it.centerY(),
                    size / 2,
                    if (i != mCurrentPage) dotsPaint else selectedPaint
                )
                i++
            }

        }
    }

    override fun getSuggestedMinimumHeight(): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_HEIGHT.toFloat(), resources.displayMetrics).toInt()
    }

    override fun getSuggestedMinimumWidth(): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (DOT_SIZE * (mNumberOfPages * 2 + 1)).toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    /**
     * Left empty; only onPageSelected is used from the interface.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        mCurrentPage = position
        invalidate()
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    fun setupWithViewPager(pager: ViewPager) {
        val dotsColor: Int
        val selectedDotsColor: Int
        // From Lollipop on, unselected dots use the theme's colorAccent and the selected dot uses
        // colorPrimary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dotsColor = resolveColorRes(android.R.attr.colorAccent)
            selectedDotsColor = resolveColorRes(android.R.attr.colorPrimary)
        } else {
            dotsColor = resolveColorRes(android.R.attr.colorActivatedHighlight)
            selectedDotsColor = resolveColorRes(android.R.attr.colorBackground)
        }
        setupWithViewPager(pager, dotsColor, selectedDotsColor)
    }

    // Resolves a theme attribute to the color resource it references
    private fun resolveColorRes(attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        // resourceId is 0 when the attribute does not resolve to a resource reference, for example
        // when it holds an inline color value.
        return value.resourceId
    }

    /**
     * The two colors are color resource ids, not color ints. Nothing happens when the pager or its
     * adapter is null. The page count is read once, at this call.
     */
    fun setupWithViewPager(pager: ViewPager?, dotsColor: Int, selectedColor: Int) {
        pager?.adapter?.let {
            mNumberOfPages = it.count
            mCurrentPage = pager.currentItem
            dotsPaint.color = ContextCompat.getColor(context, dotsColor)
            selectedPaint.color = ContextCompat.getColor(context, selectedColor)
            pager.addOnPageChangeListener(this)
            // Passing the current size again recomputes drawArea for the new page count; before
            // layout, both are 0 and the real layout pass recomputes it.
            onSizeChanged(width, height, width, height)
            invalidate()
        }
    }

    fun setupWithRecyclerView(recyclerView: RecyclerView?, dotsColor: Int, selectedColor: Int) {
        if (recyclerView == null) return

        // Without a LinearLayoutManager and an adapter, this setup does nothing.
        var lm = recyclerView.layoutManager as? LinearLayoutManager
        lm?.let { linearLM ->
            recyclerView.adapter?.let {
                mNumberOfPages = it.itemCount
                mCurrentPage = findCurrentPosition(linearLM)
                recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        // The position is refreshed only when scrolling settles or stops, not
                        // while dragging.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                            mCurrentPage = findCurrentPosition(linearLM)
                            invalidate()
                        }
                    }
                })
                onSizeChanged(width, height, width, height)
                invalidate()
            }
        }
    }

    /**
     * Picks the middle of the visible range, rounded down by integer division: first 2 and last 5
     * give 3. If only one end is known, that end is used; if neither is known, the result is 0.
     */
    fun findCurrentPosition(layoutManager: LinearLayoutManager): Int {
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        return if (firstVisible != RecyclerView.NO_POSITION && lastVisible != RecyclerView.NO_POSITION) {
            (firstVisible + lastVisible) / 2
        } else if (firstVisible != RecyclerView.NO_POSITION) {
            firstVisible
        } else {
            if (lastVisible != RecyclerView.NO_POSITION) {
                lastVisible
            } else {
                0
            }
        }
    }

}
