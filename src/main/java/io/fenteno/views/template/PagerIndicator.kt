/*
 * Draws one circle per page in a centred row and fills the current page's circle with the selected
 * colour. The page count drives the measured size, and the colours and current item only trigger a
 * redraw. When a RecyclerView is attached, every scroll asks the snap helper for the snapped view
 * and makes its adapter position the current item.
 */
package io.fenteno.views.template

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import io.fenteno.views.px

/**
 * A carousel's page dots. It follows the RecyclerView's snapped item itself while the adapter's
 * items are the pages; otherwise its owner sets [currentItem].
 */
class PagerIndicator(context: Context) : View(context) {

    /**
     * Both values go through px, so the dot diameter and the spacing between dots follow the
     * screen density.
     */
    private val dot = px(8)
    private val gap = px(8)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * This is also the item count the attached RecyclerView must have before scrolls move the
     * selection.
     */
    private var pageCount = 0
    private var selectedColor = Color.WHITE
    private var unselectedColor = Color.LTGRAY
    /**
     * The scroll listener reads this on every scroll, so it can be set before or after
     * setRecyclerView; while it is null, scrolling changes nothing.
     */
    private var snapHelper: SnapHelper? = null

    var currentItem: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    fun setRecyclerView(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The check against pageCount skips scrolls whose adapter does not hold exactly
                // one item per page, leaving currentItem to the owner.
                val layoutManager = recyclerView.layoutManager ?: return
                if (layoutManager.itemCount != pageCount) return
                val snapped = snapHelper?.findSnapView(layoutManager) ?: return
                currentItem = layoutManager.getPosition(snapped)
            }
        })
    }

    fun setPageCount(count: Int) {
        pageCount = count
        // A new count changes the measured width, so the view asks for a new layout rather than
        // only a redraw.
        requestLayout()
    }

    fun setSnapHelper(snapHelper: SnapHelper) {
        this.snapHelper = snapHelper
    }

    fun setSelectedColor(color: Int) {
        selectedColor = color
        invalidate()
    }

    fun setUnselectedColor(color: Int) {
        unselectedColor = color
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With dot and gap both d, 3 pages measure 3d + 2d = 5d. For 0 pages the gap count is
        // coerced from -1 to 0, so the width is 0 and not -gap.
        val width = pageCount * dot + (pageCount - 1).coerceAtLeast(0) * gap
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(dot, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // This centres the row inside whatever width the parent granted. For example, a view 100
        // px wide with a 40 px row starts drawing at 30.
        val start = (width - (pageCount * dot + (pageCount - 1).coerceAtLeast(0) * gap)) / 2f
        for (page in 0 until pageCount) {
            paint.color = if (page == currentItem) selectedColor else unselectedColor
            // The centre of circle n is start + n × (dot + gap) + dot/2, so each circle fills its
            // own dot-wide slot.
            canvas.drawCircle(start + page * (dot + gap) + dot / 2f, height / 2f, dot / 2f, paint)
        }
    }
}
