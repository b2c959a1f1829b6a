package app.dialogs

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import ads.AdStandIn
import com.b01t.pdfeditor.R
import com.common.module.storage.AppPref

/**
 * The ad slots (served by the ad stand-in) and the window and status-bar helpers the screens share.
 */
object ActivityUtils {

    private var interstitialReady = false

    /** Ads show until the ad-free purchase is stored. */
    fun shouldShowAds(): Boolean =
        !AppPref.instance.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)

    fun initAdSdk(activity: Activity) {
        preloadInterstitial(activity)
    }

    fun loadBanner(activity: Activity, container: ViewGroup) {
        loadSlot(container, "Banner ad")
    }

    fun loadRectangleBanner(activity: Activity, container: ViewGroup) {
        loadSlot(container, "Rectangle banner ad")
    }

    fun loadNativeAd(activity: Activity, container: ViewGroup, isLarge: Boolean) {
        loadSlot(container, if (isLarge) "Native ad (large)" else "Native ad")
    }

    private fun loadSlot(container: ViewGroup, label: String) {
        if (shouldShowAds()) {
            AdStandIn.fill(container, label)
        } else {
            container.removeAllViews()
            container.visibility = View.GONE
        }
    }

    fun preloadInterstitial(activity: Activity) {
        interstitialReady = shouldShowAds()
    }

    /** Shows the interstitial loaded by preloadInterstitial, once. */
    fun showInterstitial(activity: Activity) {
        if (interstitialReady && shouldShowAds()) {
            interstitialReady = false
            AdStandIn.showInterstitial(activity)
        }
    }

    fun showBackPressAd(activity: Activity) {
        showInterstitial(activity)
    }

    /** The app-open ad after a return from the background; onClosed runs when it is gone. */
    fun showAppOpenAd(activity: Activity, onClosed: () -> Unit) {
        if (shouldShowAds()) {
            AdStandIn.showFullScreen(activity, "App open ad", onClosed)
        } else {
            onClosed()
        }
    }

    /** Gives the status-bar view the status bar's height and the primary colour. */
    fun setupStatusBarView(activity: Activity, view: View) {
        val resId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resId > 0) {
            view.layoutParams.height = activity.resources.getDimensionPixelSize(resId)
        }
        view.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary))
    }

    /** Transparent status bar with dark icons. */
    fun applyWindowSettings(activity: Activity) {
        activity.window.statusBarColor = Color.TRANSPARENT
        WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightStatusBars = true
    }

    fun finishWithAnimation(activity: Activity) {
        activity.finish()
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /** Finishes this screen and every screen below it in the task. */
    fun finishAll(activity: Activity) {
        activity.finishAffinity()
    }
}
