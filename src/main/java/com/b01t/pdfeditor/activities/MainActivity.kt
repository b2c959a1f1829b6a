/*
 * Hosts the app's home screen: it styles the heading, sets up the toolbar and click targets,
 * queues a one-off notification worker, requests ads, and routes taps to the PDF list, tools,
 * my-work, settings, rating and ad-free purchase. Opening the PDF list or my-work passes through a
 * storage-access gate, using all-files access above API 29 and runtime storage permissions below
 * it. The launchers held as fields bring the user back from system settings or child screens into
 * the same flow, so access is checked again. onRequestPermissionsResult maps request codes 10 and
 * 21 back to those two flows. onResume and onComplete refresh the banner and the ad-free icon.
 */
package com.b01t.pdfeditor.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import base.BaseActivity
import com.b01t.pdfeditor.R
import com.b01t.pdfeditor.datalayers.serverad.OnAdLoaded
import com.b01t.pdfeditor.notification.workmanager.NotificationWorkStart
import com.common.module.storage.AppPref
import com.module.activities.ExitActivity
import com.module.utils.showDialogBuyAdFree
import com.module.utils.showRateAppDialog
import databinding.ActivityMainBinding
import app.dialogs.ActivityUtils
import app.dialogs.AppConstants
import app.dialogs.DialogHelper
import app.dialogs.DialogHelper.showNoInternetDialog
import app.dialogs.PermissionHelper
import app.dialogs.getMinutesUntilWindow
import app.dialogs.isInternetConnected
import app.dialogs.openAppSettings
import app.dialogs.openMarketPage
import app.dialogs.setTransparentStatusBar
import interfaces.ActivityCallbacks
import java.util.concurrent.TimeUnit

/**
 * A single onClick handles all six tappable views. getInteractor returns this activity as its
 * ActivityCallbacks, and adLoad comes from OnAdLoaded.
 */
class MainActivity : BaseActivity(), ActivityCallbacks, OnAdLoaded, View.OnClickListener {
    private lateinit var binding: ActivityMainBinding
    /**
     * Set once in init from whether the launching intent carries a "comeFromDemo" extra at all;
     * its value is ignored. While true, adLoad never redirects to DemoActivity.
     */
    private var cameFromDemo = false

