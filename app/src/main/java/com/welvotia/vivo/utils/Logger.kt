/*
 * Wraps Android logging with a default tag. Errors are also sent to Crashlytics, and when no
 * throwable is passed, one is built from the message so that a stack trace is still recorded.
 */
package com.welvotia.vivo.utils

import android.util.Log
import com.crashlytics.android.Crashlytics

object Logger {

    private const val TAG_VERTO_APP = "VAAndroid"

    fun d(message: String, tag: String = TAG_VERTO_APP) {
        Log.d(tag, message)
    }

    fun i(message: String, tag: String = TAG_VERTO_APP) {
        Log.i(tag, message)
    }

    fun e(message: String,
          throwable: Throwable = Throwable(message),
          tag: String = TAG_VERTO_APP) {

        Crashlytics.logException(throwable)
        Log.e(tag, message, throwable)
    }
}
