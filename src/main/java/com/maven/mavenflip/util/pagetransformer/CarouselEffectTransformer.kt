package com.maven.mavenflip.util.pagetransformer

import android.content.Context
import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs
import kotlin.math.max

/**
 * The thumbnail strip's carousel: the item at the strip's start is full size and opaque, the
 * others shrink and fade with their distance from it.
 */
class CarouselEffectTransformer(@Suppress("UNUSED_PARAMETER") context: Context) : ViewPager.PageTransformer {

    override fun transformPage(view: View, position: Float) {
        val distance = abs(position)
        val scale = max(MIN_SCALE, 1 - distance * SCALE_STEP)
        view.scaleX = scale
        view.scaleY = scale
        view.alpha = max(MIN_ALPHA, 1 - distance * ALPHA_STEP)
    }

    companion object {
        private const val MIN_SCALE = 0.7f
        private const val SCALE_STEP = 0.1f
        private const val MIN_ALPHA = 0.5f
        private const val ALPHA_STEP = 0.15f
    }
}
