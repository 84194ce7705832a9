/*
 * Wraps the private "prefs" file. id reads and writes one key directly, with no caching.
 */
package com.or.web.adsfarm._utils

import android.content.Context
import android.content.SharedPreferences

class UserDefaults(context: Context) {
    val PREFS_FILENAME: String = "prefs"
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    private val KEY_ID: String = "KEY_ID"

    /**
     * Reads an empty string when the key is unset.
     */
    var id: String
        get() = prefs.getString(KEY_ID, "")
        set(value) = prefs.edit().putString(KEY_ID, value).apply()

    /**
     * commit() clears every key in this file synchronously, including id.
     */
    fun deleteUserInfo() {
        prefs.edit().clear().commit()
    }
}
