/*
 * Checks how ads appear around the app's screens under Robolectric. It covers the native ad slot
 * on the PDF tools screen, the interstitial that starts with a tool or on leaving the tools
 * screen, and the app-open dialog shown when the whole process comes back from the background.
 * Each case is checked with ads allowed and again after they are switched off, either by the
 * REMOVE_ADS_KEY preference or by AppConstants.adFreePurchased. setUp and tearDown both reset
 * adFreePurchased, because it is a shared static flag that would otherwise carry into later tests.
 */
package com.b01t.pdfeditor

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import ads.InterstitialAdActivity
import app.dialogs.AppConstants
import com.b01t.pdfeditor.activities.MainActivity
import com.b01t.pdfeditor.activities.MergePdfActivity
import com.b01t.pdfeditor.activities.PdfToolsActivity
import com.common.module.storage.AppPref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * A getter, not a stored value, so each access reads AppPref.instance as it stands after the
     * host has started.
     */
    private val prefs get() = AppPref.instance.sharedPreferences

    @Before
    fun setUp() {
        TestSupport.startHost()
        AppConstants.adFreePurchased = false
    }

    @After
    fun tearDown() {
        AppConstants.adFreePurchased = false
    }

    @Test
    fun adSlotShowsPlaceholderUntilAdsAreRemoved() {
        // Built while REMOVE_ADS_KEY is still unset, so the slot must be visible and already hold
        // a placeholder child.
        val shown = Robolectric.buildActivity(PdfToolsActivity::class.java).setup().get()
        val slot = shown.findViewById<ViewGroup>(R.id.flNativeAd)
        assertEquals(View.VISIBLE, slot.visibility)
        assertTrue(slot.childCount > 0)

        // commit() writes synchronously, so the flag is stored before the second screen reads it
        // during setup.
        prefs.edit().putBoolean("REMOVE_ADS_KEY", true).commit()
        val hidden = Robolectric.buildActivity(PdfToolsActivity::class.java).setup().get()
        assertEquals(View.GONE, hidden.findViewById<ViewGroup>(R.id.flNativeAd).visibility)
    }

    /** The screens [activity] started, in the order it started them. */
    private fun started(activity: Activity): List<String?> =
        generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList().reversed()

    /** Taps the merge tile of a new PDF tools screen, then goes back from it; lists what started. */
    private fun mergeThenBack(): List<String?> {
        // A fresh screen each call, so each call starts with its own ad load.
        val tools = Robolectric.buildActivity(PdfToolsActivity::class.java).setup().get()
        // Starts the merge tool; while ads are on, the interstitial is started over it.
        tools.findViewById<View>(R.id.clMergePdf).performClick()
        tools.onBackPressed()
        // Drains every start recorded on this screen, so a later call sees only its own.
        return started(tools)
    }

    @Test
    fun interstitialStartsOverTheToolAndOnLeavingToolsOncePerLoad() {
        // Class names, compared with the component of each started intent.
        val tool = MergePdfActivity::class.java.name
        val ad = InterstitialAdActivity::class.java.name
        // The tile uses the load, so the back press on the same screen shows none.
        assertEquals(listOf(tool, ad), mergeThenBack())
        // A new screen that has not used its load yet, so its back press shows the interstitial.
        val tools = Robolectric.buildActivity(PdfToolsActivity::class.java).setup().get()
        tools.onBackPressed()
        // The back press still finishes the screen after starting the ad.
        assertTrue(tools.isFinishing)
        assertEquals(listOf(ad), started(tools))

        // With ads removed, the same tap and back press start only the tool.
        prefs.edit().putBoolean("REMOVE_ADS_KEY", true).commit()
        assertEquals(listOf(tool), mergeThenBack())
    }

    /**
     * The whole app goes to the background and comes back: the host moves the process lifecycle
     * (ProcessLifecycleOwner, which BaseApplication observes) as it does when no screen is left.
     */
    private fun sendAppToBackgroundAndBack(controller: ActivityController<*>) {
        // The cast lets the test set the process state directly, standing in for the host's own
        // foreground tracking.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // The screen goes to stopped first, as it would when the user leaves the app.
        controller.pause().stop()
        // Dropping from RESUMED to CREATED dispatches ON_PAUSE and ON_STOP to process observers,
        // which is the "app in background" signal.
        process.currentState = Lifecycle.State.CREATED
        // Rising back to RESUMED dispatches ON_START and ON_RESUME, which is when the app-open ad
        // is expected.
        process.currentState = Lifecycle.State.RESUMED
        // The screen itself is then restarted and resumed, so a dialog can be shown over it.
        controller.restart().resume()
        TestSupport.idle()
    }

    @Test
    fun returnFromBackgroundShowsAppOpenAdOnceThenCompletesTheScreen() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        sendAppToBackgroundAndBack(controller)
        // The newest dialog is taken to be the app-open ad, since nothing else was shown after
        // setup.
        val appOpenAd = ShadowDialog.getLatestDialog()
        assertTrue(appOpenAd.isShowing)
        // MainActivity.onComplete shows the pending-purchase dialog while that flag is set.
        prefs.edit().putBoolean("IS_PURCHASE_PENDING", true).commit()
        appOpenAd.dismiss()
        TestSupport.idle()
        // tvBuy only exists in the pending-purchase dialog, so finding it proves onComplete ran
        // after the ad closed.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvBuy))
    }

    @Test
    fun noAppOpenAdAfterBackgroundOnceAdFreeIsPurchased() {
        // Set before the screen is built, so the flag is already true when the process comes back.
        AppConstants.adFreePurchased = true
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        sendAppToBackgroundAndBack(controller)
        // No dialog at all was shown, not even one that was later dismissed.
        assertNull(ShadowDialog.getLatestDialog())
    }
}
