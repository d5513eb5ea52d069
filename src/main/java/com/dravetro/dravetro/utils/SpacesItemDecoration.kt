package com.dravetro.dravetro.utils

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Keeps items [space] pixels apart: each side of an item gets half of it. The first [headerCount]
 * items get none; in a grid of [spanCount] columns the outer left and right edges get [edgeSpace]
 * (half of [space] when null).
 */
class SpacesItemDecoration(private val space: Int,
                           private val headerCount: Int,
                           private val spanCount: Int,
                           private val edgeSpace: Int?) : RecyclerView.ItemDecoration() {

    constructor(space: Int) : this(space, 0, 1, null)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view) - headerCount
        if (position < 0) return
        val half = space / 2
        val column = position % spanCount
        outRect.set(if (column == 0) (edgeSpace ?: half) else half, half,
                if (column == spanCount - 1) (edgeSpace ?: half) else half, half)
    }
}
