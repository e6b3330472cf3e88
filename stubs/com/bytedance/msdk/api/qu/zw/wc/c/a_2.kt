// Stand-in for the ad SDK's helper that makes a channel call's error.
package com.bytedance.msdk.api.qu.zw.wc.c

import android.util.Log

/** Makes and logs the error a channel call ends in. */
object a_2 {
    /** Dart's code, message and details. */
    class Error(val code: String, message: String?, val details: Any?) : RuntimeException(message)

    fun p(code: String, message: String?, details: Any?) = Error(code, message, details).also { Log.e("a_2", "$code: $message") }
}
