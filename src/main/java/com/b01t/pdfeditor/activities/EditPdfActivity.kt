package com.b01t.pdfeditor.activities

import android.app.Dialog
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.appcompat.widget.AppCompatTextView
import com.artifex.mupdfdemo.Hit
import com.artifex.mupdfdemo.MuPDFCore
import com.artifex.mupdfdemo.MuPDFPageAdapter
import com.artifex.mupdfdemo.MuPDFReaderView
import com.artifex.mupdfdemo.MuPDFReaderViewListener
import com.artifex.mupdfdemo.MuPDFView
import com.artifex.mupdfdemo.Type
import com.b01t.pdfeditor.R
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import app.dialogs.ActivityUtils
import app.dialogs.AppConstants
import app.dialogs.DialogHelper
import app.dialogs.getEditPdfFolder
import app.dialogs.setTransparentStatusBar
import base.BaseActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import databinding.ActivityEditPdfBinding
import databinding.ReaderViewBinding
import interfaces.ActivityCallbacks
import interfaces.CancelPasswordDialogueListener
import interfaces.CompletionListener
import interfaces.DiscardFileListener
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class EditPdfActivity :
    BaseActivity(),
    ActivityCallbacks,
    View.OnClickListener,
    DiscardFileListener,
    CompletionListener,
    CancelPasswordDialogueListener {

    private lateinit var binding: ActivityEditPdfBinding

    private var core: MuPDFCore? = null
    private var readerView: MuPDFReaderView? = null
    private var modeAnimator: ViewAnimator? = null

    private var toolTitleView: TextView? = null
    private var pageSeekBar: SeekBar? = null
    private var pageCounter: TextView? = null
    private var pageStep = 0

    private var currentTool: EditTool? = null
    private var toolActive = false
    private var hasUnsavedChanges = false
    private var document: PDDocument? = null
    private var toolsPanelOpen = false

    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    private var eraseHintPending: Boolean = false
    private var erasing: Boolean = false

    private var workingFilePath: String = ""
    private var originalPath: String = ""
    private var originalFileName: String = ""
    private var outputFileName: String = ""

    private var bottomMode: BottomMode = BottomMode.Main

    enum class EditTool { Highlight, Underline, StrikeOut, Ink, CopyText, Delete }
    /**
     * Each ordinal is used directly as the ViewAnimator child index, so the constant order must
     * match the order of the animator's children.
     */
    enum class BottomMode { Main, Search, Annot, Delete, Accept }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditPdfBinding.inflate(layoutInflater)
        setContentView(binding.root)
        init()
    }

    override fun onDestroy() {
        // Cancelling the scope means a pending withContext(Main) step after a save does not run
        // once this activity is destroyed.
        coroutineScope.cancel()
        core?.onDestroy()
        document?.close()
        super.onDestroy()
    }

    override fun getInteractor(): ActivityCallbacks {
        return this@EditPdfActivity
    }

    override fun getTitleResId(): Int? {
        return null
    }

    /**
     * Initializes the activity by reading intent data, setting up the toolbar, window, and listeners.
     *
     * This function:
     * - Extracts the file path and file name using [readIntentExtras].
     * - Configures the custom toolbar using [setUpToolbar].
     * - Applies window settings using [setupWindow].
     * - Sets up click listeners on UI components using [bindClickListeners].
     * - Checks the document for encryption after a short delay using [checkEncryptionAndStart].
     */
    private fun init() {
        readIntentExtras()
        setUpToolbar()
        setupWindow()
        bindClickListeners()
        pageSeekBar = binding.pageSeekBar
        pageCounter = binding.pageCounter
        // This runs on the main thread after onCreate returns; checkEncryptionAndStart hands the
        // encryption check, the file copy and the PDFBox load to the IO thread.
        Handler(Looper.getMainLooper()).postDelayed({
            checkEncryptionAndStart()
        }, 100)

    }



    /**
     * Sets up and displays the custom toolbar for the PDF editor.
     *
     * This function:
     * - Sets a transparent status bar for the toolbar.
     * - Shows the title and the erase icon.
     * - Calls [configureForSource] to adapt the visibility of UI elements based on
     *   whether the user navigated from [MyWorkActivity].
     */
    private fun setUpToolbar() {
        setTransparentStatusBar(this, binding.tbCustom.tbCustom)
        binding.tbCustom.tvToolTitle.visibility = View.VISIBLE
        binding.tbCustom.tvToolTitle.text = getString(R.string.edit_pdf_file)
        binding.tbCustom.ivEraseEditable.visibility = View.VISIBLE
        configureForSource()
    }
    private fun initReaderView(){
        val readerViewContainer = binding.rlPdfView
        val readerViewBinding = ReaderViewBinding.inflate(LayoutInflater.from(this))
        readerViewContainer.addView(readerViewBinding.root)
        readerView = readerViewBinding.readerView
    }

    /**
     * Extracts file information from the intent and prepares the output file name.
     *
     * This function retrieves the original file path and name passed via intent extras,
     * generates a unique output file name by appending the current timestamp,
     * and stores them in class-level variables.
     */

    private fun readIntentExtras(){
        originalPath  = intent.getStringExtra("path").toString()
        originalFileName = intent.getStringExtra("fileName").toString()
        // The last four characters are dropped as the extension, so the name is expected to end in
        // ".pdf". A name shorter than four characters makes substring throw. A missing extra has
        // already become the text "null" through toString().
        val nameWithoutExt = originalFileName.substring(0, originalFileName.length - 4)
        // The millisecond suffix gives each editing session its own copy in the edit folder, so
        // edits never go into the source file. Example: "report.pdf" becomes
        // "report_<millis>.pdf".
        outputFileName = "${nameWithoutExt}_${System.currentTimeMillis()}.pdf"
    }

    /**
     * Loading with no password throws InvalidPasswordException when a user password is required,
     * and that case counts as encrypted. Any other load failure propagates to the caller.
     */
    private fun isEncrypted(file: File): Boolean {
        return try {
            PDDocument.load(file).use { it.isEncrypted }
        } catch (e: InvalidPasswordException) {
            true
        }
    }

    /**
     * Returns true when the password is wrong, which is the inverse of a success flag. On success
     * the loaded PDFBox document is kept in document.
     */
    private fun loadWithPassword(file: File, password: String): Boolean {
        return try {
            document = PDDocument.load(file, password)
            false
        } catch (e: InvalidPasswordException) {
            true
        }
    }

    private fun setupWindow(){
        ActivityUtils.applyWindowSettings(this)
    }

    /**
     * Configures the UI elements based on whether the activity was launched from [MyWorkActivity].
     *
     * Based on the intent flag, this function updates the visibility and text of
     * the edit button, the toolbar title and the erase icon.
     */
    private fun configureForSource() {
        // The activity is in preview mode when opened from MyWorkActivity: the edit entry and the
        // erase icon are hidden, and only the title changes.
        val isFromMyWork = intent.getBooleanExtra("isComeFromMyWorkActivity", false)
        if (isFromMyWork) {
            binding.ivEditPdf.visibility = View.GONE
            binding.tbCustom.tvToolTitle.visibility = View.VISIBLE
            binding.tbCustom.tvToolTitle.text = getString(R.string.preview_pdf_file_)
            binding.tbCustom.ivEraseEditable.visibility = View.GONE
        } else {
            binding.ivEditPdf.visibility = View.VISIBLE
            binding.tbCustom.tvToolTitle.visibility = View.VISIBLE
            binding.tbCustom.tvToolTitle.text = getString(R.string.edit_pdf_file)
        }
    }

    /**
     * Handles the save action for the currently edited PDF.
     *
     * This function:
     * - Displays a loading dialog.
     * - Launches a coroutine to save the current file in the background.
     * - Adds the saved file to the system media scanner.
     * - Navigates to [MyWorkActivity] on the main thread to show the updated file.
     */
    private fun saveEditedPdfFile() {
        val dialog = DialogHelper.createLoaderDialog(this, getString(R.string.please_wait_pdf_loading))
        dialog.show()
        coroutineScope.launch {
            // Annotations are written into the working copy, and it is then registered with the
            // media scanner so other apps index the new file. Both steps run on the IO dispatcher.
            core?.save()
            MediaScannerConnection.scanFile(this@EditPdfActivity, arrayOf(workingFilePath), null, null)
            // UI work and navigation return to the main thread. finishAll runs after the new
            // activity is launched, so this screen is never left on the back stack.
            withContext(Dispatchers.Main) {
                dialog.dismiss()
                val intent = Intent(this@EditPdfActivity, MyWorkActivity::class.java)
                intent.putExtra("selectedPdfType", "edit")
                intent.putExtra("isComeFromMainActivity", false)
                launchActivity(intent)
                ActivityUtils.finishAll(this@EditPdfActivity)
            }
        }
    }

    /**
     * Opens a PDF document using MuPDFCore.
     *
     * @param path Full path to the PDF file.
     * Initializes the core PDF processing engine, ignoring any errors.
     */
    private fun openDocument(path: String) {
        try {
            workingFilePath = path
            // On a failure core stays as it was and the user is told. setupReader then skips its
            // core?.let block, so the loading view stays visible.
            core = MuPDFCore(this@EditPdfActivity, path)
        } catch (_: Exception) {
            showMessage(getString(R.string.pdf_cant_open), true)
        }
    }

    /**
     * Copies the PDF file from the original location to the editable directory
     * and loads the original content using PDFBox.
     *
     * @param sourcePath Path to the original PDF file.
     * @param fileName Original file name.
     * @param targetDir Directory path where the editable file should be stored.
     */

    private fun copyFileAndLoadDocument(sourcePath: String, fileName: String, targetDir: String) {
        val directory = File(targetDir)
        if (!directory.exists()) {
            directory.mkdirs()
        }
        val fis = FileInputStream(sourcePath)
        // The output name comes from outputFileName, not from the fileName parameter.
        val fos = FileOutputStream("$targetDir/$outputFileName")
        val buffer = ByteArray(1024)
        var bytesRead: Int
        try {
            while (fis.read(buffer).also { bytesRead = it } != -1) {
                fos.write(buffer, 0, bytesRead)
            }
        } finally {
            fis.close()
            fos.flush()
            fos.close()
        }
        // PDFBox reads the original file here, while MuPDF edits and saves the copy. An encrypted
        // file was already loaded with its password by onPasswordEntered.
        document = document ?: PDDocument.load(File(originalPath))
    }

    /**
     * Initializes the MuPDF reader view with the copied editable document.
     *
     * @param password Password for encrypted PDFs.
     */
    private fun setupReader(password: String = "") {
        // This path must match the one copyFileAndLoadDocument writes and deleteTempFile removes:
        // the edit folder plus outputFileName.
        openDocument("${getEditPdfFolder(AppConstants.editPdfDir)}/$outputFileName")
        core?.let { core->
            if (core.needsPassword()) {
                core.authenticatePassword(password)
            }
            val adapter = MuPDFPageAdapter(applicationContext, null, core)
            readerView?.adapter = adapter

            // Seek bar units per page
            val totalSteps = (core.countPages() - 1).coerceAtLeast(1)
            val realisticStep = 10
            // Integer arithmetic gives seek-bar units per page, and the result is always at least
            // 2. Example: 5 pages gives totalSteps 4, (4+9)/4 = 3, times 2 = 6. One page gives
            // totalSteps 1 (coerced), 10/1*2 = 20. Eleven or more pages give 2.
            pageStep = (totalSteps + realisticStep - 1) / totalSteps * 2

            initPageSeekBar()
            binding.loadingView.visibility = View.GONE
        }
    }
    /**
     * Deletes the temporary editable file from the edit directory.
     */

    private fun deleteTempFile() {
        val tempFile = File("${getEditPdfFolder(AppConstants.editPdfDir)}/$outputFileName")
        if (tempFile.exists()) {
            tempFile.delete()
            // The deletion is passed to the media scanner so the removed file is also dropped from
            // the media index.
            MediaScannerConnection.scanFile(this, arrayOf(tempFile.toString()), null, null)
        }
    }

    /**
     * Registers click listeners for all interactive UI components.
     *
     * This includes toolbar buttons, editing tools, and navigation elements.
     */
    private fun bindClickListeners() {
        binding.ivInfo.setOnClickListener(this)
        binding.ivEditPdf.setOnClickListener(this)
        binding.ivHighlightContent.setOnClickListener(this)
        binding.ivUnderlineContent.setOnClickListener(this)
        binding.ivStrikeContent.setOnClickListener(this)
        binding.ivDrawContent.setOnClickListener(this)
        binding.ivCopyContent.setOnClickListener(this)
        binding.tbCustom.ivBackArrow.setOnClickListener(this)
        binding.tbCustom.ivEraseEditable.setOnClickListener(this)
        binding.tbCustom.tvErase.setOnClickListener(this)
        binding.tbCustom.ivCancel.setOnClickListener(this)
        binding.tbCustom.ivDone.setOnClickListener(this)
        binding.tbCustom.tvSavePdfFile.setOnClickListener(this)
    }

    private fun initPageSeekBar() {
        setReaderListener()

        pageSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Adding half a step before dividing rounds progress to the nearest page instead
                // of truncating. Example: with pageStep 6, progress 8 maps to index 1 and progress
                // 9 maps to index 2.
                updatePageLabel((progress + pageStep / 2) / pageStep)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            // The page is changed only when the thumb is released. During a drag only the label
            // follows the thumb.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                readerView?.displayedViewIndex =
                    (seekBar.progress + pageStep / 2) / pageStep
            }
        })

        readerView?.displayedViewIndex?.let { index ->
            updatePageLabel(index)
            // core is non-null here because initPageSeekBar is called only from inside
            // setupReader's core?.let. max is (pages - 1) * pageStep, so the last page sits
            // exactly at max.
            pageSeekBar?.max = (core!!.countPages() - 1) * pageStep
            pageSeekBar?.progress = index * pageStep
        }
    }

    private fun setReaderListener() {
        readerView?.setListener(object : MuPDFReaderViewListener {
            override fun onHit(item: Hit?) {
                // Taps are not tracked in preview mode, where the erase icon is hidden.
                val isFromMyWork = intent.getBooleanExtra("isComeFromMyWorkActivity", false)
                if (!isFromMyWork) {
                    // This only records whether the last tap hit something. When the erase mode is
                    // entered, the flag chooses which hint to show and is then reset.
                    eraseHintPending = item != Hit.Nothing
                }
            }

            override fun onMoveToChild(pageNumber: Int) {
                if (core == null) return
                // pageNumber is zero-based, and the label shows it one-based, e.g. "1 / 5".
                pageCounter?.text = String.format("%d / %d", pageNumber + 1, core?.countPages())
                // The seek bar is resynced whenever the reader settles on a page, including after
                // a swipe, so thumb and page stay aligned.
                pageSeekBar?.max = (core!!.countPages() - 1) * pageStep
                pageSeekBar?.progress = pageNumber * pageStep
            }

            override fun onTapMainDocArea() {}

            override fun onDocMotion() {}
        })
    }

    private fun updatePageLabel(index: Int) {
        if (core == null) return
        pageCounter?.text = String.format("%d / %d", index + 1, core?.countPages())
    }

    /**
     * Opens the InfoScreenActivity.
     *
     * This function launches an activity that displays information to the user.
     */
    private fun openInfoScreen() {
        launchActivity(Intent(this, InfoScreenActivity::class.java))
    }

    /**
     * Checks whether the PDF file is encrypted and handles password entry if required.
     *
     * If the file is password-protected, a password dialog is displayed.
     * Otherwise, the PDF is loaded directly into the reader and prepared for editing.
     */
    private fun checkEncryptionAndStart() {
        val file = File(originalPath)
        coroutineScope.launch {
            // The check, the copy and the PDFBox load run here on the IO thread; a file that cannot
            // be read is reported instead.
            val encrypted = try {
                isEncrypted(file).also {
                    if (!it) copyFileAndLoadDocument(originalPath, originalFileName, getEditPdfFolder(AppConstants.editPdfDir))
                }
            } catch (e: IOException) {
                null
            }
            withContext(Dispatchers.Main) {
                if (encrypted == null) {
                    showMessage(getString(R.string.pdf_cant_open), true)
                } else if (encrypted) {
                    DialogHelper.showPasswordDialog(
                        this@EditPdfActivity,
                        getString(R.string.password),
                        getString(R.string.cancel),
                        getString(R.string.ok),
                        this@EditPdfActivity,
                        this@EditPdfActivity
                    )
                } else {
                    // The reader view must exist before setupReader, which attaches the page
                    // adapter to it. The copy is already written, because setupReader opens the
                    // copied file rather than the original.
                    initReaderView()
                    setupReader()
                }
            }
        }
    }

    /**
     * Handles the event when the user cancels the password dialog for an encrypted PDF.
     *
     * This function resets the tool state, clears any changes,
     * and exits the current activity.
     */
    override fun onCancel(dialog: Dialog) {
        dialog.cancel()
        toolActive = false
        hasUnsavedChanges = false
        toolsPanelOpen = false
        // All three flags are false here, so onBackPressed takes the exit branch. deleteTempFile
        // checks exists() first, so having no copy yet is fine.
        onBackPressed()
    }

    /**
     * Handles the password entered by the user for an encrypted PDF.
     *
     * This function:
     * - Validates the password input.
     * - Attempts to authenticate and unlock the PDF.
     * - Loads the document for editing if authentication is successful.
     * - Displays an error message for invalid passwords or empty input.
     */
    override fun onPasswordEntered(
        password: String,
        dialogue: Dialog,
        txtView: AppCompatTextView
    ) {
        // Only the emptiness check uses the trimmed text. The password is passed on exactly as
        // typed, including surrounding spaces.
        if (TextUtils.isEmpty(password.trim())) {
            txtView.visibility = View.VISIBLE
            txtView.text = getString(R.string.please_enter_password)
        } else {
            txtView.visibility = View.GONE
            val file = File(originalPath)
            val wrongPassword = loadWithPassword(file, password)
            if (wrongPassword) {
                txtView.visibility = View.VISIBLE
                txtView.text = getString(R.string.invalid_password)
            } else {
                dialogue.dismiss()
                // The copy runs on the IO thread, as for a file without a password.
                coroutineScope.launch {
                    copyFileAndLoadDocument(originalPath, originalFileName, getEditPdfFolder(AppConstants.editPdfDir))
                    withContext(Dispatchers.Main) {
                        initReaderView()
                        // The same password PDFBox accepted is handed to MuPDF, which authenticates
                        // only when needsPassword() reports it.
                        setupReader(password)
                    }
                }
            }
        }
    }

    /**
     * Handles the user's confirmation to discard unsaved changes in the PDF.
     *
     * This function resets any tool state, removes the temporary editable file,
     * and performs cleanup before exiting the current screen.
     */
    override fun onDiscard() {
        // The copy is deleted before onBackPressed. The flags are then cleared so that call
        // reaches the exit branch instead of reopening a dialog.
        deleteTempFile()
        toolActive = false
        hasUnsavedChanges = false
        toolsPanelOpen = false
        onBackPressed()
    }


    /**
     * Handles back button behavior and cleanup when navigating away from the current activity.
     *
     * This function:
     * - Cancels active tool interactions if any tool is currently active.
     * - Prompts the user to save changes if there are unsaved modifications.
     * - Closes the tools panel if it is open.
     * - Otherwise deletes the temporary editable file and calls the superclass implementation.
     */
    override fun onBackPressed() {
        // Branch order matters. A back press first leaves an active tool, then asks about unsaved
        // changes, then closes the tools panel, and only then deletes the working copy and exits.
        when {
            toolActive -> {
                val pageView = readerView!!.displayedView as MuPDFView
                pageView.deselectText()
                pageView.cancelDraw()
                readerView?.setMode(MuPDFReaderView.Mode.Viewing)
                // The bottom mode is left unchanged. Only the toolbar and the panel flags are
                // reset.
                modeAnimator?.displayedChild = bottomMode.ordinal
                binding.tbCustom.ivBackArrow.visibility = View.VISIBLE
                binding.tbCustom.ivCancel.visibility = View.GONE
                binding.tbCustom.tvToolTitle.text = getString(R.string.edit_pdf_file)
                binding.tbCustom.ivDone.visibility = View.GONE
                binding.tbCustom.tvErase.visibility = View.GONE
                binding.tbCustom.tvSavePdfFile.visibility = View.VISIBLE
                binding.tbCustom.ivEraseEditable.visibility = View.GONE
                toolActive = false
                binding.toolsPanel.visibility = View.GONE
                toolsPanelOpen = false
                binding.ivEditPdf.visibility  = View.VISIBLE
            }

            hasUnsavedChanges -> {
                binding.toolsPanel.visibility = View.GONE
                binding.ivEditPdf.visibility  = View.VISIBLE

                DialogHelper.showDeleteFileDialog(
                    this,
                    getString(R.string.save_pdf),
                    getString(R.string.document_has_changes_save_them),
                    getString(R.string.discard),
                    getString(R.string.save),
                    this
                ) {
                    saveEditedPdfFile()
                }
                // The flag is cleared as soon as the dialog is shown. A later back press, or the
                // discard path, therefore falls through to the exit branch.
                hasUnsavedChanges = false
            }

            toolsPanelOpen -> {
                binding.toolsPanel.visibility = View.GONE
                binding.ivEditPdf.visibility  = View.VISIBLE
                toolsPanelOpen = false
            }
            else -> {
                deleteTempFile()
                super.onBackPressed()
            }
        }
    }

    /**
     * Handles click events for all interactive UI elements.
     *
     * This function:
     * - Manages actions for toolbar buttons (save, cancel, back, info).
     * - Handles different editing tools (highlight, underline, strike, draw, etc.).
     * - Toggles visibility of tool panels and updates UI state accordingly.
     * - Sets reader mode and provides relevant feedback messages.
     * - Updates the top bar dynamically based on the selected tool.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBackArrow -> {
                onBackPressed()
            }

            R.id.ivInfo -> {
                openInfoScreen()
            }

            R.id.ivEditPdf -> {
                if (!toolsPanelOpen) {
                    binding.toolsPanel.visibility = View.VISIBLE
                    toolsPanelOpen = true
                    bottomMode = BottomMode.Main
                    modeAnimator?.displayedChild = bottomMode.ordinal
                } else {
                    binding.toolsPanel.visibility = View.GONE
                    toolsPanelOpen = false
                }
            }

            R.id.ivHighlightContent -> {
                bottomMode = BottomMode.Accept
                modeAnimator?.displayedChild = bottomMode.ordinal
                currentTool = EditTool.Highlight
                readerView?.setMode(MuPDFReaderView.Mode.Selecting)
                toolTitleView?.setText(R.string.pdf_tools_highlight)
                binding.tbCustom.ivDone.visibility = View.VISIBLE
                binding.tbCustom.ivEraseEditable.visibility = View.GONE
                binding.tbCustom.tvSavePdfFile.visibility = View.GONE
                binding.ivEditPdf.visibility  = View.GONE
                // INVISIBLE hides the back arrow but keeps its space in the toolbar layout, which
                // GONE would give up.
                binding.tbCustom.ivBackArrow.visibility = View.INVISIBLE
                binding.tbCustom.ivCancel.visibility = View.VISIBLE
                binding.tbCustom.tvToolTitle.text = getString(R.string.highlight_text)
                toolActive = true
                binding.toolsPanel.visibility = View.GONE
                showMessage(getString(R.string.please_select_text_for_highlight), true)
                toolsPanelOpen = false
            }

            R.id.ivUnderlineContent -> {
                bottomMode = BottomMode.Accept
                modeAnimator?.displayedChild = bottomMode.ordinal
                currentTool = EditTool.Underline
                readerView?.setMode(MuPDFReaderView.Mode.Selecting)
                toolTitleView?.setText(R.string.pdf_tools_underline)
                binding.tbCustom.ivDone.visibility = View.VISIBLE
                binding.tbCustom.ivEraseEditable.visibility = View.GONE
                binding.tbCustom.tvSavePdfFile.visibility = View.GONE
                binding.ivEditPdf.visibility  = View.GONE
                binding.tbCustom.ivBackArrow.visibility = View.INVISIBLE
                binding.tbCustom.ivCancel.visibility = View.VISIBLE
                binding.tbCustom.tvToolTitle.text = getString(R.string.underline_text)
                toolActive = true
                binding.toolsPanel.visibility = View.GONE
                showMessage(getString(R.string.please_select_text_for_underline), true)
                toolsPanelOpen = false
            }

            R.id.ivStrikeContent -> {
                bottomMode = BottomMode.Accept
                modeAnimator?.displayedChild = bottomMode.ordinal
                currentTool = EditTool.StrikeOut
                readerView?.setMode(MuPDFReaderView.Mode.Selecting)
                toolTitleView?.setText(R.string.pdf_tools_strike_out)
                binding.tbCustom.ivDone.visibility = View.VISIBLE
                binding.tbCustom.ivEraseEditable.visibility = View.GONE
                binding.tbCustom.tvSavePdfFile.visibility = View.GONE
                binding.ivEditPdf.visibility  = View.GONE
                binding.tbCustom.ivBackArrow.visibility = View.INVISIBLE
                binding.tbCustom.ivCancel.visibility = View.VISIBLE
                binding.tbCustom.tvToolTitle.text = getString(R.string.strike_text)
                toolActive = true
                binding.toolsPanel.visibility = View.GONE
                showMessage(getString(R.string.please_select_text_for_strike), true)
                toolsPanelOpen = false
            }

            R.id.ivDrawContent -> {
                bottomMode = BottomMode.Accept
                modeAnimator?.displayedChild = bottomMode.ordinal
                currentTool = EditTool.Ink
                readerView?.setMode(MuPDFReaderView.Mode.Drawing)
                toolTitleView?.setText(R.string.pdf_tools_ink)
                binding.tbCustom.ivDone.visibility = View.VISIBLE
                binding.tbCustom.ivEraseEditable.visibility = View.GONE
                binding.tbCustom.tvSavePdfFile.visibility = View.GONE
                binding.ivEditPdf.visibility  = View.GONE
                binding.tbCustom.ivBackArrow.visibility = View.INVISIBLE
                binding.tbCustom.ivCancel.visibility = View.VISIBLE
                binding.tbCustom.tvToolTitle.text = getString(R.string.draw_and_erite_text)
                toolActive = true
                binding.toolsPanel.visibility = View.GONE
                showMessage(getString(R.string.please_draw_or_write_on_pdf), true)
                toolsPanelOpen = false
            }

            R.id.ivCopyContent -> {
                bottomMode = BottomMode.Accept
                modeAnimator?.displayedChild = bottomMode.ordinal
                currentTool = EditTool.CopyText
                readerView?.setMode(MuPDFReaderView.Mode.Selecting)
                toolTitleView?.text = getString(R.string.copy_text)
                binding.tbCustom.ivDone.visibility = View.VISIBLE
                binding.tbCustom.ivEraseEditable.visibility = View.GONE
                binding.tbCustom.tvSavePdfFile.visibility = View.GONE
                binding.ivEditPdf.visibility  = View.GONE
                binding.tbCustom.ivBackArrow.visibility = View.INVISIBLE
                binding.tbCustom.ivCancel.visibility = View.VISIBLE
                binding.tbCustom.tvToolTitle.text = getString(R.string.copy_text_)
                toolActive = true
                binding.toolsPanel.visibility = View.GONE
                showMessage(getString(R.string.select_text_for_copy), true)
                toolsPanelOpen = false
            }

            R.id.ivEraseEditable -> {
                binding.tbCustom.tvErase.visibility = View.VISIBLE
                binding.tbCustom.ivEraseEditable.visibility = View.GONE
                binding.tbCustom.tvSavePdfFile.visibility = View.GONE
                binding.ivEditPdf.visibility  = View.GONE
                binding.tbCustom.ivBackArrow.visibility = View.INVISIBLE
                binding.tbCustom.ivCancel.visibility = View.VISIBLE
                binding.tbCustom.tvToolTitle.text = getString(R.string.remove_effect)
                toolActive = true
                erasing = true
                binding.toolsPanel.visibility = View.GONE
                if (eraseHintPending) {
                    showMessage(getString(R.string.click_on_erase_to_remove), true)
                    eraseHintPending = false
                } else {
                    showMessage(getString(R.string.please_slect_effect_to_remove), true)
                }
                toolsPanelOpen = false
            }

            R.id.tvErase -> {
                val pageView = readerView!!.displayedView as MuPDFView
                pageView.deleteSelectedAnnotation()
                bottomMode = BottomMode.Annot
                modeAnimator?.displayedChild = bottomMode.ordinal
                // Every tool ends by returning the reader to Viewing mode so that taps navigate
                // the document again.
                readerView?.setMode(MuPDFReaderView.Mode.Viewing)
                binding.tbCustom.tvErase.visibility = View.GONE
                binding.tbCustom.tvSavePdfFile.visibility = View.VISIBLE
                binding.tbCustom.ivEraseEditable.visibility = View.GONE
                binding.tbCustom.tvToolTitle.text = getString(R.string.edit_pdf_file)
                binding.tbCustom.ivCancel.visibility = View.GONE
                binding.tbCustom.ivBackArrow.visibility = View.VISIBLE
                binding.ivEditPdf.visibility = View.VISIBLE
                // Removing an annotation changes the working copy, so back now asks to save.
                hasUnsavedChanges = true
                toolActive = false
                erasing = false
            }

            // Cancel discards the pending selection or drawing and restores the toolbar.
            // bottomMode is left as it was, so the animator shows the mode from before the tool
            // started.
            R.id.ivCancel -> {
                val pageView = readerView!!.displayedView as MuPDFView
                pageView.deselectText()
                pageView.cancelDraw()
                readerView?.setMode(MuPDFReaderView.Mode.Viewing)
                // bottomMode still holds its value from when the tool was picked.
                modeAnimator?.displayedChild = bottomMode.ordinal
                binding.tbCustom.ivBackArrow.visibility = View.VISIBLE
                binding.tbCustom.ivCancel.visibility = View.GONE
                binding.tbCustom.tvToolTitle.text = getString(R.string.edit_pdf_file)
                binding.tbCustom.ivDone.visibility = View.GONE
                binding.tbCustom.tvSavePdfFile.visibility = View.VISIBLE
                binding.ivEditPdf.visibility = View.VISIBLE
                binding.tbCustom.tvErase.visibility = View.GONE
                toolActive = false
                erasing = false
            }

            R.id.ivDone -> {
                val pageView = readerView?.displayedView as MuPDFView
                when (currentTool) {
                    EditTool.Highlight -> {
                        pageView.markupSelection(Type.HIGHLIGHT)
                        bottomMode = BottomMode.Annot
                    }

                    EditTool.Underline -> {
                        pageView.markupSelection(Type.UNDERLINE)
                        bottomMode = BottomMode.Annot
                    }

                    EditTool.StrikeOut -> {
                        pageView.markupSelection(Type.STRIKEOUT)
                        bottomMode = BottomMode.Annot
                    }

                    EditTool.Ink -> {
                        pageView.saveDraw()
                        bottomMode = BottomMode.Annot
                    }
                    EditTool.CopyText -> {
                        val copied = pageView.copySelection()
                        // Copying leaves the document as it is and returns to the main bottom mode
                        // rather than Annot.
                        bottomMode = BottomMode.Main
                        if (copied) {
                            showMessage(getString(R.string.copied_to_clipboard), true)
                        }
                    }

                    else -> {}
                }
                modeAnimator?.displayedChild = bottomMode.ordinal
                readerView?.setMode(MuPDFReaderView.Mode.Viewing)
                binding.tbCustom.ivDone.visibility = View.GONE
                binding.tbCustom.tvSavePdfFile.visibility = View.VISIBLE
                binding.tbCustom.ivEraseEditable.visibility = View.GONE
                binding.tbCustom.tvToolTitle.text = getString(R.string.edit_pdf_file)
                binding.tbCustom.ivCancel.visibility = View.GONE
                binding.tbCustom.ivBackArrow.visibility = View.VISIBLE
                binding.ivEditPdf.visibility = View.VISIBLE
                // The flag is set after any tool that changes the document is confirmed; copy
                // leaves it as it was.
                if (currentTool != EditTool.CopyText) hasUnsavedChanges = true
                toolActive = false
            }

            R.id.tvSavePdfFile -> {
                saveEditedPdfFile()
            }
        }
    }

    /**
     * Called when a task or action has completed.
     *
     * Re-applies the window settings.
     */
    override fun onComplete() {
        // Window settings are applied again after a completed action, matching what setupWindow
        // does at startup.
        setupWindow()
    }

}
