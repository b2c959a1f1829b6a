/*
 * Builds a simple HTML page from the title, description and title position passed in the intent,
 * shows it in a WebView, and prints that WebView to an A4 PDF when the user confirms a file name.
 * onCreate inflates the binding and calls init, which builds the markup and loads it. Tapping
 * create opens a rename dialog, and onRenameEntered checks the name, stores it with the dialog,
 * then calls savePdfToStorage. If storage access is missing, the two launchers and
 * onRequestPermissionsResult resume the save from pendingFileName and saveDialog. printPdf hands
 * the WebView's print adapter to PdfPrint, and PrintCallbackHandler then closes the dialog and
 * either resets saveStatus or scans the file and opens MyWorkActivity.
 */
package com.b01t.pdfeditor.activities

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.print.PdfPrint
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.b01t.pdfeditor.R
import base.BaseActivity
import databinding.ActivityPdfGeneratePreviewBinding
import interfaces.ActivityCallbacks
import interfaces.CompletionListener2
import app.dialogs.ActivityUtils
import app.dialogs.AppConstants
import app.dialogs.DialogHelper
import app.dialogs.PermissionHelper
import app.dialogs.getEditPdfFolder
import app.dialogs.openAppSettings
import app.dialogs.setTransparentStatusBar
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PdfGeneratePreviewActivity : BaseActivity(), ActivityCallbacks, View.OnClickListener, CompletionListener2 {

    override fun getTitleResId(): Int? = null
    /**
     * The activity returns itself as the callbacks object that BaseActivity asks for.
     */
    override fun getInteractor(): ActivityCallbacks? = this

    private lateinit var binding: ActivityPdfGeneratePreviewBinding
    private var title: String = ""
    private var description: String = ""
    private var pdfType: String = ""
    private var titlePosition: String = ""
    private var currentDate: String = ""
    private var currentTime: String = ""
    private var pdfOutputDir: File? = null
    private var textColor: String = ""
    /**
     * The create button opens the rename dialog only while this is 0, and a failed print sets it
     * back to 0 through setSaveStatus.
     */
    private var saveStatus = 0
    /**
     * This and pendingFileName are set only after a name passes validation, so every resume path
     * can tell whether a save is waiting.
     */
    private var saveDialog: Dialog? = null
    private var pendingFileName: String = ""

    private var pendingTitle = ""
    private val manageStorageLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Returning from all-files settings resumes the save with the name and dialog stored
            // in onRenameEntered. If no name was confirmed yet, saveDialog is null and nothing
            // happens.
            BaseActivity.setFromBackground(false)

            saveDialog?.let { dialog ->
                savePdfToStorage(pendingFileName, dialog)
            }
        }

    /**
     * Launched only by showPermissionRationale for request code 25 when the system will no longer
     * show the prompt. On return, savePdfToStorage checks access again, so a still-denied
     * permission leads to another request rather than a print.
     */
    private val appSettingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            BaseActivity.setFromBackground(false)
            saveDialog?.let { dialog ->
                savePdfToStorage(pendingFileName, dialog)
            }
        }

    private fun returnToMyWork() {
        val intent = Intent(this, MyWorkActivity::class.java)
        intent.putExtra("isComeFromMainActivity", false)
        intent.putExtra("selectedPdfType", "create")
        startActivityWithInterstitial(intent)
        ActivityUtils.finishWithAnimation(this)
    }

    /**
     * On API levels above Q a save needs all-files access, and the user is sent to that settings
     * screen through manageStorageLauncher. On Q and below the runtime storage permissions are
     * checked, and a denial is requested with code 25, whose answer arrives in
     * onRequestPermissionsResult. printPdf runs only when access is already held.
     */
    private fun savePdfToStorage(fileName: String, dialog: Dialog) {
        // Check if storage permission is granted
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (!Environment.isExternalStorageManager()) {
                // Show rationale dialog
                PermissionHelper.showStoragePermissionDialog(
                    this,
                    getString(R.string.permission),
                    getString(R.string.storage_permission_msg),
                    getString(R.string.skip_for_permission_dialog),
                    getString(R.string.allow_for_permission_dialog)
                ) {
                    try {
                        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        val uri = Uri.fromParts("package", packageName, null)
                        intent.data = uri
                        manageStorageLauncher.launch(intent)
                    } catch (e: Exception) {
                        // If launching the all-files settings screen throws, the app's general
                        // settings are opened instead, and that result is not routed back to
                        // resume the save.
                        openAppSettings(28)
                    }
                }
            } else {
                printPdf(binding.webView, fileName, dialog)
            }
        } else {
            if (PermissionHelper.hasPermissions(this, AppConstants.storagePermissions)) {
                printPdf(binding.webView, fileName, dialog)
            } else {
                PermissionHelper.requestPermissions(this, AppConstants.storagePermissions, 25)
            }
        }
    }

    /**
     * shouldOverrideUrlLoading returns false, so links in the preview load inside the WebView
     * itself. The other two overrides add no behaviour.
     */
    class PreviewWebViewClient : WebViewClient() {
        override fun onPageStarted(webView: WebView, url: String, bitmap: Bitmap?) {
            super.onPageStarted(webView, url, bitmap)
        }

        override fun onPageFinished(webView: WebView, url: String) = Unit

        override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean = false
    }

    /**
     * Receives the PdfPrint outcome, and this is the only point at which the rename dialog left
     * open by onRenameEntered is dismissed.
     */
    class PrintCallbackHandler(
        private val dialog: Dialog,
        private val activity: PdfGeneratePreviewActivity
    ) : PdfPrint.CallbackPrint {
        override fun onFailure() {
            dialog.dismiss()
            activity.setSaveStatus(0)
        }

        /**
         * After a successful write, the activity moves to the "create" list in MyWorkActivity and
         * finishes, so the preview is not kept on the back stack.
         */
        override fun success(path: String) {
            dialog.dismiss()
            // Scanned once the print has written the file, so the new PDF is indexed.
            MediaScannerConnection.scanFile(activity, arrayOf(path), null, null)
            activity.returnToMyWork()
        }
    }

    /**
     * An initial scale of 1 with overview mode and wide viewport fits the page to the view width.
     * The asset base URL lets relative references in the markup resolve against the app's assets.
     */
    private fun loadHtmlPreview(html: String) {
        binding.webView.setInitialScale(1)
        binding.webView.settings.apply {
            loadWithOverviewMode = true
            useWideViewPort = true
            binding.webView.isScrollbarFadingEnabled = false
        }
        setDesktopMode(binding.webView, true)
        binding.webView.settings.setBuiltInZoomControls(true)
        binding.webView.webViewClient = PreviewWebViewClient()
        binding.webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null)
    }

    private fun loadBanner() {
        ActivityUtils.loadBanner(this, binding.bannerLayout.bannerContainer)
        ActivityUtils.preloadInterstitial(this)
    }

    /**
     * Writes fileName plus ".pdf" into the folder that getEditPdfFolder returns for textToPdfDir.
     * The page is ISO A4 at 600 by 600 dpi with no minimum margins, and the result is reported to
     * PrintCallbackHandler.
     */
    private fun printPdf(view: WebView, fileName: String, dialog: Dialog) {
        pdfOutputDir = File(getEditPdfFolder(AppConstants.textToPdfDir))
        val documentName = "${getString(R.string.app_name)} Document"
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        val mPrint = PdfPrint(attributes)
        val printAdapter: PrintDocumentAdapter = view.createPrintDocumentAdapter(documentName)
        mPrint.print(printAdapter, pdfOutputDir, fileName + ".pdf", PrintCallbackHandler(dialog, this))
    }

    /**
     * Replaces the first parenthesised part of the user agent with a desktop Linux token, so
     * "Mozilla/5.0 (Linux; Android 13) AppleWebKit" becomes "Mozilla/5.0 (X11; Linux x86_64)
     * AppleWebKit". If a bracket is missing, substring throws, the exception is caught and the
     * agent stays unchanged. Passing false sets the agent to null, which restores the WebView
     * default.
     */
    private fun setDesktopMode(view: WebView, enabled: Boolean) {
        var newUserAgent: String? = view.settings.userAgentString
        if (enabled) {
            try {
                val ua = view.settings.userAgentString
                val start = ua.indexOf("(", 0)
                val end = ua.indexOf(")", 0)
                newUserAgent =
                    view.settings.userAgentString.replace(
                        view.settings.userAgentString.substring(start, end + 1),
                        "(X11; Linux x86_64)"
                    )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            newUserAgent = null
        }

        view.settings.userAgentString = newUserAgent
        view.settings.useWideViewPort = enabled
        view.settings.loadWithOverviewMode = enabled
    }

    private fun setUpToolbar() {
        val toolbar: Toolbar = binding.tbCustom.tbCustom
        setTransparentStatusBar(this, toolbar)
        binding.tbCustom.apply {
            tvTitle.visibility = View.VISIBLE
            tvTitle.text = getString(R.string.preview_pdf)
        }
    }

    private fun setClickListeners() {
        binding.tbCustom.ivBackArrow.setOnClickListener(this)
        binding.tvCreate.setOnClickListener(this)
    }

    /**
     * On the positive button, if the system will not show the permission prompt again, the app
     * details settings screen is opened (only for code 25). Otherwise the permissions are
     * requested again. The negative button does nothing, so the dialog stays open.
     */
    private fun showPermissionRationale(
        requestCode: Int, title: String, message: String, permissions: Array<String>
    ) {
        // Dismiss any existing rationale dialogs first
        PermissionHelper.dismissPermissionDialog()

        PermissionHelper.showPermissionsDialog(this, title, message, {
            if (!PermissionHelper.shouldShowRationale(this, permissions)) {
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                if (requestCode == 25) appSettingsLauncher.launch(intent)
            } else {
                PermissionHelper.requestPermissions(this, permissions, requestCode)
            }
        }, {
        })
    }

    /**
     * A name that is blank after trimming, or one whose file already exists under textToPdfDir,
     * only shows an error in txtView and leaves the dialog open. A valid name is stored before the
     * save starts, so a detour through permissions can finish the same save later.
     */
    override fun onRenameEntered(newFileName: String, dialogue: Dialog, txtView: AppCompatTextView) {
        val file =
            File(AppConstants.textToPdfDir + "/" + newFileName + ".pdf")

        if (TextUtils.isEmpty(newFileName.trim())) {
            txtView.visibility = View.VISIBLE
            txtView.text = getString(R.string.please_enter_name)
        } else if (file.exists()) {
            txtView.visibility = View.VISIBLE
            txtView.text = getString(R.string.already_exit)
        } else {
            txtView.visibility = View.GONE
            // Save name
            saveDialog = dialogue
            pendingFileName = newFileName
            savePdfToStorage(newFileName, dialogue)
        }
    }

    /**
     * All four extras are required, and the !! throws if any is missing. A title position that
     * matches none of the three position strings keeps the default centre alignment.
     */
    fun init() {
        setClickListeners()
        setUpToolbar()
        loadBanner()
        title = intent.extras?.getString("titleOfPdf")!!
        description = intent.extras?.getString("descriptionOfPdf")!!
        pdfType = intent.extras?.getString("typeOfPdf")!!
        titlePosition = intent.extras?.getString("titlePositionOfPdf")!!

        var alignment = getString(R.string.center_align)

        if (titlePosition == getString(R.string.start_pos)) {
            alignment = getString(R.string.left_align)
        } else if (titlePosition == getString(R.string.center_pos)) {
            alignment = getString(R.string.center_align)
        } else if (titlePosition == getString(R.string.end_pos)) {
            alignment = getString(R.string.right_align)
        }
        val dateFormatter = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        currentDate = dateFormatter.format(Date())

        val timeFormatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        currentTime = timeFormatter.format(Date())

        textColor = "#000000"

        // Title and description are HTML-escaped before insertion so user text shows literally.
        // Newlines in the description become line breaks, e.g. "a<b\nc" becomes "a&lt;b<br>c".
        val html = "<htm><head><style>\n" +
                "                body {  background-color: #F0EDED;\n" +
                "color: " + textColor + ";" + "}" +
                "a{" +
                " color: " + textColor + ";" + "}" +
                "}</style></head>" +
                "<body><p style=\"text-align: center;\">&nbsp;</p>" +
                " <h1 style=\"text-align: " + alignment + ";\"><strong>" + TextUtils.htmlEncode(title) + "</strong>&nbsp;" +
                "</h1>" +
                "<hr />\n" +
                "<blockquote>\n" +
                "<p style=\"text-align: justify;\">&nbsp;</p>\n" +
                "<p style=\"text-align: justify;\">" + TextUtils.htmlEncode(description).replace("\n", "<br>") + "</p>\n" +
                "<p style=\"text-align: justify;\">&nbsp;</p>\n" +
                "<p style=\"text-align: justify;\">&nbsp;</p>\n" +
                "<p style=\"text-align: justify;\">&nbsp;</p>\n" +
                "</blockquote>\n" +
                "<p style=\"text-align: right;\">&nbsp;</p>\n" +
                "<p style=\"text-align: right;\">&nbsp;</p>\n" +
                "<p>&nbsp;</p>\n   <br/>" +
                "</body></html>"

        loadHtmlPreview(html)
    }

    override fun onBackPressed() {
        super.onBackPressed()

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBackArrow -> {
                onBackPressed()
            }

            R.id.tvCreate -> {
                if (saveStatus == 0) {
                    // The suggested name is a resource string followed by
                    // System.currentTimeMillis(), for example the string plus 1700000000000, so
                    // repeated taps suggest different names.
                    val defaultName = getString(R.string.crete_new) + System.currentTimeMillis()
                    DialogHelper.showRenameDialog(
                        this, getString(R.string.save_pdf), defaultName,
                        getString(R.string.cancel),
                        getString(R.string.save), this
                    )
                }
            }
        }
    }

    /**
     * Reloads the banner and preloads an interstitial again each time the completion callback
     * fires.
     */
    override fun onComplete() {
        loadBanner()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPdfGeneratePreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        init()
    }

    /**
     * Collects the granted entries and resumes the pending save only if every result is granted.
     * An empty result array counts as all granted but is stopped by the isNotEmpty check, so
     * nothing happens. Any denial shows the rationale dialog again.
     */
    @SuppressLint("SuspiciousIndentation")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 25) {
            val grantedPermissions = mutableListOf<String>()
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions.add(permissions[i])
                }
            }

            if (grantedPermissions.size == grantResults.size) {
                if (grantResults.isNotEmpty()) saveDialog?.let {
                    savePdfToStorage(pendingFileName, it)
                }
            } else {
                val title = getString(R.string.permission)
                val message = getString(R.string.storage_permission_msg)
                showPermissionRationale(requestCode, title, message, permissions)
            }
        }
    }

    /**
     * Called by PrintCallbackHandler.onFailure with 0, so create can open the rename dialog again.
     */
    fun setSaveStatus(status: Int) {
        saveStatus = status
    }
}
