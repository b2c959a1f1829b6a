/*
 * Exercises SettingActivity, LicenseDetailActivity and PrivacyPolicyActivity by clicking rows and
 * reading the dialog, started intent or view visibility that follows. Which rows and ads show
 * depends on AppPref preferences and the AppConstants ad-free flag. setUp therefore resets them to
 * a store install with no purchase and the network online, and each test changes only the keys it
 * needs before building a screen. tap clicks a row, runs TestSupport.idle, and returns the latest
 * dialog only if it is still showing; dialogTexts joins every TextView under a dialog's decor view
 * so tests can search its wording.
 */
package com.b01t.pdfeditor

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import app.dialogs.AppConstants
import base.BaseActivity
import com.b01t.pdfeditor.activities.LicenseDetailActivity
import com.b01t.pdfeditor.activities.MainActivity
import com.b01t.pdfeditor.activities.SettingActivity
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.storage.AppPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The settings screen, the licences screen and the privacy policy screen. */
@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    /**
     * A getter rather than a stored value, so each use reads the preferences of the AppPref
     * instance at that moment.
     */
    private val prefs get() = AppPref.instance.sharedPreferences
    private val storePage = "market://details?id=com.b01t.pdfeditor"

    @Before
    fun setUp() {
        TestSupport.startHost()
        AppConstants.adFreePurchased = false
        // A store install outside the EEA, without the ad-free purchase, online.
        prefs.edit().clear().putBoolean("IS_FROM_PLAY_STORE", true).commit()
        TestSupport.setOnline(true)
    }

    private fun settingsController(): ActivityController<SettingActivity> =
        Robolectric.buildActivity(SettingActivity::class.java).setup()

    private fun settings(): SettingActivity = settingsController().get()

    private fun tap(activity: SettingActivity, rowId: Int): Dialog? {
        activity.findViewById<View>(rowId).performClick()
        TestSupport.idle()
        // getLatestDialog can return a dialog that is already dismissed; takeIf turns that into
        // null, so the !! at call sites fails when no new dialog appeared.
        return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    }

    /**
     * Walks the view tree depth first and collects each TextView's text in child order; other
     * views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun dialogTexts(dialog: Dialog) = texts(dialog.window!!.decorView).joinToString(" ")

    private fun visibility(activity: SettingActivity, id: Int) = activity.findViewById<View>(id).visibility

    @Test
    fun homeSettingsIconOpensSettingsAndBackLeaves() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.idle()
        // Drains every screen the home activity started while it was set up, so the next read is
        // the one started by the settings icon.
        while (shadowOf(home).nextStartedActivity != null) Unit
        home.findViewById<View>(R.id.ivEnd).performClick()
        TestSupport.idle()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(SettingActivity::class.java.name, next.component?.className)

        val settings = Robolectric.buildActivity(SettingActivity::class.java, next).setup().get()
        assertEquals("Settings", settings.findViewById<TextView>(R.id.tvTitle).text.toString())
        settings.findViewById<View>(R.id.ivBackArrow).performClick()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun checkUpdateDialogClosesOrOpensTheStorePage() {
        val settings = settings()
        // The update dialog is opened twice: closing the first starts nothing, and Update now on
        // the second closes it and opens the store page with a VIEW intent.
        val first = tap(settings, R.id.llCheckUpdate)!!
        first.findViewById<View>(R.id.ivClose).performClick()
        assertFalse(first.isShowing)
        assertNull(shadowOf(settings).nextStartedActivity)

        val second = tap(settings, R.id.llCheckUpdate)!!
        second.findViewById<View>(R.id.tvUpdateNow).performClick()
        assertFalse(second.isShowing)
        val store = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(storePage, store.dataString)
    }

    @Test
    fun licencesRowOpensTheLicencePagesAndTheEndIconGoesBack() {
        val settings = settings()
        tap(settings, R.id.llLicenses)
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(LicenseDetailActivity::class.java.name, next.component?.className)

        val licences = Robolectric.buildActivity(LicenseDetailActivity::class.java, next).setup().get()
        assertEquals("License Credits", licences.findViewById<TextView>(R.id.tvToolbarTitle).text.toString())
        // The shadow WebView records the last URL it was asked to load, so the bundled licence
        // page can be checked without any rendering.
        assertEquals(
            "file:///android_asset/license/license.html",
            shadowOf(licences.findViewById<WebView>(R.id.wvAll)).lastLoadedUrl
        )
        licences.findViewById<View>(R.id.ivEnd).performClick()
        assertTrue(licences.isFinishing)
    }

    @Test
    fun privacyRowOpensThePolicyPageAndBackLeaves() {
        val settings = settings()
        tap(settings, R.id.llPrivacy)
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, next.component?.className)
        val url = next.getStringExtra("url")!!
        // Only the scheme prefix is checked; the exact URL from the intent must then reach the
        // policy WebView unchanged.
        assertTrue(url.startsWith("http"))

        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, next).setup().get()
        assertEquals(url, shadowOf(policy.findViewById<WebView>(R.id.wvAll)).lastLoadedUrl)
        policy.onBackPressedDispatcher.onBackPressed()
        assertTrue(policy.isFinishing)
    }

    @Test
    fun consentRowShowsForEeaUsersAndOpensTheConsentForm() {
        // Default preferences hide the consent row; after the EEA flag is set, a new screen is
        // built to read it.
        assertEquals(View.GONE, visibility(settings(), R.id.llConsent))

        prefs.edit().putBoolean("EEA_USER", true).commit()
        val settings = settings()
        assertEquals(View.VISIBLE, visibility(settings, R.id.llConsent))
        val form = tap(settings, R.id.llConsent)!!
        assertTrue(dialogTexts(form).contains("consent"))
    }

    @Test
    fun rateDialogButtonOpensTheStorePage() {
        val settings = settings()
        val rate = tap(settings, R.id.llRateApp)!!
        rate.findViewById<View>(com.module.R.id.tvRateNow).performClick()
        assertFalse(rate.isShowing)
        assertEquals(storePage, shadowOf(settings).nextStartedActivity.dataString)
    }

    @Test
    fun shareAppOffersTheMessageAndStoreLinkInAChooser() {
        val settings = settings()
        tap(settings, R.id.llShareApp)
        val chooser = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        // The shared text is the share message, a blank line, then the store web link.
        assertEquals(
            settings.getString(R.string.share_app_message) +
                "\n\nhttps://play.google.com/store/apps/details?id=com.b01t.pdfeditor",
            send.getStringExtra(Intent.EXTRA_TEXT)
        )
    }

    @Test
    fun inAppRowStartsThePurchaseWhichStaysUnpaid() {
        val settings = settings()
        assertEquals(View.VISIBLE, visibility(settings, R.id.llInApp))
        val buy = tap(settings, R.id.llInApp)!!
        buy.findViewById<View>(com.module.R.id.tvBuyAdFree).performClick()
        TestSupport.idle()

        // The purchase flow ends without a payment: the dialog closes, the remove-ads flag stays
        // false and the row stays visible.
        assertFalse(buy.isShowing)
        assertFalse(prefs.getBoolean("REMOVE_ADS_KEY", false))
        assertEquals(View.VISIBLE, visibility(settings, R.id.llInApp))
    }

    @Test
    fun offlinePrivacyConsentAndInAppShowTheNoInternetDialog() {
        prefs.edit().putBoolean("EEA_USER", true).commit()
        TestSupport.setOnline(false)
        val settings = settings()
        // Each of the three rows must show its own no-internet dialog, and the close icon
        // dismisses it before the next row is tapped; none of them starts a screen.
        for (row in listOf(R.id.llPrivacy, R.id.llConsent, R.id.llInApp)) {
            val dialog = tap(settings, row)!!
            assertTrue(dialogTexts(dialog).contains("No internet connection"))
            dialog.findViewById<View>(R.id.ivClose).performClick()
            assertFalse(dialog.isShowing)
        }
        assertNull(shadowOf(settings).nextStartedActivity)
    }

    @Test
    fun consentAndInAppRowsHideForNonStoreAndAdFreeInstalls() {
        // Not a store install: the consent and in-app rows hide even for an EEA user, while the
        // banner still shows.
        prefs.edit().putBoolean("EEA_USER", true).putBoolean("IS_FROM_PLAY_STORE", false).commit()
        val nonStore = settings()
        assertEquals(View.GONE, visibility(nonStore, R.id.llConsent))
        assertEquals(View.GONE, visibility(nonStore, R.id.llInApp))
        assertEquals(View.VISIBLE, visibility(nonStore, R.id.bannerContainer))

        // A store install with remove-ads set hides both rows and the banner.
        prefs.edit().putBoolean("IS_FROM_PLAY_STORE", true).putBoolean("REMOVE_ADS_KEY", true).commit()
        val adFree = settings()
        assertEquals(View.GONE, visibility(adFree, R.id.llConsent))
        assertEquals(View.GONE, visibility(adFree, R.id.llInApp))
        assertEquals(View.GONE, visibility(adFree, R.id.bannerContainer))
    }

    @Test
    fun pendingPurchaseDialogShowsWhenTheScreenCompletes() {
        prefs.edit().putBoolean("IS_PURCHASE_PENDING", true).commit()
        val controller = settingsController()
        // Back from the background: the app-open ad shows, and closing it completes the screen.
        BaseActivity.setFromBackground(true)
        controller.pause().resume()
        TestSupport.idle()
        val appOpenAd = ShadowDialog.getLatestDialog()
        assertTrue(dialogTexts(appOpenAd).contains("App open ad"))
        // Dismissing the ad completes the screen, which lets the pending-purchase dialog set in
        // the preferences appear.
        appOpenAd.dismiss()
        TestSupport.idle()

        val pending = ShadowDialog.getLatestDialog()
        assertTrue(pending.isShowing)
        // The buy button closes the pending-purchase dialog.
        pending.findViewById<View>(R.id.tvBuy).performClick()
        assertFalse(pending.isShowing)
    }
}
