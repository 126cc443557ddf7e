package com.priratix.priratix.helpers

import android.content.Context
import android.content.SharedPreferences

/**
 * Values kept in the app's SharedPreferences, so that they last from one launch to the next.
 */
object SettingsHelper {

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun getInt(context: Context, key: String, default: Int): Int = preferences(context).getInt(key, default)

    fun setInt(context: Context, key: String, value: Int) = preferences(context).edit().putInt(key, value).apply()

    fun getLong(context: Context, key: String, default: Long): Long = preferences(context).getLong(key, default)

    fun setLong(context: Context, key: String, value: Long) = preferences(context).edit().putLong(key, value).apply()
}
