/*
 * Writes messages at error level under a tag that only this companion can change.
 */
package com.or.web.adsfarm._utils

import android.util.Log

class LogManager {

    companion object {
        var TAG = "LogManager"
            private set

        fun log(string: String) {
            Log.e(TAG, string)
        }

    }
}
