// Stand-in for the Facebook SDK's com.facebook.FacebookSdk: only the application context it keeps,
// which NeoFlip2HomeFragment reads through getApplicationContext().
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
