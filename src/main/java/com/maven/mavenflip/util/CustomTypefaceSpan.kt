/*
 * A text span that both measures and draws its text with the given Typeface. Style bits the old
 * paint had but the new typeface lacks are imitated with fake bold and skew, so measured width and
 * drawn text match.
 */
package com.maven.mavenflip.util

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypefaceSpan constructor(family: String?, private val newType: Typeface) :
    TypefaceSpan(family) {

    companion object {
        private fun applyCustomTypeFace(paint: Paint, tf: Typeface) {
            val oldStyle = paint.typeface?.style ?: 0
            // Keeps only the style bits the old typeface had and tf lacks. For example, old
            // BOLD_ITALIC (3) with tf BOLD (1) gives 3 and ~1 = 2, so only italic is faked.
            val fakeStyle = oldStyle and tf.style.inv()

            if (fakeStyle and Typeface.BOLD != 0) {
                paint.isFakeBoldText = true
            }

            if (fakeStyle and Typeface.ITALIC != 0) {
                // A negative skew slants the glyphs to the right, imitating italic.
                paint.textSkewX = -0.25f
            }

            paint.typeface = tf
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        applyCustomTypeFace(ds, newType)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyCustomTypeFace(paint, newType)
    }
}
