/*
 * Wraps the app's default SharedPreferences for boolean and string values. Writes use apply(), so
 * they are persisted asynchronously. Reads fall back to false or an empty string when a key is
 * missing, or when reading it throws, for example because the key holds a different type.
 */
package com.ralvelor.vizncompanionapp.utility

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class PreferencesHelper(context: Context) {
    private val preferences: SharedPreferences


    init {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
    }


    fun savePreferences(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun savePreferences(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }


    fun loadSavedBooleanPreferences(key: String): Boolean {
        try {
            return preferences.getBoolean(key, false)
        } catch (e: Exception) {
            return false
        }

    }

    fun loadSavedStringPreferences(key: String): String {
        try {
            return preferences.getString(key, "")!!
        } catch (e: Exception) {
            return ""
        }

    }
}
