/*
 * Lets the user pick pages of a PDF to delete and saves the remaining pages as a new file. The
 * intent supplies the path and password, and loadPdfDocument opens the file twice. A PDFBox
 * PDDocument is kept open for editing, and an Android PdfRenderer runs on an IO coroutine to draw
 * a thumbnail for each page into pages, which the adapter then shows. The Save button, or leaving
 * with pages selected, opens a rename dialog, and onRenameEntered then runs savePdf on
 * renameScope. savePdf reads the isSelected flags in pages, removes those pages from the same
 * PDDocument, writes the file and closes the document, so loading must finish before saving.
 */
package com.b01t.pdfeditor.activities

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.b01t.pdfeditor.R
import com.b01t.pdfeditor.datalayers.model.PageModel
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import base.BaseActivity
import databinding.RemovePageBinding
import app.adapter.PageAdapter
import app.dialogs.ActivityUtils
import app.dialogs.AppConstants
import app.dialogs.DialogHelper
import app.dialogs.getEditPdfFolder
import app.dialogs.setTransparentStatusBar
import interfaces.ActivityCallbacks
import interfaces.CompletionListener2
import interfaces.DiscardFileListener
import java.io.File

class RemovePageFromPdfActivity : BaseActivity(), ActivityCallbacks, View.OnClickListener,
    CompletionListener2, DiscardFileListener {

    /**
     * Assigned in onCreate before init runs, so every view access after that point finds it set.
     */
    private lateinit var binding: RemovePageBinding
    private var adapter: PageAdapter? = null
    /**
     * One PageModel per page in document order, filled by the loading coroutine and shared with
     * the adapter; savePdf and onBackPressed read its isSelected flags.
     */
    private val pages = ArrayList<PageModel>()
    private var filePath: String = ""
    private lateinit var pdfDocument: PDDocument
    /**
     * The timestamp is taken once when the activity is created, so every save prompt on this
     * screen suggests the same default name.
     */
    private val defaultFileName = "page_removable_pdf_${System.currentTimeMillis()}"
    /**
     * Loading and saving use separate scopes so onPause can cancel a save without stopping
     * thumbnail loading.
     */
    private val loadScope = CoroutineScope(Dispatchers.IO)
    private val renameScope = CoroutineScope(Dispatchers.IO)
    /**
     * Kept between calls so renderPage can close the previous page first, since PdfRenderer allows
     * only one open page at a time.
     */
    private var currentPage: PdfRenderer.Page? = null
    private var renderer: PdfRenderer? = null
    private var hasChanges = false
    private var password = ""

    /**
     * Order matters: the PDFBox loader is set up before any PDDocument.load, bindIntentData sets
     * filePath and password before loadPdfDocument reads them, and the adapter exists before the
     * loader calls setPageList.
     */
    private fun init() {
        PDFBoxResourceLoader.init(applicationContext)
        setUpClickListeners()
        setUpBanner()
        setUpToolbar()
        bindIntentData()
        setUpRecycler()
        loadPdfDocument()
    }

    private fun bindIntentData() {
        binding.tvFileName.text = intent.getStringExtra("pdfFileName")
        binding.tvFileLocation.text = intent.getStringExtra("pdfFileLocation")
        binding.tvDate.text = intent.getStringExtra("date")
        binding.tvTime.text = intent.getStringExtra("time")
        filePath = intent.getStringExtra("pdfFilePath").toString()
        val numberOfPages = intent.getIntExtra("pageNumber", 0)
        binding.tvTotalPages.text = "${getString(R.string.total_pages_)}${numberOfPages}"
        // Used only when isPdfEncrypted reports the file as encrypted.
        password = intent.extras?.getString("password").toString()
    }

    /**
     * Returns null for an index at or past the renderer's page count. Otherwise it renders at the
     * page's size in points, so a 612 by 792 point page yields a 612 by 792 pixel bitmap.
     */
    private fun renderPage(pageIndex: Int): Bitmap? {
        renderer!!.let { pdfRenderer ->
            if (pdfRenderer.pageCount <= pageIndex) {
                return null
            }

            // Close the current page before opening another one.
            currentPage?.close()

            // Use `openPage` to open a specific page in PDF.
            currentPage = pdfRenderer.openPage(pageIndex)
            currentPage?.let { page ->

                // Important: the destination bitmap must be ARGB (not RGB 565) as
                // required by the spec.
                val pageWidth: Int = page.width
                val pageHeight: Int = page.height
                val bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888)

                // Here, we render the page onto the Bitmap.
                // To render a portion of the page, use the second and third parameter. Pass nulls to get the default result.
                // Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                return bitmap
            }
        }
        return null
    }

    /**
     * The thumbnail loop takes its count from pdfDocument but draws with renderer, and the !! on
     * renderPage assumes both report the same number of pages.
     */
    private fun loadPdfDocument() {
        val file = File(filePath)
        pdfDocument = if (isPdfEncrypted(file)) {
            PDDocument.load(file, password)
        } else {
            PDDocument.load(file)
        }

        // filePath may hold a content URI string rather than a path, so only an existing file is
        // wrapped with Uri.fromFile.
        val uri = if (!File(filePath).isFile) Uri.parse(filePath)
        else Uri.fromFile(File(filePath))
        val loadingText = getString(R.string.pages_are_loading)
        val dialog = DialogHelper.createLoaderDialog(this@RemovePageFromPdfActivity, loadingText)
        dialog.show()
        // The descriptor is opened on the calling thread and handed to the PdfRenderer inside the
        // coroutine, which closes it with the renderer.
        val parcelFileDescriptor: ParcelFileDescriptor? =
            contentResolver.openFileDescriptor(uri, "r")

        loadScope.launch {
            // This is the PdfRenderer we use to render the PDF.
            renderer = PdfRenderer(parcelFileDescriptor!!)

            for (i in 0 until pdfDocument.numberOfPages) {
                // Page numbers are 1-based, and every page starts unselected, so nothing is marked
                // for removal until the user selects it.
                val model = PageModel(i + 1, renderPage(i)!!, false)
                pages.add(model)
            }
            // Every thumbnail is drawn, so the last page and the renderer, which owns the file
            // descriptor, are closed.
            currentPage?.close()
            renderer?.close()
            // The dialog, views and adapter are touched only on the main thread.
            withContext(Dispatchers.Main) {
                dialog.dismiss()
                binding.pagesHeader.visibility = View.VISIBLE
                binding.pagesContainer.visibility = View.VISIBLE
                adapter?.setPageList(pages)
            }
        }
    }

    /**
     * Loads without a password and closes the probe document through use. An
     * InvalidPasswordException counts as encrypted, and any other load error propagates to
     * loadPdfDocument.
     */
    private fun isPdfEncrypted(file: File): Boolean {
        // A file protected by a user password cannot be opened without it.
        return try {
            PDDocument.load(file).use { it.isEncrypted }
        } catch (e: InvalidPasswordException) {
            true
        }
    }

    private fun setUpBanner() {
        ActivityUtils.loadBanner(this@RemovePageFromPdfActivity, binding.adLayout.adContainer)
        ActivityUtils.preloadInterstitial(this@RemovePageFromPdfActivity)
    }

    /**
     * Runs on the renameScope IO thread. Selected 1-based numbers become 0-based indices in
     * ascending order, because pages was filled in page order.
     */
    private fun savePdf(fileName: String) {
        val selectedPages = ArrayList<Int>()
        for (page in pages) {
            if (page.isSelected) {
                selectedPages.add(page.pageNumber - 1)
            }
        }
        val pageCount = pdfDocument.numberOfPages
        // Each removal shifts the following pages down by one index.
        var removeCount = 0
        var k = 0
        // Example: with 5 pages and pages 2 and 4 selected, selectedPages is [1, 3]. At i=1, index
        // 1 is removed. At i=3, index 3-1=2 is removed, which is the original page 4 in the
        // shorter document. The single pointer k relies on the ascending order.
        for (i in 0..pageCount) {
            if (k < selectedPages.size && selectedPages[k] == i) {
                pdfDocument.removePage(i - removeCount)
                ++k
                ++removeCount
            }
        }
        // The same path is passed to the media scanner so the new file becomes visible to other
        // apps.
        pdfDocument.save(getEditPdfFolder(AppConstants.removePagesDir) + "/" + "${fileName}.pdf")
        MediaScannerConnection.scanFile(this@RemovePageFromPdfActivity,
            arrayOf(getEditPdfFolder(AppConstants.removePagesDir) + "/" + "${fileName}.pdf"),
            null,
            null)
        // Closes the PDDocument opened in loadPdfDocument once the output is written.
        pdfDocument.close()
    }

    private fun setUpToolbar() {
        binding.tbCustom.tbCustom.also { toolbar ->
            setTransparentStatusBar(this@RemovePageFromPdfActivity, toolbar)
            binding.tbCustom.tvToolbarTitle.apply {
                visibility = View.VISIBLE
                text = getString(R.string.page_remove)
            }
            binding.tbCustom.tvSave.apply {
                visibility = View.VISIBLE
                text = getString(R.string.save)
            }
        }
    }

    private fun setUpRecycler() {
        adapter = PageAdapter(this@RemovePageFromPdfActivity, pages)
        binding.rvPages.adapter = adapter
    }

    private fun setUpClickListeners() {
        binding.tbCustom.ivBackArrow.setOnClickListener(this)
        binding.tbCustom.tvSave.setOnClickListener(this)
    }


    override fun getTitleResId(): Int? {
        return null
    }

    override fun getInteractor(): ActivityCallbacks {
        return this
    }

    /**
     * Leaves through super.onBackPressed, which skips this screen's unsaved-selection check.
     */
    override fun onDiscard() {
        super.onBackPressed()
    }

    /**
     * A blank name after trimming, or a name whose file already exists, shows an error in txtView
     * and keeps the dialog open. Otherwise the dialog is dismissed at once while the save runs
     * under a loader.
     */
    override fun onRenameEntered(newFileName: String, dialogue: Dialog, txtView: AppCompatTextView) {
        val file = File(AppConstants.removePagesDir + "/" + newFileName + ".pdf")
        if (TextUtils.isEmpty(newFileName.trim())) {
            txtView.visibility = View.VISIBLE
            txtView.text = getString(R.string.please_enter_name)
            return
        } else if (file.exists()) {
            txtView.visibility = View.VISIBLE
            txtView.text = getString(R.string.already_exit)
            return
        }
        txtView.visibility = View.GONE
        val loadingText = getString(R.string.please_wait_pages_removing)
        val dialog = DialogHelper.createLoaderDialog(this@RemovePageFromPdfActivity, loadingText)
        dialog.show()

        // Once saved, the coroutine dismisses the loader on the main thread, opens MyWorkActivity
        // with extras tagging the result as a page removal, and shows an interstitial.
        renameScope.launch {
            savePdf(newFileName)
            withContext(Dispatchers.Main) {
                dialog.dismiss()
                val gotoMyWorkActivity =
                    Intent(this@RemovePageFromPdfActivity, MyWorkActivity::class.java)
                gotoMyWorkActivity.putExtra("isComeFromMainActivity", false)
                gotoMyWorkActivity.putExtra("selectedPdfType", "removePage")
                launchActivity(gotoMyWorkActivity)
                ActivityUtils.showInterstitial(this@RemovePageFromPdfActivity)
            }
        }
        dialogue.dismiss()
    }

    /**
     * hasChanges is recomputed from the selection flags on each call and reset afterwards. While
     * any page is selected, the dialog gets this activity as its discard listener and a click
     * listener that opens the rename dialog with the default name.
     */
    override fun onBackPressed() {
        for (page in pages) {
            if (page.isSelected) {
                hasChanges = true
            }
        }
        if (hasChanges) {
            val title = getString(R.string.save_pdf)
            val message = getString(R.string.document_has_changes_save_them)
            val negativeButtonText = getString(R.string.discard)
            val positiveButtonText = getString(R.string.save)
            DialogHelper.showDeleteFileDialog(this,
                title,
                message,
                negativeButtonText,
                positiveButtonText,
                this,
                View.OnClickListener {
                    val title = getString(R.string.save_pdf)
                    val newFileName = defaultFileName
                    val negativeButtonText = getString(R.string.cancel)
                    val positiveButtonText = getString(R.string.save)
                    DialogHelper.showRenameDialog(this@RemovePageFromPdfActivity,
                        title,
                        newFileName,
                        negativeButtonText,
                        positiveButtonText,
                        this@RemovePageFromPdfActivity)
                })
            hasChanges = false
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The back arrow takes the same unsaved-selection path as the system back button.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBackArrow -> {
                onBackPressed()
            }
            R.id.tvSave -> {
                val title = getString(R.string.save_pdf)
                val newFileName = defaultFileName
                val negativeButtonText = getString(R.string.cancel)
                val positiveButtonText = getString(R.string.save)
                DialogHelper.showRenameDialog(this,
                    title,
                    newFileName,
                    negativeButtonText,
                    positiveButtonText,
                    this)
            }
        }
    }

    /**
     * Reloads the banner and preloads an interstitial when notified.
     */
    override fun onComplete() {
        setUpBanner()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = RemovePageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        init()
    }

    /**
     * Cancelling both scopes lets their coroutines stop at withContext instead of touching views
     * after the screen is destroyed.
     */
    override fun onDestroy() {
        loadScope.cancel()
        renameScope.cancel()
        super.onDestroy()
    }

    override fun onPause() {
        // Only a running save is cancelled, so Save works again after the screen resumes.
        renameScope.coroutineContext.cancelChildren()
        super.onPause()
    }
}
