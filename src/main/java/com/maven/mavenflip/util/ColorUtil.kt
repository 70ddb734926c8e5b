/*
 * Tints a menu item's icon with a color resource. The icon is wrapped with DrawableCompat and the
 * wrapped copy is put back on the item.
 */
package com.maven.mavenflip.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.MenuItem
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat

class ColorUtil {
    companion object {
        fun tintMenuIcon(context: Context, item: MenuItem, color: Int) {

            // The !! throws if the item has no icon set.
            val drawable: Drawable = item.icon!!
            val wrapped = DrawableCompat.wrap(drawable)

            DrawableCompat.setTint(
                wrapped,
                ResourcesCompat.getColor(context.resources, color, null)
            )
            // The icon is set again so the item displays the tinted wrapper. The color argument is
            // a resource id, not an ARGB value.
            item.icon = wrapped
        }
    }
}
