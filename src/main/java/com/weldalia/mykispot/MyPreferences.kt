/*
 * Wraps one private SharedPreferences file with typed reads and writes; each call fetches the file
 * again from the Context it is given, and every put uses apply(), so the write is queued instead
 * of blocking the caller.
 */
package com.weldalia.mykispot

import android.content.Context

/** The app's one SharedPreferences store; works with any Context, even before attach. */
class MyPreferences {
    private fun prefs(context: Context) = context.getSharedPreferences("mykispot", Context.MODE_PRIVATE)

    /**
     * Returns the default when the key is absent; the nullable return type follows the platform
     * getString.
     */
    fun getString(context: Context, key: String, default: String): String? = prefs(context).getString(key, default)

    fun putString(context: Context, key: String, value: String) = prefs(context).edit().putString(key, value).apply()

    fun getBoolean(context: Context, key: String, default: Boolean) = prefs(context).getBoolean(key, default)

    fun putBoolean(context: Context, key: String, value: Boolean) = prefs(context).edit().putBoolean(key, value).apply()

    fun getInt(context: Context, key: String, default: Int) = prefs(context).getInt(key, default)

    fun putInt(context: Context, key: String, value: Int) = prefs(context).edit().putInt(key, value).apply()
}
