/*
 * Opens the app's private shared preferences, in a file named after the package plus _preferences.
 */
package com.selbevel.domain.db

import android.content.Context
import android.content.SharedPreferences

class AppPreferences(context: Context) {
    val preferences: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
}
