// Stand-in for the NetEase quick-login SDK's logger (a sign-in service).
package com.netease.nis.basesdk

import android.util.Log

/** The SDK's log. */
object Logger {
    fun i(message: String?) = Log.i("QuickLogin", "$message")

    fun e(message: String?) = Log.e("QuickLogin", "$message")
}
