/*
 * Stand-in for the preference store of the maker's shared com.common.module library, which no
 * registry serves: one SharedPreferences file.
 */
package com.common.module.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's one preference file, opened once by BaseApplication.onCreate.
 */
class AppPref private constructor(context: Context) {
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_pref", Context.MODE_PRIVATE)

    companion object {
        lateinit var instance: AppPref
            private set

        fun initialize(context: Context) {
            instance = AppPref(context.applicationContext)
        }
    }
}
