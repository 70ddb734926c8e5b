/*
 * Shorthand setters for visibility; gone also gives up the view's layout space.
 */
package com.maven.mavenflip.util.extension

import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}
