package com.maven.mavenflip.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.net.URL

class ImageLoader {

    companion object {
        /** Blocking: fetches and decodes the image; throws when it can't. */
        @JvmStatic
        fun readBitmapFromNetwork(url: URL): Bitmap {
            return url.openStream().use { BitmapFactory.decodeStream(it) } ?: throw IOException("Not an image: $url")
        }
    }
}
