/*
 * Decides whether the device is a tablet from its configuration's screen-size bucket, not from its
 * pixel dimensions.
 */
package com.maven.mavenflip.util

import android.content.Context
import android.content.res.Configuration

class DeviceUtil {

    companion object {
        /** A large or extra-large screen. */
        @JvmStatic
        fun isTablet(context: Context): Boolean {
            // LARGE and XLARGE pass; UNDEFINED, SMALL and NORMAL fall below LARGE.
            return (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                    Configuration.SCREENLAYOUT_SIZE_LARGE
        }
    }
}
