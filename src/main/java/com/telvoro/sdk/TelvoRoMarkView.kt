/*
 * Draws the mark in a fixed 120-unit coordinate space, uniformly scaled to the view's smaller side
 * and centered. Each save is paired with a restore, so the skew and the rotation apply only to
 * their own shapes.
 */
package com.telvoro.sdk

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.min

/**
 * Draws the TelvoRo mark scaled into a centered 120×120 box: two skewed bars and an eight-point
 * star made of two overlapping squares.
 */
internal class TelvoRoMarkView(context: Context) : View(context) {

    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val star = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Brand.GOLD }
    private val r = RectF()

    override fun onDraw(canvas: Canvas) {
        // For example, a 240×360 view gives s = 2. The box is then 240×240, offset (0, 60) so it
        // sits centered vertically.
        val s = min(width, height) / 120f
        canvas.save()
        canvas.translate((width - 120f * s) / 2f, (height - 120f * s) / 2f)
        canvas.scale(s, s)

        // Two bars, skewed about the center of the box.
        canvas.save()
        // Moving to the box center before the skew and back after it shears the bars about (60,
        // 60). The top and bottom then shift in opposite directions while the middle stays put.
        canvas.translate(60f, 60f)
        canvas.skew(-0.2493f, 0f)
        canvas.translate(-60f, -60f)
        r.set(22f, 12f, 44f, 108f)
        canvas.drawRoundRect(r, 11f, 11f, bar)
        r.set(76f, 12f, 98f, 108f)
        canvas.drawRoundRect(r, 11f, 11f, bar)
        canvas.restore()

        // Star: a centered square plus a copy rotated 45° about the center.
        r.set(45f, 45f, 75f, 75f)
        canvas.drawRoundRect(r, 2f, 2f, star)
        canvas.save()
        // The same 30×30 square is drawn again, turned about its own center, so the two overlap
        // into eight points.
        canvas.rotate(45f, 60f, 60f)
        canvas.drawRoundRect(r, 2f, 2f, star)
        canvas.restore()

        canvas.restore()
    }
}
