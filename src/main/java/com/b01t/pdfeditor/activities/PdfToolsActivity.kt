/*
 * Hub screen for four PDF tools (merge, split, remove page, create PDF) that checks storage access
 * before starting each tool's activity through startActivityWithInterstitial. A tap reaches an
 * open* method, which passes the target intent, that tool's manage-storage launcher and two
 * request codes to launchWithStoragePermission. Above Android Q it requires all-files access and
 * sends the user to a system settings screen. On Q and below it asks for the runtime storage
 * permissions instead. Settings launcher results and fully granted permission results both call
 * the same open* method again, so access is checked again rather than assumed.
 */
package com.b01t.pdfeditor.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.b01t.pdfeditor.R
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import base.BaseActivity
import databinding.ActivityPdfToolsBinding
import interfaces.ActivityCallbacks
import app.dialogs.ActivityUtils
import app.dialogs.AppConstants
import app.dialogs.PermissionHelper
import app.dialogs.openAppSettings
import app.dialogs.setTransparentStatusBar

class PdfToolsActivity : BaseActivity(), ActivityCallbacks, View.OnClickListener {

    /**
     * Assigned in onCreate before initialize runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityPdfToolsBinding

    // Activity Result Launchers
    private val mergeManageStorageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onMergeResult(result) }

    /**
     * Launchers are created as property initializers so they are registered before the activity
     * reaches STARTED, which registerForActivityResult requires. Each tool has one manage-storage
     * launcher and one app-settings launcher, and each callback re-runs that tool's open method.
     */
    private val mergeSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onMergeSettingsResult(result) }

    private val splitManageStorageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onSplitResult(result) }

    private val splitSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onSplitSettingsResult(result) }

    private val removePageManageStorageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onRemovePageResult(result) }

    private val removePageSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onRemovePageSettingsResult(result) }

    private val createPdfManageStorageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onCreatePdfResult(result) }

    private val createPdfSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onCreatePdfSettingsResult(result) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPdfToolsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Runs after setContentView because the click listeners and toolbar setup read views from
        // binding.
        initialize()
    }

    override fun getTitleResId(): Int? = null

    /**
     * Hands this activity over as its own ActivityCallbacks, so onComplete below re-runs initAds.
     */
    override fun getInteractor(): ActivityCallbacks = this

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 13: merge, 15: split, 17: remove page, 19: create PDF
        when (requestCode) {
            // These codes are the permissionRequestCode values passed by the open* methods. Any
            // other code falls through the when and is ignored.
            13 -> handleMergePermissionResult(
                permissions,
                grantResults
            )

            15 -> handleSplitPermissionResult(
                permissions,
                grantResults
            )

            17 -> handleRemovePagePermissionResult(
                permissions,
                grantResults
            )

            19 -> handleCreatePdfPermissionResult(
                permissions,
                grantResults
            )
        }
    }

    private fun handleMergePermissionResult(permissions: Array<String>, grantResults: IntArray) {
        // Pairs each grant result with the permission at the same index and collects the names
        // that were granted.
        val grantedPermissions = mutableListOf<String>().apply {
            grantResults.forEachIndexed { index, result ->
                if (result == PackageManager.PERMISSION_GRANTED) {
                    add(permissions[index])
                }
            }
        }

        // Example: permissions of two storage entries with grantResults of granted and denied give
        // a list size of 1 against 2, so the dialog is shown with code 13.
        if (grantedPermissions.size == grantResults.size) {
            // An empty grantResults (an interrupted request) also passes the size check at 0 == 0,
            // but this guard stops the tool from being opened.
            if (grantResults.isNotEmpty()) {
                openMergePdf()
            }
        } else {
            val permissionTitle = getString(R.string.permission)
            val permissionDesc = getString(R.string.storage_permission_msg)
            showPermissionDialog(
                13,
                permissionTitle,
                permissionDesc,
                permissions
            )
        }
    }

    private fun handleSplitPermissionResult(permissions: Array<String>, grantResults: IntArray) {
        // Same all-granted check as the merge handler, but it retries openSplitPdf or shows the
        // dialog with code 15.
        val grantedPermissions = mutableListOf<String>().apply {
            grantResults.forEachIndexed { index, result ->
                if (result == PackageManager.PERMISSION_GRANTED) {
                    add(permissions[index])
                }
            }
        }

        if (grantedPermissions.size == grantResults.size) {
            if (grantResults.isNotEmpty()) {
                openSplitPdf()
            }
        } else {
            val permissionTitle = getString(R.string.permission)
            val permissionDesc = getString(R.string.storage_permission_msg)
            showPermissionDialog(
                15,
                permissionTitle,
                permissionDesc,
                permissions
            )
        }
    }

    private fun handleRemovePagePermissionResult(
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Same all-granted check, retrying openRemovePage or showing the dialog with code 17.
        val grantedPermissions = mutableListOf<String>().apply {
            grantResults.forEachIndexed { index, result ->
                if (result == PackageManager.PERMISSION_GRANTED) {
                    add(permissions[index])
                }
            }
        }

        if (grantedPermissions.size == grantResults.size) {
            if (grantResults.isNotEmpty()) {
                openRemovePage()
            }
        } else {
            val permissionTitle = getString(R.string.permission)
            val permissionDesc = getString(R.string.storage_permission_msg)
            showPermissionDialog(
                17,
                permissionTitle,
                permissionDesc,
                permissions
            )
        }
    }

    private fun handleCreatePdfPermissionResult(
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Same all-granted check, retrying openCreatePdf or showing the dialog with code 19.
        val grantedPermissions = mutableListOf<String>().apply {
            grantResults.forEachIndexed { index, result ->
                if (result == PackageManager.PERMISSION_GRANTED) {
                    add(permissions[index])
                }
            }
        }

        if (grantedPermissions.size == grantResults.size) {
            if (grantResults.isNotEmpty()) {
                openCreatePdf()
            }
        } else {
            val permissionTitle = getString(R.string.permission)
            val permissionDesc = getString(R.string.storage_permission_msg)
            showPermissionDialog(
                19,
                permissionTitle,
                permissionDesc,
                permissions
            )
        }
    }

    private fun showPermissionDialog(
        requestCode: Int,
        title: String,
        desc: String,
        permissions: Array<String>
    ) {
        // Called before every new dialog because repeated denials reach this method again.
        PermissionHelper.dismissPermissionDialog()
        // The request code is captured in the confirm lambda so the follow-up request or settings
        // launch returns to the right tool.
        PermissionHelper.showPermissionsDialog(
            this,
            title,
            desc,
            { view -> onPermissionDialogConfirm(permissions, requestCode, view) },
            { view -> onPermissionDialogCancel(view) }
        )
    }

    /**
     * Cancelling does nothing more, so the user stays on this screen and the tool is not opened.
     */
    private fun onPermissionDialogCancel(view: View) {
        // Cancel clicked
    }

    private fun onPermissionDialogConfirm(
        permissions: Array<String>,
        requestCode: Int,
        view: View
    ) {
        // A true rationale result means the system will still show its own prompt, so the same
        // request is made again. Otherwise the user is sent to this app's details page in system
        // settings.
        if (PermissionHelper.shouldShowRationale(this, permissions)) {
            PermissionHelper.requestPermissions(this, permissions, requestCode)
        } else {
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", packageName, null)
                data = uri
            }

            // The launcher is chosen by request code so that returning from settings reopens the
            // same tool. For any other code the intent is built but never launched.
            when (requestCode) {
                13 -> {
                    mergeSettingsLauncher.launch(intent)
                }

                15 -> {
                    splitSettingsLauncher.launch(intent)
                }

                17 -> {
                    removePageSettingsLauncher.launch(intent)
                }

                19 -> {
                    createPdfSettingsLauncher.launch(intent)
                }
            }
        }
    }

    override fun onClick(v: View?) {
        // A null view or an id not listed here falls through without any action.
        when (v?.id) {
            R.id.ivBackArrow -> {
                onBackPressed()
            }

            R.id.clMergePdf -> {
                openMergePdf()
            }

            R.id.clSplitPdf -> {
                openSplitPdf()
            }

            R.id.clRemovePage -> {
                openRemovePage()
            }

            R.id.clCreatePdf -> {
                openCreatePdf()
            }
        }
    }

    override fun onResume() {
        // Runs on every resume, including the return from a tool activity or a settings screen.
        ActivityUtils.loadNativeAd(this, binding.flNativeAd, true)
        super.onResume()
    }

    // Merge activity results
    private fun onMergeResult(result: ActivityResult) {
        // The ActivityResult is ignored. Whether the user granted access or just pressed back,
        // openMergePdf checks again and either starts the tool or shows the dialog again.
        BaseActivity.setFromBackground(false)
        openMergePdf()
    }

    private fun onMergeSettingsResult(result: ActivityResult) {
        // Return from the app details page; handled the same way as the manage-storage return.
        BaseActivity.setFromBackground(false)
        openMergePdf()
    }

    // Split activity results
    private fun onSplitResult(result: ActivityResult) {
        // Split counterpart of onMergeResult; the re-check goes through openSplitPdf.
        BaseActivity.setFromBackground(false)
        openSplitPdf()
    }

    private fun onSplitSettingsResult(result: ActivityResult) {
        BaseActivity.setFromBackground(false)
        openSplitPdf()
    }

    // Remove page activity results
    private fun onRemovePageResult(result: ActivityResult) {
        // Remove-page counterpart; the re-check goes through openRemovePage.
        BaseActivity.setFromBackground(false)
        openRemovePage()
    }

    private fun onRemovePageSettingsResult(result: ActivityResult) {
        BaseActivity.setFromBackground(false)
        openRemovePage()
    }

    // Create PDF activity results
    private fun onCreatePdfResult(result: ActivityResult) {
        // Create-PDF counterpart; the re-check goes through openCreatePdf.
        BaseActivity.setFromBackground(false)
        openCreatePdf()
    }

    private fun onCreatePdfSettingsResult(result: ActivityResult) {
        BaseActivity.setFromBackground(false)
        openCreatePdf()
    }

    private fun setClickListeners() {
        binding.tbCustom.ivBackArrow.setOnClickListener(this)
        binding.clMergePdf.setOnClickListener(this)
        binding.clSplitPdf.setOnClickListener(this)
        binding.clRemovePage.setOnClickListener(this)
        binding.clCreatePdf.setOnClickListener(this)
    }

    private fun initialize() {
        // PDFBox on Android needs its resource loader initialized with a Context before documents
        // are loaded. It is done here, once per creation, before any tool can be opened.
        PDFBoxResourceLoader.init(applicationContext)
        initAds()
        setClickListeners()
        setUpToolbar()
    }

    private fun launchWithStoragePermission(
        intent: Intent,
        launcher: ActivityResultLauncher<Intent>,
        settingsRequestCode: Int,
        permissionRequestCode: Int
    ) {
        // Above Q (API 30 and later) the runtime storage permissions are not used here. All-files
        // access, reported by isExternalStorageManager, is the only gate.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (!Environment.isExternalStorageManager()) {
                val title = getString(R.string.permission)
                val message = getString(R.string.storage_permission_msg)
                val skipText = getString(R.string.skip_for_permission_dialog)
                val allowText = getString(R.string.allow_for_permission_dialog)

                // Only the allow action gets a callback here; it opens the all-files-access
                // settings through the tool's launcher, whose result calls the open method again.
                PermissionHelper.showStoragePermissionDialog(
                    this,
                    title,
                    message,
                    skipText,
                    allowText
                ) { view ->
                    openAllFilesAccessSettings(launcher, settingsRequestCode, view)
                }
            } else {
                startActivityWithInterstitial(intent)
            }
        } else {
            if (PermissionHelper.hasPermissions(this, AppConstants.storagePermissions)) {
                startActivityWithInterstitial(intent)
            } else {
                // The answer arrives in onRequestPermissionsResult with permissionRequestCode, for
                // example 15 for split.
                PermissionHelper.requestPermissions(
                    this,
                    AppConstants.storagePermissions,
                    permissionRequestCode
                )
            }
        }
    }

    private fun openAllFilesAccessSettings(
        launcher: ActivityResultLauncher<Intent>,
        requestCode: Int,
        view: View
    ) {
        // If launching the per-package all-files-access screen throws (for example when no
        // activity handles that action), openAppSettings is called with the settings code (12, 14,
        // 16 or 18) instead.
        try {
            val intent = Intent().apply {
                action = Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                val uri = Uri.fromParts("package", packageName, null)
                data = uri
            }
            launcher.launch(intent)
        } catch (e: Exception) {
            openAppSettings(requestCode)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super.onBackPressed, so the ad is requested while the activity is already
        // finishing.
        ActivityUtils.showBackPressAd(this)
    }

    /**
     * Ad SDK initialization is repeated whenever the callback reports completion.
     */
    override fun onComplete() {
        // Reload ads
        initAds()
    }

    private fun initAds() {
        ActivityUtils.initAdSdk(this)
    }

    private fun setUpToolbar() {
        val toolbar = binding.tbCustom.tbCustom
        setTransparentStatusBar(this, toolbar)
        // The shared toolbar layout's title is made visible here and set to the tools heading.
        binding.tbCustom.tvTitle.visibility = View.VISIBLE
        binding.tbCustom.tvTitle.text = getString(R.string.pdf_tools_)
    }

    private fun openMergePdf() {
        // Merge uses settings code 12 and runtime permission code 13. Example on API 33 without
        // all-files access: a tap shows the dialog, Allow opens settings through
        // mergeManageStorageLauncher, and returning calls this method again, which now starts
        // MergePdfActivity if access was granted.
        launchWithStoragePermission(
            Intent(this, MergePdfActivity::class.java),
            mergeManageStorageLauncher,
            12,
            13
        )
    }

    private fun openSplitPdf() {
        // Split uses codes 14 and 15 and opens SplitPdfListActivity.
        launchWithStoragePermission(
            Intent(this, SplitPdfListActivity::class.java),
            splitManageStorageLauncher,
            14,
            15
        )
    }

    private fun openRemovePage() {
        // Remove page uses codes 16 and 17 and opens RemovePagePdfListActivity.
        launchWithStoragePermission(
            Intent(this, RemovePagePdfListActivity::class.java),
            removePageManageStorageLauncher,
            16,
            17
        )
    }

    private fun openCreatePdf() {
        // Create PDF uses codes 18 and 19 and opens CreatePdfCreateformActivity.
        launchWithStoragePermission(
            Intent(this, CreatePdfCreateformActivity::class.java),
            createPdfManageStorageLauncher,
            18,
            19
        )
    }
}
