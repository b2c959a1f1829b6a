/*
 * Stand-in for MuPDF's reader view (see MuPDFCore.kt). It shows one page view from its adapter at a
 * time. In Viewing mode a tap reports what it hit and a sideways swipe turns the page; in Selecting
 * mode a drag selects the text under it; in Drawing mode a drag draws a stroke.
 */
package com.artifex.mupdfdemo

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

class MuPDFReaderView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    enum class Mode { Viewing, Selecting, Drawing }

    private var mode = Mode.Viewing
    private var listener: MuPDFReaderViewListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    var displayedView: View? = null
        private set

    var adapter: MuPDFPageAdapter? = null
        set(value) {
            field = value
            displayedView = null
            displayedViewIndex = 0
        }

    var displayedViewIndex = 0
        set(value) {
            val pages = adapter?.count ?: 0
            if (pages == 0) return
            val index = value.coerceIn(0, pages - 1)
            if (index == field && displayedView != null) return
            field = index
            removeAllViews()
            displayedView = adapter!!.getView(field).also { addView(it) }
            listener?.onMoveToChild(field)
        }

    fun setListener(listener: MuPDFReaderViewListener) {
        this.listener = listener
    }

    fun setMode(mode: Mode) {
        this.mode = mode
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val page = displayedView as? MuPDFView ?: return false
        val action = event.actionMasked
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.x
            downY = event.y
        }
        when (mode) {
            Mode.Selecting -> if (action != MotionEvent.ACTION_DOWN) page.selectText(downX, downY, event.x, event.y)
            Mode.Drawing -> page.addStrokePoint(event.x, event.y, action == MotionEvent.ACTION_DOWN)
            Mode.Viewing -> if (action == MotionEvent.ACTION_UP) {
                val dx = event.x - downX
                if (abs(dx) > width / 4) {
                    displayedViewIndex += if (dx < 0) 1 else -1
                    listener?.onDocMotion()
                } else if (abs(dx) < touchSlop && abs(event.y - downY) < touchSlop) {
                    val hit = page.hitAnnotation(event.x, event.y)
                    listener?.onHit(hit)
                    if (hit == Hit.Nothing) listener?.onTapMainDocArea()
                }
            }
        }
        return true
    }
}
