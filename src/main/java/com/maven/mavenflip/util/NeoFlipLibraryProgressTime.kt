/*
 * A custom view that draws three black circles of radius 20 px joined by two lines. The circles
 * are centred at one eighth, one half and seven eighths of the view width, and everything is
 * recomputed from the current width on each draw.
 */
package com.maven.mavenflip.util

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class NeoFlipLibraryProgressTime(
    context: Context,
    attrs: AttributeSet
) : View(context, attrs) {

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        val circleRadius = 20
        val lineHeight = 5
        // The lines are drawn at y = 25, five pixels below the circle centres at y = 20, so they
        // pass through the circles' lower halves.
        val centerY = circleRadius + lineHeight
        // Integer division: a width of 400 gives 100, placing the circle centres at 50, 200 and
        // 350.
        val quarterWidth = width/4

        val paint = Paint().apply {
            color = Color.BLACK
        }

        canvas?.drawCircle((quarterWidth*0.5).toFloat(), circleRadius.toFloat(), circleRadius.toFloat(), paint)

        canvas?.drawLine((quarterWidth*0.5).toFloat(), centerY.toFloat(), (quarterWidth*2).toFloat(), centerY.toFloat(), paint)

        canvas?.drawCircle((quarterWidth*2).toFloat(), circleRadius.toFloat(), circleRadius.toFloat(), paint)

        canvas?.drawLine((quarterWidth*2).toFloat(), centerY.toFloat(), (quarterWidth*3) + (quarterWidth*0.5).toFloat(), centerY.toFloat(), paint)

        canvas?.drawCircle((quarterWidth*3) + (quarterWidth*0.5).toFloat(), circleRadius.toFloat(), circleRadius.toFloat(), paint)

    }

    /**
     * Returns a column count: 7 on a tablet in landscape, 5 on a tablet in portrait, and 3 when
     * DeviceUtil.isTablet is false.
     */
    private fun getSpanCount(): Int {
        if (com.maven.mavenflip.util.DeviceUtil.isTablet(context)) {
            //Check for the device orientation landscape = 2, portrait =1
            val orientation = this.resources.configuration.orientation
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                return 7
            return 5
        }

        return 3
    }
}
