package com.b01t.pdfeditor.activities

import android.content.Intent
import android.os.Bundle
import app.dialogs.isInstalledFromStore
import base.BaseActivity
import com.common.module.storage.AppPref
import interfaces.ActivityCallbacks

/**
 * The launcher: records whether a store installed the app (read by MainActivity and
 * SettingActivity), then opens the home screen.
 */
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppPref.instance.sharedPreferences.edit()
            .putBoolean("IS_FROM_PLAY_STORE", isInstalledFromStore()).apply()
        launchActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun getInteractor(): ActivityCallbacks? = null

    override fun getTitleResId(): Int? = null
}
