/*
 * Draws a scrollable TV guide grid and handles its input. setEPGData only stores the list, so
 * recalculateAndRedraw must follow for the layout, selection and drawing to update. Every position
 * is in content coordinates: xOf and timeOf convert between time and x from the start field, and
 * yOf gives a channel row's top. select is the one place that changes the selection: it checks the
 * indices, scrolls the box into view, updates focusTime, redraws and tells the selected listener.
 * Touch goes through a GestureDetector, keys count only while the view is focused, and clicks are
 * reported to the EPGClickListener.
 */
package com.brabetor.epg

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.brabetor.core.data.Epg
import com.brabetor.core.data.Stream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Guide grid: a channel column, a time bar and each channel's programmes as boxes sized by their
 * start and stop, scrolled with the view's own scrollX/scrollY. One programme is selected; touch and
 * D-pad keys move the selection and click it.
 */
class EPGViewer : View {
    constructor(ctx: Context) : super(ctx)
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)
    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr)

    /**
     * All sizes below are dp values turned into pixels with this factor.
     */
    private val density = resources.displayMetrics.density
    private val rowHeight = 48 * density
    private val channelWidth = 140 * density
    private val timeBarHeight = 32 * density
    /**
     * At 6 dp per minute, half an hour is 180 dp wide.
     */
    private val pxPerMinute = 6 * density
    private val padding = 8 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 14 * density }

    private var clickListener: EPGClickListener? = null
    /**
     * Called after every successful select, and with nulls when there is nothing to select.
     */
    private var selectedListener: ((Stream?, Epg?) -> Unit)? = null
    private var timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private var channels: List<Stream> = emptyList()
    /**
     * Indexes into channels; selectedProgram is -1 when the channel has no programmes.
     */
    private var selectedChannel = 0
    private var selectedProgram = -1
    /**
     * Posted from onDraw so the view redraws once a minute.
     */
    private val tick = Runnable { invalidate() }
    /**
     * Thirty minutes in ms, 1_800_000. It is both the grid's rounding step and the spacing of the
     * time labels.
     */
    private val halfHour = 30 * 60_000L
    // Time at the left edge of the grid when scrollX is 0.
    private var start = 0L
    // Time that up/down keep: the selected programme's start, or the grid's left edge if later.
    private var focusTime = 0L

    /**
     * Null when either index is out of range, including selectedProgram -1.
     */
    private val selectedEpg: Epg?
        get() = channels.getOrNull(selectedChannel)?.programs?.getOrNull(selectedProgram)

    fun setEPGClickListener(listener: EPGClickListener?) {
        clickListener = listener
    }

    fun setEventSelectedListener(listener: (channel: Stream?, epg: Epg?) -> Unit) {
        selectedListener = listener
    }

    fun setTimeFormat(pattern: String) {
        timeFormat = SimpleDateFormat(pattern, Locale.getDefault())
        invalidate()
    }

    fun setEPGData(data: List<Stream>?) {
        channels = data ?: emptyList()
    }

    /**
     * Lays the grid out from half an hour before now and selects [selected] (or the programme on air
     * in the first channel). Scrolling is immediate: [withAnimation] is not used.
     */
    fun recalculateAndRedraw(selected: Epg?, withAnimation: Boolean) {
        val now = System.currentTimeMillis()
        // Rounds half an hour before now down to a half-hour step; at 10:47 this gives 10:17
        // rounded to 10:00. The rounding is on epoch ms, so the steps fall on UTC half hours.
        start = (now - halfHour) / halfHour * halfHour
        focusTime = now
        scrollTo(0, 0)
        // Searches every channel for the given programme's id. A null selected matches nothing,
        // because stored ids are non-null.
        val channel = channels.indexOfFirst { s -> s.programs.any { it.id == selected?.id } }
        if (channel >= 0) select(channel, channels[channel].programs.indexOfFirst { it.id == selected?.id })
        else if (!select(0, programAt(0, now))) {
            invalidate()
            selectedListener?.invoke(null, null)
        }
    }

    /**
     * A programme starting 10 minutes after start sits 60 dp to the right of the channel column.
     */
    private fun xOf(time: Long) = channelWidth + (time - start) / 60_000f * pxPerMinute

    private fun timeOf(x: Float) = start + ((x - channelWidth) / pxPerMinute * 60_000).toLong()

    private fun yOf(channel: Int) = timeBarHeight + channel * rowHeight

    // The programme on at [time], else the next one, else the last; -1 when the channel has none.
    private fun programAt(channel: Int, time: Long): Int {
        val programs = channels.getOrNull(channel)?.programs ?: return -1
        // With stops at 10:30 and 11:00, time 10:45 gives index 1. Time 11:30 matches nothing and
        // falls back to the last index, 1. An empty list gives -1.
        return programs.indexOfFirst { it.stopTimestamp > time }.let { if (it < 0) programs.size - 1 else it }
    }

    private fun select(channel: Int, program: Int, keepTime: Boolean = false): Boolean {
        val programs = channels.getOrNull(channel)?.programs ?: return false
        // Accepts an index within range, or -1 on an empty channel. Moving left from the first
        // programme fails, and the key then falls through.
        if (program !in programs.indices && !(program == -1 && programs.isEmpty())) return false
        selectedChannel = channel
        selectedProgram = program
        // Scrolls first, because the focusTime line reads the new left edge through scrollX.
        scrollToSelection()
        // Up and down pass keepTime, so crossing channels keeps the time. If focus is at 10:30 and
        // the channel below has a programme 10:15–11:00, that one is picked.
        if (!keepTime) focusTime = selectedEpg?.startTimestamp?.coerceAtLeast(timeOf(scrollX + channelWidth)) ?: focusTime
        invalidate()
        selectedListener?.invoke(channels[channel], selectedEpg)
        return true
    }

    private fun selectChannel(channel: Int) = select(channel, programAt(channel, focusTime), true)

    private fun scrollToSelection() {
        // Before layout there is no size to scroll against, so only the indices change.
        if (width == 0 || height == 0) return
        var x = scrollX
        var y = scrollY
        val top = yOf(selectedChannel)
        // Moves up when the row would hide under the time bar, and moves down when it would pass
        // the bottom edge.
        if (top < y + timeBarHeight) y = (top - timeBarHeight).toInt()
        if (top + rowHeight > y + height) y = (top + rowHeight - height).toInt()
        selectedEpg?.let {
            val left = xOf(it.startTimestamp)
            // Scrolls horizontally only when the box starts left of the grid or ends past the
            // right edge. The box's start is then aligned to the grid's left edge.
            if (left < x + channelWidth || xOf(it.stopTimestamp) > x + width) x = (left - channelWidth).toInt()
        }
        scrollClamped(x, y)
    }

    private fun scrollClamped(x: Int, y: Int) {
        // The latest stop across all channels bounds the scroll range. With no programmes it is 0,
        // xOf(0) is far negative, and maxX becomes 0.
        val lastStop = channels.maxOfOrNull { s -> s.programs.maxOfOrNull { it.stopTimestamp } ?: 0L } ?: 0L
        val maxX = (xOf(lastStop) - width).toInt().coerceAtLeast(0)
        val maxY = (yOf(channels.size) - height).toInt().coerceAtLeast(0)
        scrollTo(x.coerceIn(0, maxX), y.coerceIn(0, maxY))
    }

    override fun onDraw(canvas: Canvas) {
        // The canvas is already translated by the scroll, so the fixed column and bar are drawn at
        // scrollX and scrollY offsets.
        val left = scrollX + channelWidth
        val right = (scrollX + width).toFloat()
        val bottom = (scrollY + height).toFloat()
        canvas.save()
        // The clip keeps boxes and the now line out of the channel column and time bar, which are
        // painted afterwards on top.
        canvas.clipRect(left, scrollY + timeBarHeight, right, bottom)
        channels.forEachIndexed { c, stream ->
            val top = yOf(c)
            // Skips rows wholly outside the visible band.
            if (top + rowHeight < scrollY || top > bottom) return@forEachIndexed
            stream.programs.forEachIndexed { p, epg ->
                val boxLeft = xOf(epg.startTimestamp).coerceAtLeast(left)
                val boxRight = xOf(epg.stopTimestamp)
                if (boxRight > left && boxLeft < right) {
                    // The selected box wins over the one on air, which wins over all others.
                    paint.color = if (c == selectedChannel && p == selectedProgram) 0xFFE65100.toInt()
                    else if (epg.isCurrent) 0xFF37474F.toInt() else 0xFF263238.toInt()
                    canvas.drawRect(boxLeft + 1, top + 1, boxRight - 1, top + rowHeight - 1, paint)
                    drawText(canvas, epg.title, boxLeft, boxRight, top)
                }
            }
        }
        paint.color = 0xFF1565C0.toInt()
        val now = xOf(System.currentTimeMillis())
        canvas.drawRect(now - density, scrollY.toFloat(), now + density, bottom, paint)
        canvas.restore()

        paint.color = 0xFF102027.toInt()
        canvas.drawRect(scrollX.toFloat(), scrollY.toFloat(), left, bottom, paint)
        channels.forEachIndexed { c, stream ->
            if (yOf(c) + rowHeight >= scrollY + timeBarHeight && yOf(c) <= bottom)
                drawText(canvas, "${stream.num}  ${stream.name ?: ""}", scrollX.toFloat(), left, yOf(c))
        }
        paint.color = 0xFF102027.toInt()
        canvas.drawRect(scrollX.toFloat(), scrollY.toFloat(), right, scrollY + timeBarHeight, paint)
        // The first label time is the grid's left edge rounded down to a half hour; a label left
        // of the grid is not drawn.
        var time = timeOf(left) / halfHour * halfHour
        while (xOf(time) < right) {
            if (xOf(time) >= left) drawText(canvas, timeFormat.format(Date(time)), xOf(time), right, scrollY.toFloat(), timeBarHeight)
            time += halfHour
        }
        // Redrawn every minute so the line at the current time moves.
        removeCallbacks(tick)
        // Removing the tick before posting keeps only one redraw pending.
        postDelayed(tick, 60_000)
    }

    // White text from [x], clipped at [right], centred in the band [top, top + [band]).
    private fun drawText(canvas: Canvas, text: String?, x: Float, right: Float, top: Float, band: Float = rowHeight) {
        canvas.save()
        canvas.clipRect(x, top, right - padding / 2, top + band)
        paint.color = 0xFFFFFFFF.toInt()
        // ascent is negative, so subtracting (ascent + descent) / 2 centres the glyphs vertically
        // in the band.
        canvas.drawText(text ?: "", x + padding, top + band / 2 - (paint.ascent() + paint.descent()) / 2, paint)
        canvas.restore()
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down lets the detector receive the rest of the gesture.
        override fun onDown(e: MotionEvent) = true

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // distanceX is positive when the finger moves left, which scrolls toward later times.
            scrollClamped((scrollX + distanceX).toInt(), (scrollY + distanceY).toInt())
            return true
        }

        override fun onSingleTapUp(e: MotionEvent) = tap(e, false)

        override fun onLongPress(e: MotionEvent) {
            tap(e, true)
        }
    })

    // A tap in the channel column clicks the channel, elsewhere in a row it selects and clicks (or
    // long-clicks) the programme under it.
    private fun tap(e: MotionEvent, long: Boolean): Boolean {
        // e.y is in view coordinates, so scrollY is added to find the row; touches on the time bar
        // are rejected next.
        val channel = ((e.y + scrollY - timeBarHeight) / rowHeight).toInt()
        if (e.y < timeBarHeight || channel !in channels.indices) return false
        // The channel column is fixed on screen, so it is tested without scrollX. A long press
        // there does nothing but is still consumed.
        if (e.x < channelWidth) {
            if (!long) clickListener?.onChannelClicked(channel, channels[channel])
            return true
        }
        val time = timeOf(e.x + scrollX)
        // Only a box under the finger counts; a gap between programmes leaves the selection
        // unchanged and returns false.
        val program = channels[channel].programs.indexOfFirst { time >= it.startTimestamp && time < it.stopTimestamp }
        if (program < 0 || !select(channel, program)) return false
        if (long) clickListener?.onEventLongClicked(channel, program, selectedEpg)
        else clickListener?.onEventClicked(channel, program, selectedEpg)
        return true
    }

    /**
     * Events the detector does not take go to View's default handling.
     */
    override fun onTouchEvent(event: MotionEvent) = gestures.onTouchEvent(event) || super.onTouchEvent(event)

    // Keys are the grid's only while it holds focus; otherwise they fall through to the focused view
    // (a category tab, BACK) and the platform's focus move.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // An unfocused grid ignores keys.
        if (!isFocused) return false
        return when (keyCode) {
            // At either end of the row select fails, so the key is not consumed and the platform
            // can move focus.
            KeyEvent.KEYCODE_DPAD_LEFT -> select(selectedChannel, selectedProgram - 1)
            KeyEvent.KEYCODE_DPAD_RIGHT -> select(selectedChannel, selectedProgram + 1)
            // Off the first or last channel selectChannel fails, and focus may leave the grid.
            KeyEvent.KEYCODE_DPAD_UP -> selectChannel(selectedChannel - 1)
            KeyEvent.KEYCODE_DPAD_DOWN -> selectChannel(selectedChannel + 1)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Tracked so that holding the key reaches onKeyLongPress.
                event.startTracking()
                // Consumed only when there is something to click.
                channels.isNotEmpty()
            }
            else -> false
        }
    }

    // Centre/enter clicks on release, unless the press was already taken as a long press.
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (!isFocused) return false
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) return false
        if (channels.isEmpty()) return false
        // The flag is set once onKeyLongPress handled the press, so a release after a long press
        // does not click as well.
        if (event.flags and KeyEvent.FLAG_CANCELED_LONG_PRESS == 0) {
            // A channel without programmes clicks the channel instead.
            if (selectedProgram < 0) clickListener?.onChannelClicked(selectedChannel, channels[selectedChannel])
            else clickListener?.onEventClicked(selectedChannel, selectedProgram, selectedEpg)
        }
        return true
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        if (!isFocused) return false
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) return false
        if (channels.isEmpty()) return false
        // On a channel without programmes this reports position -1 and a null programme.
        clickListener?.onEventLongClicked(selectedChannel, selectedProgram, selectedEpg)
        return true
    }
}
