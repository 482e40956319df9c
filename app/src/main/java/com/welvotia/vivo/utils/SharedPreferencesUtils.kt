/*
 * Keeps UI flags in a private preferences file. The setup-done flag reads false until
 * setupDoneViewShown writes true, and every call opens the default file unless another name is
 * passed.
 */
package com.welvotia.vivo.utils

import android.content.Context
import android.content.SharedPreferences

object SharedPreferencesUtils {

    private const val NAME_UI_SHARED_PREFERENCES = "ui_shared_preferences"
    private const val KEY_SETUP_DONE_VIEW_SHOWN = "setup_done_view_shown"

    const val KEY_USERNAME = "username"

    fun getSharedPreferences(context: Context, sharedPreferencesName: String = NAME_UI_SHARED_PREFERENCES): SharedPreferences {
        return context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE)
    }

    fun wasInstallationDoneViewShownBefore(context: Context): Boolean {
        val isSetupViewShown = getSharedPreferences(context)
                .getBoolean(KEY_SETUP_DONE_VIEW_SHOWN, false)

        Logger.d("setup done: $isSetupViewShown")
        return isSetupViewShown
    }

    fun setupDoneViewShown(context: Context) {
        // apply updates the in-memory value at once and writes it to disk asynchronously.
        getSharedPreferences(context).edit()
                .putBoolean(KEY_SETUP_DONE_VIEW_SHOWN, true)
                .apply()
    }
}
