/*
 * Arranges children in a grid where each child has the same fixed size, with a set number of cells
 * per row. Any leftover width is spread evenly between the columns, and each row is centred, so a
 * short last row sits in the middle. Cell size and padding depend on the current orientation. The
 * sizes start from dp defaults, which readAttributes overrides in init from the SparseLayout
 * styleable. When a configuration change switches orientation, every child's size and padding is
 * rewritten and layout runs again. onMeasure and onLayout share one rule for column spacing.
 * Images are added through addImageView, which sets up size, padding, click listener and picture
 * in one call.
 */
package com.ixtefen.sdk.android.login.ui.widget

import brinefen.Styleable
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import core.AppContextHolder
import kotlin.math.min
import mathutil.MathUtils

/**
 * A layout designed to add ImageViews
 */
class SparseLayout(
    context: Context,
    attrs: AttributeSet?
) :
    ViewGroup(context, attrs) {
    /**
     * Cells per row, default 5, replaced by the itemsPerRow attribute. onLayout moves to the next
     * row after this many children, whether or not some of them are gone.
     */
    private var itemsPerRow = 5
    /**
     * Vertical gap in pixels between rows only; horizontal spacing is computed from the free width
     * instead.
     */
    private var spacing = 0

    // Item size in portrait orientation
    private var portraitItemWidth = MathUtils.roundToInt(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            40f,
            AppContextHolder.context.resources.displayMetrics
        )
    )
    /**
     * Default sizes are converted from dp using the display metrics of AppContextHolder.context,
     * not this view's context; readAttributes uses the same conversion for its fallbacks.
     */
    private var portraitItemHeight = MathUtils.roundToInt(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            40f,
            AppContextHolder.context.resources.displayMetrics
        )
    )

    // Item size in landscape orientation
    private var landscapeItemWidth = MathUtils.roundToInt(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            48f,
            AppContextHolder.context.resources.displayMetrics
        )
    )
    private var landscapeItemHeight = MathUtils.roundToInt(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            48f,
            AppContextHolder.context.resources.displayMetrics
        )
    )
    /**
     * Last orientation seen, used by onConfigurationChanged to resize children only when the
     * orientation actually changes.
     */
    private var orientation = 0
    private val itemPadding: Int
        get() {
            val displayMetrics = AppContextHolder.context.resources.displayMetrics
            // Recomputed on every read, so it follows the current orientation: 8 dp in landscape,
            // 6 dp otherwise.
            val dp = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 8f else 6f
            return MathUtils.roundToInt(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dp,
                    displayMetrics
                )
            )
        }

    /**
     * Rewrites width, height and padding on every child so that views added earlier take the sizes
     * for the new orientation. Children without layout params are skipped and keep their old size.
     */
    private fun updateChildLayouts() {
        if (childCount == 0) {
            return
        }
        val padding = itemPadding
        val newWidth = getItemWidth()
        val newHeight = itemHeight
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams
            if (lp == null) {
                continue
            }
            lp.width = newWidth
            lp.height = newHeight
            child.layoutParams = lp
            child.setPadding(padding, padding, padding, padding)
        }
        requestLayout()
    }

    private fun readAttributes(attrs: AttributeSet?, defStyleAttr: Int) {
        // Field initializers run before init, so each default above is applied first and then
        // replaced by any attribute given in XML. The fallbacks passed here repeat those defaults.
        val a = context.obtainStyledAttributes(attrs, Styleable.SparseLayout, defStyleAttr, 0)
        try {
            itemsPerRow = a.getInteger(Styleable.SparseLayout_itemsPerRow, 5)
            spacing = a.getDimensionPixelSize(
                Styleable.SparseLayout_spacing,
                MathUtils.roundToInt(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        20f,
                        AppContextHolder.context.resources.displayMetrics
                    )
                )
            )
            portraitItemWidth = a.getDimensionPixelSize(
                Styleable.SparseLayout_portraitItemWidth,
                MathUtils.roundToInt(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        40f,
                        AppContextHolder.context.resources.displayMetrics
                    )
                )
            )
            portraitItemHeight = a.getDimensionPixelSize(
                Styleable.SparseLayout_portraitItemHeight,
                MathUtils.roundToInt(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        40f,
                        AppContextHolder.context.resources.displayMetrics
                    )
                )
            )
            landscapeItemWidth = a.getDimensionPixelSize(
                Styleable.SparseLayout_landscapeItemWidth,
                MathUtils.roundToInt(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        48f,
                        AppContextHolder.context.resources.displayMetrics
                    )
                )
            )
            landscapeItemHeight = a.getDimensionPixelSize(
                Styleable.SparseLayout_landscapeItemHeight,
                MathUtils.roundToInt(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        48f,
                        AppContextHolder.context.resources.displayMetrics
                    )
                )
            )
        } finally {
            // The TypedArray must be recycled even if a read throws, hence the finally.
            a.recycle()
        }
    }

    private val itemHeight: Int
        get() = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) landscapeItemHeight else portraitItemHeight

    private fun getItemWidth(): Int {
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) landscapeItemWidth else portraitItemWidth
    }

    init {
        orientation = resources.configuration.orientation
        readAttributes(attrs, 0)
    }

    /**
     * create and add a new image to the view
     *
     * @param itemResId the resource id of the image to add
     * @param viewClickListener when user clicks on the new imageview added
     */
    fun addImageView(itemResId: Int, viewClickListener: OnClickListener): ImageView {
        val padding = itemPadding
        val imageView = ImageView(context)
        // A plain ViewGroup.LayoutParams fails checkLayoutParams, so addView converts it through
        // generateLayoutParams(lp) into MarginLayoutParams with the same width and height.
        imageView.layoutParams = LayoutParams(getItemWidth(), itemHeight)
        imageView.setPadding(padding, padding, padding, padding)
        imageView.setOnClickListener(viewClickListener)
        imageView.setImageResource(itemResId)
        addView(imageView)
        // Extra layout request on top of the one addView already makes; the new child gets its
        // place in the next layout pass.
        requestLayout()
        return imageView
    }

    /**
     * Children must carry MarginLayoutParams, though the margins are never read when measuring or
     * placing children.
     */
    override fun checkLayoutParams(lp: LayoutParams?): Boolean {
        return lp is MarginLayoutParams
    }

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams {
        return MarginLayoutParams(context, attrs)
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }

    override fun generateLayoutParams(lp: LayoutParams?): LayoutParams {
        return MarginLayoutParams(lp)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation != orientation) {
            // Children are resized before orientation is stored.
            updateChildLayouts()
            orientation = newConfig.orientation
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val itemHeight = itemHeight
        val perRow = itemsPerRow
        // identify child count once
        val childCount = childCount
        val childWidth = getItemWidth()
        val maxWidth = right - left - paddingLeft - paddingRight
        // Free width is split into perRow-1 equal gaps and never goes below zero. E.g. 400 px of
        // content, 60 px cells and 5 per row give (400-300)/4 = 25 px, and a single column gets no
        // gap.
        var spacingX = maxOf(0, maxWidth - childWidth * perRow)
        spacingX = if (perRow > 1) spacingX / (perRow - 1) else 0
        var currentTop = paddingTop

        var index = 0
        while (index < childCount) {
            val numChildLayout = min(perRow, childCount - index)
            val rowWidth = childWidth * numChildLayout + spacingX * (numChildLayout - 1)
            // Centres each row. With the numbers above, a full row is 400 wide and starts at
            // paddingLeft. A last row of 2 is 145 wide and starts 127 px in. When cells overflow
            // the width, start goes below paddingLeft and the row spills out on both sides.
            val start = paddingLeft + (maxWidth - rowWidth) / 2

            for (i in 0 until numChildLayout) {
                val child = getChildAt(index + i)
                // skip gone children; their slot in the row stays reserved
                if (child.visibility == GONE) continue
                val currentLeft = (childWidth + spacingX) * i + start
                child.layout(currentLeft, currentTop, currentLeft + childWidth, currentTop + itemHeight)
            }

            currentTop += itemHeight + spacing
            // Advances by a full row even if the last row was short; the loop ends once index
            // passes childCount.
            index += perRow
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        var heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)

        val perRow = itemsPerRow
        val maxWidth = widthSize - paddingLeft - paddingRight
        val childWidth = getItemWidth()
        val childHeight = itemHeight
        val childSpacingX = if (perRow > 1) {
            // Same spacing rule as onLayout, but based on the width offered by the parent, so with
            // a small or zero offered width the gap comes out as 0.
            maxOf(0, maxWidth - childWidth * perRow) / (perRow - 1)
        } else {
            0
        }

        val count = childCount
        for (i in 0 until count) {
            val child = getChildAt(i)
            // gone children are not measured
            if (child.visibility == GONE) continue
            val childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY)
            val childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(childHeight, View.MeasureSpec.EXACTLY)
            // Each visible child is measured at exactly the cell size for the current orientation,
            // so its own size request is ignored.
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
        }

        // Rounds the row count up over all children, including gone ones: 7 children at 5 per row
        // give 2 rows, matching the rows onLayout reserves.
        val rows = (count + perRow - 1) / perRow
        val intrinsicHeight = paddingTop + paddingBottom + if (rows > 0) {
            childHeight * rows + spacing * (rows - 1)
        } else {
            0
        }
        // Width of the widest row. With 400 px offered, 60 px cells, 5 per row and 7 children this
        // is 5*60 + 4*25 = 400, so under AT_MOST the view takes the full offered width.
        val intrinsicWidth = paddingLeft + childWidth * min(count, perRow) + childSpacingX * (min(count, perRow) - 1) + paddingRight
        when (widthMode) {
            View.MeasureSpec.EXACTLY -> {
            }
            View.MeasureSpec.AT_MOST -> {
                widthSize = minOf(widthSize, intrinsicWidth)
            }
            else -> {
                // UNSPECIFIED uses the computed size; EXACTLY above keeps the parent's size
                // unchanged.
                widthSize = intrinsicWidth
            }
        }
        when (heightMode) {
            View.MeasureSpec.EXACTLY -> {
            }
            View.MeasureSpec.AT_MOST -> {
                heightSize = minOf(heightSize, intrinsicHeight)
            }
            else -> {
                heightSize = intrinsicHeight
            }
        }
        // Height follows the same three modes: e.g. 2 rows of 60 px with 20 px spacing give 140 px
        // plus vertical padding.
        setMeasuredDimension(widthSize, heightSize)
    }
}
