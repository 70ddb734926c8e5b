/*
 * Maps the active network to one of three integer codes.
 */
package com.maven.mavenflip.util

import android.content.Context
import android.net.ConnectivityManager

class NetworkUtil {

    companion object {
        const val TYPE_NOT_CONNECTED = 0
        const val TYPE_WIFI = 1
        const val TYPE_MOBILE = 2

        /** 1 = Wi-Fi, 2 = another network (mobile), 0 = not connected. */
        @JvmStatic
        fun getConnectivityStatus(context: Context?): Int {
            // The nullable cast turns a null context into a null manager instead of an exception,
            // so the method reports not connected.
            val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val info = manager?.activeNetworkInfo
            if (info == null || !info.isConnected) return TYPE_NOT_CONNECTED
            // Any connected type other than Wi-Fi reports as mobile.
            return if (info.type == ConnectivityManager.TYPE_WIFI) TYPE_WIFI else TYPE_MOBILE
        }
    }
}
