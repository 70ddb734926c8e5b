package com.maven.mavenflip.util

import android.content.Context

class StorageUtils {

    companion object {
        /** Keeps the last user who signed in (as typed) in the app's preferences. */
        @JvmStatic
        fun saveUser(context: Context, user: String, password: String) {
            context.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("user", user)
                .putString("password", password)
                .apply()
        }
    }
}
