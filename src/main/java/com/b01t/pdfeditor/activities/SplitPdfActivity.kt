/*
 * Splits the PDF whose path, password and display details arrive in the launching Intent into
 * separate PDF files, either one file per page or at page numbers the user types. The Save tap
 * picks a split path from the checked radio button. The per-page path runs wholly on clickScope.
 * The specific-pages path checks its input and loads the document on the main thread, then splits
 * and saves on rangeScope. Both write into the split folder from getEditPdfFolder, register each
 * new file with the media scanner, and switch to the main thread to dismiss the loader and open
 * MyWorkActivity. onPause and onDestroy cancel work in both scopes.
 */
package com.b01t.pdfeditor.activities

import android.app.Activity
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import app.dialogs.ActivityUtils
import app.dialogs.AppConstants
import app.dialogs.DialogHelper
import app.dialogs.getEditPdfFolder
import app.dialogs.setTransparentStatusBar
import base.BaseActivity
import interfaces.ActivityCallbacks
import com.b01t.pdfeditor.R
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.multipdf.Splitter
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import databinding.ActivitySplitPdfBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.regex.Pattern

/**
 * Screen for splitting one PDF, with two split modes switched by radio buttons. It also supplies
 * the ActivityCallbacks used by BaseActivity.
 */
class SplitPdfActivity : BaseActivity(), ActivityCallbacks, View.OnClickListener {
    private lateinit var binding: ActivitySplitPdfBinding
    private var pdfFilePath = ""
    private var password = ""
    /**
     * Assigned at the start of splitPdfByEachPage and closed at its end.
     */
    private lateinit var pdfDocumentForSplitByEachPage: PDDocument
    /**
     * Assigned in splitPdfBySpecificRange after the input is checked. It is closed on a
     * page-number error, or by the coroutine once every part is saved.
     */
    private lateinit var pdfDocumentForSplitBySpecificPages: PDDocument
    /**
     * The two scopes are separate so onPause and onDestroy can cancel either kind of split. Both
     * run on the IO dispatcher, so file work stays off the main thread.
     */
    private val clickScope = CoroutineScope(Dispatchers.IO)
    private val rangeScope = CoroutineScope(Dispatchers.IO)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplitPdfBinding.inflate(layoutInflater)
        setContentView(binding.root)
        init()
    }

    private fun addTextWatcher() {
        binding.etPageNumbers.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // no-op
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any edit hides the error left by the last check, so a stale message never stays
                // next to new input.
                binding.tvError.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {
                // no-op
            }
        })
    }

    private fun init() {
        // PDFBox needs this resource loader set up before any PDDocument.load in the split
        // methods.
        PDFBoxResourceLoader.init(applicationContext)
        setUpStatusBar(this)
        setUpClickListeners()
        setUpToolbar()
        populateFromIntent()
        addTextWatcher()
    }

    /**
     * With no "/" lastIndexOf gives -1, so the whole path comes back. The result ends in a lowercase
     * ".pdf" whatever the file's own extension, and the split name builders rely on replacing it.
     */
    private fun getFileName(filePath: String): String {
        val index = filePath.lastIndexOf("/")
        return filePath.substring(index + 1).substringBeforeLast(".") + ".pdf"
    }

    private fun populateFromIntent() {
        binding.tvFileName.text = intent.getStringExtra("pdfFileName")
        binding.tvFileLocation.text =
            intent.getStringExtra("pdfFileLocation")
        binding.tvDate.text = intent.getStringExtra("date")
        binding.tvTime.text = intent.getStringExtra("time")
        // A missing extra makes this the text "null", not an empty path, because toString is
        // called on a nullable String.
        pdfFilePath = intent.getStringExtra("pdfFilePath").toString()
        // Used only for the "total pages" label. A missing extra shows 0. The real page limit
        // comes from the loaded document.
        val numberOfPages = intent.getIntExtra("pageNumber", 0)
        binding.tvTotalPages.text = getString(R.string.total_pages_) + numberOfPages
        // As with the path, a missing extra becomes "null". The password is only used when
        // isPdfEncrypted returns true.
        password = intent.extras?.getString("password").toString()
    }

    private fun isPdfEncrypted(file: File): Boolean {
        // Starts as true so that a file PDFBox refuses to open without a password, by throwing
        // InvalidPasswordException, still counts as encrypted.
        var encrypted = true
        try {
            encrypted = PDDocument.load(file).use { it.isEncrypted }
        } catch (e: InvalidPasswordException) {
            //do nothing
        }
        return encrypted
    }

    private fun isPageNumberList(pageNumber: String): Boolean {
        // Accepts digits joined by single commas with no spaces, such as "3" or "2,5,11". It
        // rejects "2-5", "2, 5", ",3" and "1,,3".
        return Pattern.compile("\\d(?:\\,?\\d)*").matcher(pageNumber).matches()
    }

    /**
     * Null or empty text shows the error and returns false. Text made only of spaces returns false
     * with no message, so the error stays as it was.
     */
    private fun hasPageNumbers(): Boolean {
        if (binding.etPageNumbers.text == null) {
            binding.tvError.visibility = View.VISIBLE
            binding.tvError.text = getString(R.string.please_enter_name)
            return false
        } else if (binding.etPageNumbers.text.toString().isEmpty()) {
            binding.tvError.visibility = View.VISIBLE
            binding.tvError.text = getString(R.string.please_enter_name)
            return false
        } else {
            return binding.etPageNumbers.text.toString().trim { it <= ' ' }.isNotEmpty()
        }
    }

    private fun setUpStatusBar(activity: Activity) {
        ActivityUtils.setupStatusBarView(activity, binding.statusBar.viewStatusBar)
        ActivityUtils.applyWindowSettings(activity)
    }

    /**
     * Replaces this screen with the list of saved files, filtered to split output by the "split"
     * extra.
     */
    private fun openMyWorkActivity() {
        val intent = Intent(this@SplitPdfActivity, MyWorkActivity::class.java)
        intent.putExtra("isComeFromMainActivity", false)
        intent.putExtra("selectedPdfType", "split")
        launchActivity(intent)
        ActivityUtils.finishWithAnimation(this)
    }

    private fun setUpClickListeners() {
        binding.tbCustom.ivBackArrow.setOnClickListener(this)
        binding.tbCustom.tvSave.setOnClickListener(this)
        binding.rbSinglePages.setOnClickListener(this)
        binding.rbSpecificRange.setOnClickListener(this)
    }

    /**
     * Called from clickScope on an IO thread. A plain Splitter is used, so each page of the source
     * becomes its own document.
     */
    private fun splitPdfByEachPage() {
        val splitDocumentList: MutableList<File> = ArrayList()
        val file = File(pdfFilePath)
        // The file is opened once just to test for encryption, then loaded again, with the
        // password only when it is needed.
        pdfDocumentForSplitByEachPage = if (isPdfEncrypted(file)) {
            PDDocument.load(file, password)
        } else {
            PDDocument.load(file)
        }
        val splitter = Splitter()
        var splitDocuments: List<PDDocument>? = null
        try {
            splitDocuments = splitter.split(pdfDocumentForSplitByEachPage)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val iterator = splitDocuments?.listIterator()
        // The page number goes up only after a part is saved. If one part fails, the next saved
        // part takes that number.
        var page = 1
        val currentFileName = getFileName(file.absolutePath)
        val fileNameExtension = ".pdf"
        val splitStringValue = getString(R.string._split)
        while (iterator!!.hasNext()) {
            try {
                val split = iterator.next()
                // Every lowercase ".pdf" in the name is replaced. For example, "a.pdf" at page 2
                // becomes "a" + the _split string + "(2).pdf". The loop below keeps apart a name
                // that a file already has.
                val splitFileName = currentFileName.replace(
                    fileNameExtension,
                    splitStringValue + "(" + page + ")" + ".pdf"
                )
                var newFile =
                    File(
                        getEditPdfFolder(AppConstants.splitPdfDir) + File.separator + splitFileName
                    )
                // On a name clash a counter and the current time replace the extension. For
                // example, "a_split(2).pdf" becomes "a_split(2)1" plus the millis and ".pdf". The
                // loop repeats until the name is free.
                var count = 1
                while (newFile.exists()) {
                    newFile =
                        File(
                            getEditPdfFolder(AppConstants.splitPdfDir) + File.separator + splitFileName.replace(
                                fileNameExtension,
                                count.toString() + System.currentTimeMillis() + ".pdf"
                            )
                        )
                    count++
                }
                split.save(newFile.absolutePath)
                split.close()
                // Registers the new file so other apps see it without waiting for a media rescan.
                MediaScannerConnection.scanFile(this, arrayOf(newFile.absolutePath), null, null)
                splitDocumentList.add(newFile)
                page++
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        // The source stays open until every split part has been saved and closed.
        pdfDocumentForSplitByEachPage.close()
    }

    /**
     * Runs on the main thread because it reads the text field and sets the error view. Only the
     * split and save work is handed to rangeScope.
     */
    private fun splitPdfBySpecificRange() {
        val pageNumberList: MutableList<String> =
            ArrayList()
        if (hasPageNumbers()) {
            // The trimmed text is checked and then split on commas. The entries stay strings until
            // the loop below parses them.
            if (isPageNumberList(binding.etPageNumbers.text.toString().trim())) {
                binding.tvError.visibility = View.GONE
                pageNumberList.addAll(
                    binding.etPageNumbers.text.toString().trim()
                        .split(",")
                )
                val selectedPageNumberList: MutableList<Int> =
                    ArrayList()
                val file = File(pdfFilePath)
                val currentFileName = getFileName(file.absolutePath)
                val fileNameExtension = ".pdf"
                pdfDocumentForSplitBySpecificPages = if (isPdfEncrypted(file)) {
                    PDDocument.load(file, password)
                } else {
                    PDDocument.load(file)
                }
                for (pageNumber in pageNumberList) {
                    // A number too long for an Int is above any page count.
                    val parsedPageNumber = pageNumber.toIntOrNull() ?: Int.MAX_VALUE
                    // The check runs against the loaded document's own page count. With 10 pages
                    // and input "3,12", the error reads "12" plus the max message. The document is
                    // closed and no file is written.
                    if (parsedPageNumber > pdfDocumentForSplitBySpecificPages.numberOfPages) {
                        binding.tvError.visibility = View.VISIBLE
                        binding.tvError.text = pageNumber + " " + getString(R.string.max_validation)
                        pdfDocumentForSplitBySpecificPages.close()
                        return
                    } else {
                        binding.tvError.visibility = View.GONE
                        selectedPageNumberList.add(parsedPageNumber)
                    }
                }
                // SplitIndicesSplitter uses binarySearch, which needs ascending order. Without the
                // sort, input like "7,3" could miss a split point.
                selectedPageNumberList.sort()
                val waitMessage = getString(R.string.please_wait_splitting)
                val progressDialog = DialogHelper.createLoaderDialog(this, waitMessage)
                progressDialog.show()
                rangeScope.launch {
                    // The typed numbers are passed to the splitter as they are, with no
                    // conversion.
                    val splitter = SplitIndicesSplitter(selectedPageNumberList.toIntArray())
                    val splits = splitter.split(pdfDocumentForSplitBySpecificPages)
                    // Each part is named with its index and the current time, such as "a0" plus
                    // the millis and ".pdf". There is no _split suffix and no check for an
                    // existing file, so unique names rely on the timestamp.
                    for (i in splits.indices) {
                        val splitFileName = currentFileName.replace(
                            fileNameExtension,
                            i.toString() + System.currentTimeMillis() + ".pdf"
                        )
                        val newFile =
                            File(
                                this@SplitPdfActivity.getEditPdfFolder(
                                    AppConstants.splitPdfDir
                                ) + File.separator + splitFileName
                            )
                        splits[i].save(newFile)
                        splits[i].close()
                        MediaScannerConnection.scanFile(
                            this@SplitPdfActivity,
                            arrayOf(newFile.absolutePath),
                            null,
                            null
                        )
                    }
                    // Closed only after every part has been saved and closed.
                    pdfDocumentForSplitBySpecificPages.close()
                    // The dialog and the navigation touch the UI, so they switch back to the main
                    // thread.
                    withContext(Dispatchers.Main) {
                        progressDialog.dismiss()
                        openMyWorkActivity()
                    }
                }
            } else {
                binding.tvError.visibility = View.VISIBLE
                binding.tvError.text = getString(R.string.please_enter_page_num_in_format)
            }
        }
    }

    private fun setUpToolbar() {
        setTransparentStatusBar(this, binding.tbCustom.tbCustom)
        binding.tbCustom.tvToolbarTitle.visibility = View.VISIBLE
        binding.tbCustom.tvToolbarTitle.text = getString(R.string.split_pdf_toolbar)
        binding.tbCustom.tvSave.visibility = View.VISIBLE
        binding.tbCustom.tvSave.text = getString(R.string.split)
    }

    // Starts a new document at every page index contained in the sorted splitIndices.
    class SplitIndicesSplitter(private val splitIndices: IntArray) : Splitter() {
        override fun splitAtPage(page: Int): Boolean {
            // binarySearch returns a non-negative index only when the page is in the array.
            return splitIndices.binarySearch(page) >= 0
        }
    }

    /**
     * Hands this activity to BaseActivity as its callback target.
     */
    override fun getInteractor(): ActivityCallbacks = this

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBackArrow -> onBackPressed()
            // Hides the page-number input and any old error, because the per-page mode needs no
            // input.
            R.id.rbSinglePages -> {
                binding.tvError.visibility = View.GONE
                binding.tvRangeTitle.visibility = View.GONE
                binding.etPageNumbers.visibility = View.GONE
                binding.tvRangeHint.visibility = View.GONE
            }

            R.id.rbSpecificRange -> {
                binding.tvError.visibility = View.GONE
                binding.tvRangeTitle.visibility = View.VISIBLE
                binding.etPageNumbers.visibility = View.VISIBLE
                binding.tvRangeHint.visibility = View.VISIBLE
            }

            // The loader is shown before the launch, so it is up for the whole background split.
            // If neither radio button is checked, the tap does nothing.
            R.id.tvSave -> if (binding.rbSinglePages.isChecked) {
                val waitMessage = getString(R.string.please_wait_splitting)
                val progressDialog = DialogHelper.createLoaderDialog(this, waitMessage)
                progressDialog.show()
                clickScope.launch {
                    splitPdfByEachPage()
                    withContext(Dispatchers.Main) {
                        progressDialog.dismiss()
                        openMyWorkActivity()
                    }
                }
            } else if (binding.rbSpecificRange.isChecked) {
                // Called directly on the main thread. It starts its own loader and coroutine only
                // after the input passes its checks.
                splitPdfBySpecificRange()
            }
        }
    }

    /**
     * Returns null, so no title resource is supplied here.
     */
    override fun getTitleResId(): Int? = null

    /**
     * Runs the status bar and window setup again when the callback fires.
     */
    override fun onComplete() {
        setUpStatusBar(this)
    }

    override fun onDestroy() {
        // Cancelling the scopes themselves, not just their children, means nothing more can be
        // launched in them after destruction.
        clickScope.cancel()
        rangeScope.cancel()
        super.onDestroy()
    }

    override fun onPause() {
        // Cancellation only takes effect at a suspension point such as withContext. A split that
        // is already saving runs to the end, and the dismissal and navigation after it are
        // skipped. Only the running jobs are cancelled, so a later tap can still split.
        clickScope.coroutineContext.cancelChildren()
        rangeScope.coroutineContext.cancelChildren()
        super.onPause()
    }
}
