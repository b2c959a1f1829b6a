/*
 * Settings screen whose rows offer update checks, licenses, the privacy policy, ad consent,
 * rating, sharing and an ad-free purchase, with row visibility driven by flags in AppPref's shared
 * preferences. onCreate inflates the view binding and then calls init, which sets up the toolbar,
 * hides rows, loads the banner and wires every row to the single onClick dispatcher. onComplete
 * re-reads the ad and purchase flags and can hide views or reopen the buy dialog. The binding is
 * written only in onCreate, so any callback that reaches binding before then fails.
 */
package com.b01t.pdfeditor.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import base.BaseActivity
import interfaces.ActivityCallbacks
import com.b01t.pdfeditor.R
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.storage.AppPref
import com.module.utils.showDialogBuyAdFree
import com.module.utils.showRateAppDialog
import databinding.ActivitySettingBinding
import app.dialogs.ActivityUtils
import app.dialogs.DialogHelper
import app.dialogs.DialogHelper.showNoInternetDialog
import app.dialogs.DialogHelper.showUpdateCheckDialog
import app.dialogs.isInternetConnected
import app.dialogs.openMarketPage
import app.dialogs.setTransparentStatusBar
import app.dialogs.shareApp

class SettingActivity : BaseActivity(), ActivityCallbacks, View.OnClickListener {
    private lateinit var binding: ActivitySettingBinding

    override fun getTitleResId(): Int? = null

    /**
     * Hands this activity back as the ActivityCallbacks receiver, so callbacks such as onComplete
     * are delivered to the overrides in this class.
     */
    override fun getInteractor(): ActivityCallbacks = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        init()
    }

    private fun init() {
        setUpToolbar()
        // Hide consent and in-app purchase options for ad-free users or installs outside the Play Store
        val isAdFree = AppPref.instance.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        // The early return@run is the only path that keeps both rows: if isAdFree is false and
        // IS_FROM_PLAY_STORE is true, nothing is hidden; if isAdFree is true, or the store flag is
        // false, both rows become GONE.
        run {
            if (!isAdFree) {
                val isFromPlayStore = AppPref.instance.sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)
                if (isFromPlayStore) return@run
            }

            binding.llConsent.visibility = View.GONE
            binding.llInApp.visibility = View.GONE
        }
        // Only show consent option for EEA users
        val isEeaUser = AppPref.instance.sharedPreferences.getBoolean("EEA_USER", false)
        // This check runs after the block above and can only hide the consent row further, never
        // show it again. For example, a Play Store user who is not ad-free and not in the EEA ends
        // with consent hidden and in-app visible.
        if (!isEeaUser) {
            binding.llConsent.visibility = View.GONE
        }
        // Banner ad
        ActivityUtils.loadBanner(this, binding.bannerLayout.bannerContainer)
        // Listeners are attached even to rows hidden above; a GONE row cannot receive taps.
        setClickListeners()
    }

    private fun setClickListeners() {
        binding.tbCustom.ivBackArrow.setOnClickListener(this)
        binding.llCheckUpdate.setOnClickListener(this)
        binding.llLicenses.setOnClickListener(this)
        binding.llPrivacy.setOnClickListener(this)
        binding.llConsent.setOnClickListener(this)
        binding.llRateApp.setOnClickListener(this)
        binding.llShareApp.setOnClickListener(this)
        binding.llInApp.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so the click is ignored.
        when (v?.id) {
            R.id.llCheckUpdate -> {
                showUpdateCheckDialog()
            }

            R.id.llLicenses -> {
                openLicenses()
            }

            R.id.llShareApp -> {
                val shareAppMessage = getString(R.string.share_app_message)
                shareApp(shareAppMessage)
            }

            R.id.llPrivacy -> {
                if (isInternetConnected()) {
                    openPrivacyPolicy()
                } else {
                    showNoInternetDialog()
                }
            }

            R.id.llConsent -> {
                if (isInternetConnected()) {
                    // The flag is read again at click time because it may have turned true since
                    // init. In that case the row is hidden instead of opening the form.
                    val isAdFree =
                        AppPref.instance.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
                    if (!isAdFree) {
                        showConsentForm()
                    } else {
                        binding.llConsent.visibility = View.GONE
                    }
                } else {
                    showNoInternetDialog()
                }
            }

            R.id.llRateApp -> {
                showRateAppDialog { rateAppDialogView ->
                    onRateAppDialogAction(rateAppDialogView)
                }
            }

            R.id.ivBackArrow -> onBackPressed()

            R.id.llInApp -> {
                if (isInternetConnected()) {
                    showDialogBuyAdFree { buyAdFreeDialogView ->
                        onBuyAdFreeDialogAction(buyAdFreeDialogView)
                    }
                } else {
                    showNoInternetDialog()
                }
            }
        }
    }

    /**
     * Opens the store listing whenever the rate dialog reports its action; the passed view is not
     * read.
     */
    private fun onRateAppDialogAction(rateAppDialogView: View) {
        openMarketPage()
    }

    private fun onBuyAdFreeDialogAction(buyAdFreeDialogView: View) {
        purchaseRemoveAds()
    }

    /**
     * Only hides views or reloads the banner; nothing hidden here is made visible again.
     */
    override fun onComplete() {
        //BannerAd
        if (ActivityUtils.shouldShowAds()) {
            ActivityUtils.loadBanner(this, binding.bannerLayout.bannerContainer)
        } else {
            binding.bannerLayout.bannerContainer.visibility = View.GONE
            binding.llConsent.visibility = View.GONE
        }

        // Hide in-app buy option once ads are removed
        val isAdFree = AppPref.instance.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        if (isAdFree) {
            binding.llInApp.visibility = View.GONE
        }

        // Show pending purchase dialog
        val purchasePending = AppPref.instance.sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false)
        // While IS_PURCHASE_PENDING stays true, each call to onComplete shows the buy dialog
        // again.
        if (purchasePending) {
            DialogHelper.showBuyAdFreeDialog(this)
        }
    }

    private fun openPrivacyPolicy() {
        val intent = Intent(this, PrivacyPolicyActivity::class.java)
        // PrivacyPolicyActivity receives the page address under the "url" extra key.
        intent.putExtra("url", "http://consent.example:8081/consent/policy/DemoApps")
        startActivity(intent)
    }

    private fun openLicenses() {
        launchActivity(Intent(this, LicenseDetailActivity::class.java))
    }

    /**
     * Runs first in init, before any visibility changes, so the title is set even if later steps
     * return early.
     */
    private fun setUpToolbar() {
        val toolbar: Toolbar = binding.tbCustom.tbCustom
        setTransparentStatusBar(this, toolbar)
        binding.tbCustom.tvTitle.visibility = View.VISIBLE
        binding.tbCustom.tvTitle.text = getString(R.string.settings)
    }
}