    /**
     * Requested only on API 33 and up, under request code 1234. onRequestPermissionsResult has no
     * branch for 1234, so the answer triggers nothing here.
     */
    private val notificationPermissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Launched on the all-files settings screen for the PDF list. The result code is ignored: on
     * return, openShowAllPdf runs again and opens the list if access is now granted, or shows the
     * permission dialog again.
     */
    private val showAllPdfLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            setFromBackground(false)
            openShowAllPdf()
        }

    /**
     * Launched by openAppSettings for request code 10 (app details page). On return it re-runs the
     * PDF list flow in the same way.
     */
    private val allPdfSettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            setFromBackground(false)
            openShowAllPdf()
        }

    /**
     * The my-work counterpart of showAllPdfLauncher, used for the all-files settings screen.
     */
    private val myWorkLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            setFromBackground(false)
            openMyWork()
        }

    /**
     * Launched by openAppSettings for request code 21. On return it re-runs the my-work flow.
     */
    private val myWorkSettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            setFromBackground(false)
            openMyWork()
        }
    /**
     * When PermissionHelper reports that no rationale should be shown, this opens this package's
     * app details page through the launcher matching the code: 10 for the PDF list, 21 for
     * my-work. Any other code launches nothing. Otherwise it asks for the permissions again with
     * the same code, so the answer returns to onRequestPermissionsResult.
     */
    private fun openAppSettings(permissions: Array<String>, requestCode: Int) {
        if (!PermissionHelper.shouldShowRationale(this, permissions)) {
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", packageName, null)
            }
            when (requestCode) {
                10 -> {
                    allPdfSettingsLauncher.launch(intent)
                }
                21 -> {
                    myWorkSettingsLauncher.launch(intent)
                }
            }
        } else {
            PermissionHelper.requestPermissions(this, permissions, requestCode)
        }
    }

    /**
     * Below API 33 no request is made.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!PermissionHelper.hasPermissions(this, notificationPermissions)) {
                PermissionHelper.requestPermissions(this, notificationPermissions, 1234)
            }
        }
    }

    /**
     * Called from both init and onComplete, so the buy dialog can appear at either point while the
     * pending flag is stored as true.
     */
    private fun checkPurchasePending() {
        val isPending =
            AppPref.instance.sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false)
        if (isPending) {
            DialogHelper.showBuyAdFreeDialog(this)
        }
    }

    /**
     * Any open permission dialog is dismissed first. The positive action goes to openAppSettings
     * with the same request code; the negative action does nothing and leaves the user here.
     */
    private fun showPermissionRationale(requestCode: Int, title: String, message: String, permissions: Array<String>) {
        PermissionHelper.dismissPermissionDialog()
        PermissionHelper.showPermissionsDialog(
            this,
            title,
            message,
            { openAppSettings(permissions, requestCode) },
            {}
        )
    }

    private fun scheduleNotificationWork() {
        val timeNotification = getMinutesUntilWindow()
        // The delay is in minutes, so a value of 30 fires the worker 30 minutes later. The work is
        // unique, so a later onCreate keeps the request already waiting instead of adding one.
        val notificationWork = OneTimeWorkRequest.Builder(NotificationWorkStart::class.java)
            .setInitialDelay(timeNotification, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(applicationContext).enqueueUniqueWork("notificationWork", ExistingWorkPolicy.KEEP, notificationWork)
    }

    /**
     * requestAd receives this activity, which implements OnAdLoaded.
     */
    private fun initAds() {
        loadAds()
    }

    private fun loadAds() {
        requestAd(this)
    }

    private fun init() {
        val newAppHeadingText = getString(R.string.pdf_editor_home_screen_text)
        // The span covers indexes 4 to 9, so those six characters are drawn at 80% size. The
        // string must be at least 10 characters long, or setSpan throws an
        // IndexOutOfBoundsException.
        val startIndex = 4
        val endIndex = 10
        val relativeSizeSpan = RelativeSizeSpan(0.8f)
        val spannableString = SpannableString(newAppHeadingText)
        spannableString.setSpan(relativeSizeSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        binding.tvHomeHeading.text = spannableString
        requestNotificationPermission()
        // This must run before initAds, since adLoad reads cameFromDemo.
        cameFromDemo = intent.hasExtra("comeFromDemo")
        setClickListeners()
        setUpToolbar()
        scheduleNotificationWork()
        initAds()
        checkPurchasePending()
    }

    /**
     * The launcher is used only for the all-files settings screen; the target screen itself opens
     * through launchActivity. settingsRequestCode is used only as the fallback in
     * openAllFilesSettings. permissionRequestCode is the code whose result
     * onRequestPermissionsResult routes back here.
     */
    private fun checkStorageAccessAndProceed(
        intent: Intent,
        launcher: ActivityResultLauncher<Intent>,
        settingsRequestCode: Int,
        permissionRequestCode: Int
    ) {
        // Android 11+ needs all-files access, older versions use the runtime storage permissions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (!Environment.isExternalStorageManager()) {
                val permissionTitle = getString(R.string.permission)
                val permissionMessage = getString(R.string.storage_permission_msg)
                val negativeText = getString(R.string.skip_for_permission_dialog)
                val positiveText = getString(R.string.allow_for_permission_dialog)

                PermissionHelper.showStoragePermissionDialog(
                    this,
                    permissionTitle,
                    permissionMessage,
                    negativeText,
                    positiveText
                ) {
                    openAllFilesSettings(launcher, settingsRequestCode)
                }
            } else {
                launchActivity(intent)
            }
        } else {
            if (PermissionHelper.hasPermissions(this, AppConstants.storagePermissions)) {
                launchActivity(intent)
            } else {
                PermissionHelper.requestPermissions(this, AppConstants.storagePermissions, permissionRequestCode)
            }
        }
    }

    /**
     * If launching the all-files access screen throws, for example because no activity handles it,
     * the catch falls back to the imported single-argument openAppSettings. That is a different
     * function from the two-argument method in this class.
     */
    private fun openAllFilesSettings(
        launcher: ActivityResultLauncher<Intent>,
        settingsRequestCode: Int
    ) {
        try {
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            intent.data = Uri.fromParts("package", this.packageName, null)
            launcher.launch(intent)
        } catch (e: Exception) {
            openAppSettings(settingsRequestCode)
        }
    }

    /**
     * Waits for a layout pass so that llMainContent has a measured height. The listener removes
     * itself first, so each call measures once. For example, with screenHeight 2000, content 1200
     * and padding 40, the remaining height is 760 px. If rectangleBannerHeight is 250, the
     * rectangle banner loads; otherwise the standard banner does.
     */
    private fun setupBannerAd() {
        binding.llMainContent.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                binding.llMainContent.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val remainingHeight =
                    (AppConstants.screenHeight - (binding.llMainContent.height + resources.getDimensionPixelSize(R.dimen.largestPadding)))
                val bannerHeight = resources.getDimensionPixelSize(R.dimen.rectangleBannerHeight)
                if (remainingHeight > bannerHeight) {
                    ActivityUtils.loadRectangleBanner(this@MainActivity, binding.includeAdLayout.flAdContainer)
                } else {
                    ActivityUtils.loadBanner(this@MainActivity, binding.includeAdLayout.flAdContainer)
                }
            }
        })
    }

    /**
     * Settings code 20 is only the fallback code; permission code 21 matches the my-work branch of
     * onRequestPermissionsResult.
     */
    private fun openMyWork() {
        val intent = Intent(this, MyWorkActivity::class.java).putExtra("isComeFromMainActivity", true)
        checkStorageAccessAndProceed(
            intent,
            myWorkLauncher,
            20,
            21
        )
    }

    /**
     * The ad-free icon shown here may be hidden again by onResume or onComplete.
     */
    private fun setUpToolbar() {
        val toolbar: Toolbar = binding.tbMain.tbMain
        setTransparentStatusBar(this, toolbar)
        binding.tbMain.ivInApp.visibility = View.VISIBLE
        binding.tbMain.ivInApp.setImageResource(R.drawable.ic_ad_free_home_screen_)
        binding.tbMain.ivEnd.visibility = View.VISIBLE
        binding.tbMain.ivRateHome.visibility = View.VISIBLE
        binding.tbMain.ivRateHome.setImageResource(R.drawable.ic_rate_for_homescreen)
    }

    private fun openPdfTools() {
        launchActivity(Intent(this, PdfToolsActivity::class.java))
    }

    private fun openSettings() {
        launchActivity(Intent(this, SettingActivity::class.java))
    }

    private fun openShowAllPdf() {
        val intent = Intent(this, ShowAllPdfListActivity::class.java)
        // Permission code 10 matches the PDF-list branch of onRequestPermissionsResult; 11 is only
        // the settings fallback.
        val settingsRequestCode = 11
        val permissionRequestCode = 10
        checkStorageAccessAndProceed(intent, showAllPdfLauncher, settingsRequestCode, permissionRequestCode)
    }

    private fun setClickListeners() {
        binding.tbMain.ivRateHome.setOnClickListener(this)
        binding.tbMain.ivEnd.setOnClickListener(this)
        binding.tbMain.ivInApp.setOnClickListener(this)
        binding.rlPdfEditor.setOnClickListener(this)
        binding.clPdfTools.setOnClickListener(this)
        binding.clMyPdf.setOnClickListener(this)
    }

    /**
     * The ad-free dialog is offered only with a connection. Its proceed button leads through
     * buyAdFree to purchaseRemoveAds.
     */
    private fun onAdFreeClick() {
        if (isInternetConnected()) {
            showDialogBuyAdFree { proceedButton -> buyAdFree(proceedButton) }
        } else {
            showNoInternetDialog()
        }
    }

    private fun buyAdFree(view: View) {
        purchaseRemoveAds()
    }

    private fun showRateDialog() {
        showRateAppDialog { rateView -> openMarketPage() }
    }

    /**
     * isLoaded is not read. When this activity was not opened from the demo and the stored
     * "isStatusChanged" flag is true, it starts DemoActivity and finishes itself, so the main
     * screen does not stay on the back stack.
     */
    override fun adLoad(isLoaded: Boolean) {
        if (!cameFromDemo) {
            val isOnBoardDemoCompleted =
                AppPref.instance.sharedPreferences.getBoolean("isStatusChanged", false)
            if (isOnBoardDemoCompleted) {
                val isStatusChanged =
                    AppPref.instance.sharedPreferences.getBoolean("isStatusChanged", false)
                if (isStatusChanged) {
                    startActivity(Intent(this, DemoActivity::class.java))
                    finish()
                }
            }
        }
    }

    /**
     * super is not called: back opens ExitActivity instead of closing this screen directly.
     */
    override fun onBackPressed() {
        val intent = Intent(this, ExitActivity::class.java)
        launchActivity(intent)
    }

    /**
     * A null view or any other id falls through and does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivInApp -> {
                onAdFreeClick()
            }
            R.id.ivRateHome -> {
                showRateDialog()
            }
            R.id.ivEnd -> {
                openSettings()
            }
            R.id.rlPdfEditor -> {
                openShowAllPdf()
            }
            R.id.clPdfTools -> {
                openPdfTools()
            }
            R.id.clMyPdf -> {
                openMyWork()
            }
        }
    }

    /**
     * Repeats the banner and ad-free checks from onResume, without the Play Store check, then
     * shows the pending-purchase dialog if the flag is set.
     */
    override fun onComplete() {
        if (ActivityUtils.shouldShowAds()) {
            setupBannerAd()
        } else {
            binding.includeAdLayout.flAdContainer.visibility = View.GONE
        }
        val isInAppPurchase: Boolean =
            AppPref.instance.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        if (isInAppPurchase) {
            binding.tbMain.ivInApp.visibility = View.GONE
        }
        checkPurchasePending()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // binding must be assigned before init, which reads it throughout.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        init()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Collects the granted permission names. All permissions count as granted only when this
        // list is as long as grantResults. For example, two requested and one granted gives 1
        // against 2, which shows the rationale.
        val allGrantedPermissions = ArrayList<String>()
        for (index in grantResults.indices) {
            if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                allGrantedPermissions.add(permissions[index])
            }
        }
        when (requestCode) {
            10 -> {
                if (allGrantedPermissions.size == grantResults.size) {
                    // An interrupted request returns empty arrays. Both sizes are then 0, but this
                    // check keeps the screen from opening.
                    if (grantResults.isNotEmpty()) {
                        openShowAllPdf()
                    }
                } else {
                    showPermissionRationale(
                        requestCode,
                        getString(R.string.permission),
                        getString(R.string.storage_permission_msg),
                        permissions
                    )
                }
            }
            21 -> {
                if (allGrantedPermissions.size == grantResults.size) {
                    if (grantResults.isNotEmpty()) {
                        openMyWork()
                    }
                } else {
                    showPermissionRationale(
                        requestCode,
                        getString(R.string.permission),
                        getString(R.string.storage_permission_msg),
                        permissions
                    )
                }
            }
        }
    }

    /**
     * The ad-free icon is hidden when removal was bought or when the Play Store flag is not set.
     * Nothing here makes it visible again. super.onResume runs last, after these view updates.
     */
    override fun onResume() {
        if (ActivityUtils.shouldShowAds()) {
            setupBannerAd()
        } else {
            binding.includeAdLayout.flAdContainer.visibility = View.GONE
        }
        val isInAppPurchase: Boolean =
            AppPref.instance.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)

        if (isInAppPurchase) {
            binding.tbMain.ivInApp.visibility = View.GONE
        }

        val isFromPlayStore = AppPref.instance.sharedPreferences.getBoolean(
            "IS_FROM_PLAY_STORE",
            false
        )

        if (!isFromPlayStore) {
            binding.tbMain.ivInApp.visibility = View.GONE
        }
        super.onResume()
    }

    override fun getInteractor(): ActivityCallbacks {
        return this
    }

    override fun getTitleResId(): Int? {
        return null
    }
}
