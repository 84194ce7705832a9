/*
 * Stores and reads the FCM token in its own private preferences file. App writes the token when
 * Firebase supplies one.
 */
package com.or.web.adsfarm._utils

import android.content.Context

class SharedPreference {
    companion object {
        private const val FCM_DATA = "fcm_data"

        private const val FCM_DATA_TOKEN = "fcm_data_token"

        /**
         * apply() writes to disk asynchronously, so the token can be read back at once from
         * memory.
         */
        fun setFcmToken(context: Context, token: String) {
            val prefs = context.getSharedPreferences(FCM_DATA, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString(FCM_DATA_TOKEN, token)
            editor.apply()
        }

        /**
         * Returns an empty string when no token has been stored yet.
         */
        fun getFcmToken(context: Context): String {
            val prefs = context.getSharedPreferences(FCM_DATA, Context.MODE_PRIVATE)
            return prefs.getString(FCM_DATA_TOKEN, "")
        }
    }

}
