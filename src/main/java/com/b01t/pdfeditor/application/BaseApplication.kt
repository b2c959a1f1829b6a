/*
 * Sets up app-wide state when the process starts. onCreate publishes the singleton, initialises
 * preferences and screen dimensions, then registers as observer of the whole process's lifecycle,
 * so onStateChanged reacts when the app goes to the background. The companion's ads flag can only
 * be set from inside this class.
 */
package com.b01t.pdfeditor.application

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import app.dialogs.AppConstants
import app.dialogs.saveScreenSize
import base.BaseActivity
import com.common.module.storage.AppPref
import com.common.module.utils.setBaseWindowDimensions
import java.util.Date
import java.util.Random

class BaseApplication : MultiDexApplication(), LifecycleEventObserver {

    companion object {

        lateinit var instance: BaseApplication
        var isAdsEnabled: Boolean = true
            private set
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
            }
            Lifecycle.Event.ON_START -> {
            }
            Lifecycle.Event.ON_RESUME -> {
            }
            Lifecycle.Event.ON_PAUSE -> {
            }
            // ON_STOP from the process owner fires when the app leaves the foreground, and
            // BaseActivity is told it will come back from the background, unless the ad-free
            // purchase is recorded.
            Lifecycle.Event.ON_STOP -> {
                if (!AppConstants.adFreePurchased) {
                    BaseActivity.setFromBackground(true)
                }
            }
            Lifecycle.Event.ON_DESTROY -> {
            }
            Lifecycle.Event.ON_ANY -> {
            }
            else -> {

            }
        }
    }

    /**
     * The result is whole seconds since the epoch, wrapped into Int range, so 5,000,123 ms gives
     * 5000; the fallback picks from 10 to 9008.
     */
    fun generateUniqueId(): Int {
        var id: Int
        try {
            // convert the current time (millis) to seconds
            // take mod of above result with max int value
            id = ((Date().time / 1000L) % Int.MAX_VALUE).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            val n = 9999 - 1000
            id = Random().nextInt(n) + 10
        }

        return id
    }

    override fun onCreate() {
        super.onCreate()
        // Set before the remaining setup so that instance is ready for anything that runs
        // afterwards.
        instance = this
        MultiDex.install(this)

        AppPref.initialize(this)
        saveScreenSize()
        setBaseWindowDimensions(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

    }
}
