/*
 * Stores each setting as its Gson JSON text under its key in the private "InstaSaver" preferences
 * file, and parses it back on load; a missing key yields the given default. Writes use apply(), so
 * they are queued to disk but visible to later reads at once.
 */
package com.pritador.instasaver.utils

import android.content.Context
import com.google.gson.Gson

/**
 * The app's settings: each value is kept as JSON in SharedPreferences.
 */
class PreferenceStore(context: Context) {
    private val prefs = context.getSharedPreferences("InstaSaver", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun save(key: String, value: Any?) = prefs.edit().putString(key, gson.toJson(value)).apply()

    /**
     * The type comes from the default: load("CurrentUserId", 0) parses a stored "101" as the Int
     * 101.
     */
    fun <T : Any> load(key: String, default: T): T =
        prefs.getString(key, null)?.let { gson.fromJson(it, default.javaClass) } ?: default

    fun loadString(key: String, default: String): String = load(key, default)

    fun <T> loadArray(key: String, type: Class<Array<T>>, default: Array<T>?): Array<T>? =
        prefs.getString(key, null)?.let { gson.fromJson(it, type) } ?: default

    fun remove(key: String) = prefs.edit().remove(key).apply()
}
