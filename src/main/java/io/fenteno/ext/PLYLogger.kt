/*
 * Thin wrappers over android.util.Log at debug, info, warning and error levels, all under one tag.
 * Only errors take a throwable, which may be null.
 */
package io.fenteno.ext

import android.util.Log

/**
 * The library's log, under the tag "Fenteno".
 */
object PLYLogger {
    private const val TAG = "Fenteno"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun e(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
    }
}
