/*
 * Draws the level: a grey ring, a bubble coloured from settings and, when the pro option is on,
 * the tilt angle above the centre. setBubble stores the latest reading and requests a redraw;
 * onDraw reads settings on every draw, so changes apply without a restart.
 */
package com.brivaza.bubblelevel.ui.main

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import com.brivaza.bubblelevel.managers.SettingsManager
import kotlin.math.min

class MainView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 6f; textSize = 64f; textAlign = Paint.Align.CENTER }
    private val settings = SettingsManager.getInstance(context)
    /**
     * Null until the first reading; until then the bubble is drawn at the view's centre.
     */
    var bubble: PointF? = null
    var tilt = 0f

    fun setBubble(x: Float, y: Float, degrees: Float) {
        bubble = PointF(x, y)
        tilt = degrees
        invalidate()
    }

    // The alert colour while the tilt is within the threshold
    fun bubbleColor() = Color.parseColor(settings.get(if (tilt <= settings.get("alert_threshold").toFloat()) "alert_color" else "theme_color"))

    override fun onDraw(canvas: Canvas) {
        // The ring matches MainActivity's radius of 0.9 × the smaller centre coordinate when the
        // centre is the view's middle.
        val radius = min(width, height) * 0.45f
        paint.style = Paint.Style.STROKE
        paint.color = Color.GRAY
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
        paint.style = Paint.Style.FILL
        paint.color = bubbleColor()
        canvas.drawCircle(bubble?.x ?: width / 2f, bubble?.y ?: height / 2f, radius / 8, paint)
        if (settings.isProFeatureOn("show_angle")) {
            paint.color = Color.DKGRAY
            canvas.drawText("%.1f°".format(tilt), width / 2f, height / 2f - radius / 2, paint)
        }
    }
}
