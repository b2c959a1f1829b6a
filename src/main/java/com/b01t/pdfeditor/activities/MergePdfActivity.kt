/*
 * Lets the user pick two or more PDF files from a list and merge their pages into one new PDF in
 * the merge output folder. On start, a background coroutine loads the file list, sorts it newest
 * first and hands it to the adapter on the main thread. Row taps toggle each model's isSelected
 * flag and a running selectedCount, which decides whether the save button and sort button show.
 * Saving first checks every selected file for encryption or read errors off the main thread, then
 * asks for a name, then merges and opens the results screen. Search mode, sort order and selection
 * are activity fields that the toolbar handlers and back handling all read and reset.
 */
package com.b01t.pdfeditor.activities

import android.app.Dialog
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.b01t.pdfeditor.R
import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.adapter.ShowAllPdfAdapter
import app.adapter.SelectingTextAdapter
import app.dialogs.AppConstants
import app.dialogs.ActivityUtils
import app.dialogs.DialogHelper
import app.dialogs.getEditPdfFolder
import app.dialogs.hideKeyboard
import app.dialogs.loadPdfFiles
import app.dialogs.setTransparentStatusBar
import app.dialogs.toggleKeyboard
import base.BaseActivity
import databinding.ActivityMergePdfBinding
import interfaces.ActivityCallbacks
import interfaces.CompletionListener2
import interfaces.PdfItemListener
import java.io.File
import java.io.IOException

class MergePdfActivity : BaseActivity(), ActivityCallbacks, View.OnClickListener, PdfItemListener,
    CompletionListener2 {
    private lateinit var binding: ActivityMergePdfBinding
    private var pdfList: ArrayList<ShowAllPdfModel> = ArrayList()
    /**
     * Kept in step with the number of models whose isSelected is true; it is changed only in
     * onFileSelected and reset to zero by clearSelection and mergePdfs.
     */
    private var selectedCount = 0
    /**
     * Suggested name shown in the rename dialog, fixed when the activity is created, so every save
     * in one session offers the same default.
     */
    private var outputFileName = "merge_" + System.currentTimeMillis()
    /**
     * True while the search field is open; it hides the save button and makes selection changes
     * re-run the filter instead of resetting the whole list.
     */
    private var searchMode = false
    /**
     * Last text typed in the search field, re-applied to the adapter filter after a selection
     * change in search mode.
     */
    private var searchQuery: CharSequence? = null
    private var sortOptions: ArrayList<String> = ArrayList()
    /**
     * Index into sortOptions; the starting value 3 is descending date, which matches the
     * DefaultDateComparator order used for the first load.
     */
    private var sortOption = 3
    private var pdfAdapter: ShowAllPdfAdapter? = null
    /**
     * Set by the encryption check and by mergePdfs and read back on the main thread; both paths
     * reset it to false after reporting, so each save attempt starts clean.
     */
    private var encryptedPdfFound = false
    /**
     * Three separate IO scopes, one each for loading, merging and checking, all cancelled in
     * onDestroy so their main-thread follow-ups do not run on a finished activity.
     */
    private var initScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    private var renameScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    private var encryptCheckScope: CoroutineScope = CoroutineScope(Dispatchers.IO)


    override fun onComplete() {
        setUpSystemBars()
    }

    override fun getTitleResId(): Int? {
        return null
    }

    override fun getInteractor(): ActivityCallbacks? {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMergePdfBinding.inflate(layoutInflater)
        setContentView(binding.root)
        init()
    }

    private fun setUpList() {
        val emptyView: LinearLayout = findViewById(R.id.llEmptyViewMain)
        binding.pdfListView.setEmptyView(emptyView)
        binding.pdfListView.setEmptyData(
            getString(R.string.no_pdf_found),
            R.drawable.img_empty_pdf_list,
            false
        )
        binding.pdfListView.setEmptyViewTextColor(R.color.colorPrimary)
        pdfAdapter = ShowAllPdfAdapter(this, pdfList, this)
        binding.pdfListView.adapter = pdfAdapter
    }

    private fun init() {
        // PdfBox needs its resources initialised with a context before any PDDocument load below.
        PDFBoxResourceLoader.init(applicationContext)

        setUpClickListeners()
        setUpSystemBars()
        setUpToolbar()
        setUpList()
        // The loader dialog stays up until the background load finishes and the adapter gets the
        // sorted list on the main thread.
        val mDialog = DialogHelper.createLoaderDialog(
            this,
            getString(R.string.please_wait_pdf_loading)
        )
        mDialog.show()
        initScope.launch {
            // Load data for pdf list
            this@MergePdfActivity.loadPdfFiles(pdfList)
            // Sorted before it reaches the adapter, so the first view is newest first, matching
            // sortOption 3.
            pdfList.sortWith(DefaultDateComparator())
            withContext(Dispatchers.Main) {
                mDialog.dismiss()
                pdfAdapter?.setPdfList(pdfList)
            }
        }
        // Search and sort options are set up right after the launch, without waiting for the load,
        // so both can be used before the list arrives.
        setUpSearch()
        loadSortOptions()
    }

    /**
     * Orders by dateModified with b before a, giving newest first; this is the same ordering as
     * DateDescComparator.
     */
    class DefaultDateComparator : Comparator<ShowAllPdfModel> {
        override fun compare(a: ShowAllPdfModel, b: ShowAllPdfModel): Int {
            return compareValues(b.dateModified, a.dateModified)
        }
    }

    private fun setUpClickListeners() {
        binding.tbCustomMerge.ivBackArrow.setOnClickListener(this)
        binding.tbCustomMerge.ivSearch.setOnClickListener(this)
        binding.tbCustomMerge.ivClearSearch.setOnClickListener(this)
        binding.tbCustomMerge.ivSorting.setOnClickListener(this)
        binding.tbCustomMerge.tvSave.setOnClickListener(this)
    }

    /**
     * The string comparator is passed in; with CASE_INSENSITIVE_ORDER, "apple" sorts before
     * "Banana" even though uppercase letters come first in plain string order.
     */
    class TitleAscComparator(private val titleComparator: Comparator<String>) :
        Comparator<ShowAllPdfModel> {
        override fun compare(a: ShowAllPdfModel, b: ShowAllPdfModel): Int {
            return titleComparator.compare(a.title, b.title)
        }
    }

    /**
     * Same as TitleAscComparator with the arguments swapped, so the order is reversed.
     */
    class TitleDescComparator(private val titleComparator: Comparator<String>) :
        Comparator<ShowAllPdfModel> {
        override fun compare(a: ShowAllPdfModel, b: ShowAllPdfModel): Int {
            return titleComparator.compare(b.title, a.title)
        }
    }

    class DateAscComparator : Comparator<ShowAllPdfModel> {
        override fun compare(a: ShowAllPdfModel, b: ShowAllPdfModel): Int {
            return compareValues(a.dateModified, b.dateModified)
        }
    }

    class DateDescComparator : Comparator<ShowAllPdfModel> {
        override fun compare(a: ShowAllPdfModel, b: ShowAllPdfModel): Int {
            return compareValues(b.dateModified, a.dateModified)
        }
    }

    class SizeAscComparator : Comparator<ShowAllPdfModel> {
        override fun compare(a: ShowAllPdfModel, b: ShowAllPdfModel): Int {
            return compareValues(a.size.toDouble(), b.size.toDouble())
        }
    }

    class SizeDescComparator : Comparator<ShowAllPdfModel> {
        override fun compare(a: ShowAllPdfModel, b: ShowAllPdfModel): Int {
            return compareValues(b.size.toDouble(), a.size.toDouble())
        }
    }

    /**
     * The indices 0 to 5 follow the order of the labels added in loadSortOptions (A to Z, Z to A,
     * date ascending, date descending, size ascending, size descending); any other value leaves
     * the order unchanged but still refreshes the adapter.
     */
    private fun sortPdfList(selectedSortOption: Int) {

        when (selectedSortOption) {
            0 -> {
                val titleComparator = String.CASE_INSENSITIVE_ORDER
                pdfList.sortWith(TitleAscComparator(titleComparator))
            }

            1 -> {
                val titleComparator = String.CASE_INSENSITIVE_ORDER
                pdfList.sortWith(TitleDescComparator(titleComparator))
            }

            2 -> {
                pdfList.sortWith(DateAscComparator())
            }

            3 -> {
                pdfList.sortWith(DateDescComparator())
            }

            4 -> {
                pdfList.sortWith(SizeAscComparator())
            }

            5 -> {
                pdfList.sortWith(SizeDescComparator())
            }
        }

        // Update the adapter data directly
        pdfAdapter?.setPdfList(pdfList)
    }

    /**
     * The order of these labels must match the case numbers in sortPdfList, because the popup
     * passes the clicked row position straight through as the sort option.
     */
    private fun loadSortOptions() {
        sortOptions.add(getString(R.string.a_z))
        sortOptions.add(getString(R.string.z_a))
        sortOptions.add(getString(R.string.asc_date))
        sortOptions.add(getString(R.string.dsc_date))
        sortOptions.add(getString(R.string.asce_size))
        sortOptions.add(getString(R.string.dsc_size))
    }

    /**
     * Runs before the name dialog, so a bad file is reported without the user first having to type
     * a name.
     */
    private fun checkAnyPdfEncrypted() {
        val mDialog = DialogHelper.createLoaderDialog(
            this,
            getString(R.string.please_wait)
        )
        mDialog.show()
        encryptCheckScope.launch {
            var unreadablePdfFound = false
            // Only selected models are opened; an IOException marks the file unreadable but the
            // loop goes on with the remaining files.
            for (model in pdfList) {
                if (model.isSelected) {
                    val file = File(model.filePath)
                    try {
                        if (isEncryptedFile(file)) {
                            encryptedPdfFound = true
                        }
                    } catch (e: IOException) {
                        unreadablePdfFound = true
                    }
                }
            }
            withContext(Dispatchers.Main) {
                mDialog.dismiss()
                // Encryption is reported ahead of read errors when both occur, and either one
                // clears the whole selection.
                if (encryptedPdfFound) {
                    clearSelection()
                    showMessage(getString(R.string.pdf_encrypted), true)
                } else if (unreadablePdfFound) {
                    clearSelection()
                    showMessage(getString(R.string.pdf_cant_open), true)
                } else {
                    DialogHelper.showRenameDialog(
                        this@MergePdfActivity,
                        getString(R.string.save_pdf),
                        outputFileName,
                        getString(R.string.cancel),
                        getString(R.string.save),
                        this@MergePdfActivity
                    )
                }
                // Reset here on the main thread so a later merge or check does not see a stale
                // true.
                encryptedPdfFound = false
            }
        }
    }

    /**
     * Starts as true, so a file that throws InvalidPasswordException counts as encrypted; any
     * other IOException from loading goes to the caller.
     */
    private fun isEncryptedFile(file: File): Boolean {
        var encrypted = true
        try {
            // use closes the loaded document even when reading isEncrypted fails.
            encrypted = PDDocument.load(file).use { it.isEncrypted }
        } catch (ex: InvalidPasswordException) {
            // A password-protected file counts as encrypted
        }
        return encrypted
    }

    private fun setUpSystemBars() {
        ActivityUtils.setupStatusBarView(this, binding.statusBarLayout.statusBarView)
        ActivityUtils.applyWindowSettings(this)

    }

    private fun setUpToolbar() {
        val toolbar = binding.tbCustomMerge.tbCustomMerge
        setTransparentStatusBar(this, toolbar)
        binding.tbCustomMerge.ivSearch.visibility = View.VISIBLE
        binding.tbCustomMerge.ivSorting.visibility = View.VISIBLE
        binding.tbCustomMerge.tvToolbarTitle.visibility = View.VISIBLE
        binding.tbCustomMerge.tvToolbarTitle.text = getString(R.string.pdf_files)
    }

    /**
     * Runs on the main thread after a merge that did not throw; it moves to the results screen
     * only when no encrypted file was met, otherwise it reports encryption and stays.
     */
    private fun onMergeFinished() {
        clearSelection()
        if (!encryptedPdfFound) {
            val intent = Intent(this, MyWorkActivity::class.java)
            intent.putExtra("isComeFromMainActivity", false)
            intent.putExtra("selectedPdfType", "merge")
            launchActivity(intent)
            ActivityUtils.finishWithAnimation(this)
        } else {
            encryptedPdfFound = false
            showMessage(getString(R.string.pdf_encrypted), true)
        }
    }

    /**
     * Called from the rename coroutine on an IO thread; an IOException from loading or saving
     * reaches onRenameEntered, which reports the file as unreadable.
     */
    private fun mergePdfs(newFileName: String) {
        val fileArrayList = ArrayList<File>()
        for (i in pdfList.indices) {
            if (pdfList[i].isSelected) {
                fileArrayList.add(File(pdfList[i].filePath))
            }
        }
        val mergedDocument = PDDocument()
        // The pages added below still belong to their source documents, so those are kept open in
        // this list until after save and closed only in the finally block.
        val documents = mutableListOf<PDDocument>()
        try {
            for (file in fileArrayList) {
                // Encrypted files are skipped and prevent the merged file from being saved
                if (isEncryptedFile(file)) {
                    encryptedPdfFound = true
                } else {
                    val document = PDDocument.load(file)

                    // Add each page from the current document to the merged document
                    for (page in document.documentCatalog.pages) {
                        mergedDocument.addPage(page)
                    }
                    documents.add(document)
                }
            }

            if (!encryptedPdfFound) {
                // For a name such as "report", the file is written as report.pdf inside the merge
                // folder returned by getEditPdfFolder.
                mergedDocument.save(getEditPdfFolder(AppConstants.mergePdfDir) + "/" + newFileName + ".pdf")
                // Asks the media scanner to index the new file so other apps can find it.
                MediaScannerConnection.scanFile(this, arrayOf(getEditPdfFolder(AppConstants.mergePdfDir) + "/" + newFileName + ".pdf"), null, null)
            }
        } finally {
            // Close the merged document, then each source document, also when a file fails to load
            mergedDocument.close()
            for (doc in documents) {
                doc.close()
            }
        }
        // Skipped when the try block throws, because the exception leaves the method first.
        selectedCount = 0

    }

    private fun showSortingPopup() {

        // Create a PopupWindow
        val popUpWindow = PopupWindow(this)
        // The adapter gets the current sortOption so the active choice can be marked in the popup.
        val adapter = SelectingTextAdapter(this, sortOptions, sortOption)
        popUpWindow.setBackgroundDrawable(
            ContextCompat.getDrawable(
                this@MergePdfActivity,
                R.drawable.drawable_sorting_drawer_bg
            )
        )
        val listViewSort = ListView(this)
        listViewSort.dividerHeight = 3
        listViewSort.adapter = adapter
        // The clicked row position becomes the new sortOption directly, relying on the row order
        // from loadSortOptions.
        listViewSort.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            // Update selected sort option
            sortOption = position

            // Dismiss the popup window
            popUpWindow.dismiss()

            // Apply sorting logic based on the selected option
            sortPdfList(sortOption)
            // Redraws the popup rows so the new choice is marked if the list is shown again.
            adapter.updateItems(sortOptions, sortOption)
        }

        // Make the popup window focusable
        popUpWindow.isFocusable = true
        popUpWindow.setOnDismissListener(PopupWindow.OnDismissListener { })

        // Set the width and height of the popup window
        popUpWindow.width = binding.sortAnchor.width
        popUpWindow.height = LinearLayout.LayoutParams.WRAP_CONTENT

        // Set the content view for the popup window
        popUpWindow.contentView = listViewSort

        // Show the popup window just below the anchor view
        popUpWindow.showAsDropDown(binding.sortAnchor, -25, -33)
    }

    /**
     * Resets selection, count and search flag together; it is used after failed checks, after a
     * merge and on back press.
     */
    private fun clearSelection() {
        searchMode = false
        for (model in pdfList) {
            model.isSelected = false
        }
        selectedCount = 0
        binding.tbCustomMerge.tvSave.visibility = View.GONE
        binding.tbCustomMerge.ivSorting.visibility = View.VISIBLE
        pdfAdapter?.setPdfList(pdfList)
    }

    private fun setUpSearch() {
        binding.tbCustomMerge.edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Every keystroke stores the query for later re-filtering and filters the adapter
            // straight away.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                setSearchQuery(s)
                pdfAdapter?.filter?.filter(s)
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    fun setSearchQuery(search: CharSequence?) {
        searchQuery = search
    }


    /**
     * Toggles the model and adjusts selectedCount by one. With two or more files selected outside
     * search, save shows: a count of 2 shows it, and dropping back to 1 hides it again.
     */
    override fun onFileSelected(showAllPdfModel: ShowAllPdfModel) {
        if (showAllPdfModel.isSelected) {
            selectedCount--
            showAllPdfModel.isSelected = false
        } else {
            selectedCount++
            showAllPdfModel.isSelected = true
        }
        if (selectedCount > 0) {
            if (searchMode) {
                binding.tbCustomMerge.tvSave.visibility = View.GONE
            } else if (selectedCount > 1) {
                binding.tbCustomMerge.tvSave.visibility = View.VISIBLE
            } else {
                binding.tbCustomMerge.tvSave.visibility = View.GONE
            }
            binding.tbCustomMerge.ivSorting.visibility = View.GONE
        } else {
            binding.tbCustomMerge.tvSave.visibility = View.GONE
            binding.tbCustomMerge.ivSorting.visibility = View.VISIBLE
        }
        // In search mode the filter is re-applied with the stored query so the visible rows keep
        // matching it after the change.
        if (searchMode) {
            pdfAdapter?.filter?.filter(searchQuery)
        } else {
            pdfAdapter?.setPdfList(pdfList)
        }
    }

    override fun onRenameEntered(newFileName: String, dialogue: Dialog, txtView: AppCompatTextView) {
        // The empty-name check trims spaces, so a name of only spaces is rejected with a prompt,
        // and an existing file of that name shows a warning; in both cases the dialog stays open.
        val file = File(AppConstants.mergePdfDir + "/" + newFileName + ".pdf")
        if (TextUtils.isEmpty(newFileName.trim())) {
            txtView.visibility = View.VISIBLE
            txtView.text = getString(R.string.please_enter_name)
            return
        } else if (file.exists()) {
            txtView.visibility = View.VISIBLE
            txtView.text = getString(R.string.already_exit)
            return
        } else {
            txtView.visibility = View.GONE
            val mLoaderDialog = DialogHelper.createLoaderDialog(
                this,
                getString(R.string.please_wait_pdf_merging)
            )
            mLoaderDialog.show()
            // The merge runs off the main thread; the name dialog is dismissed at once, while the
            // loader stays up until the result is handled on the main thread.
            renameScope.launch {
                // A file that fails to load or save is reported instead of a finished merge.
                val merged = try {
                    mergePdfs(newFileName)
                    true
                } catch (e: IOException) {
                    false
                }
                withContext(Dispatchers.Main) {
                    mLoaderDialog.dismiss()
                    if (merged) onMergeFinished() else showMessage(getString(R.string.pdf_cant_open), true)
                }
            }
            dialogue.dismiss()
        }
    }

    /**
     * Back works in three steps: first it closes search and restores the toolbar, then it clears
     * any selection, and only then does it leave the activity.
     */
    override fun onBackPressed() {
        if (searchMode) {
            searchMode = false
            binding.tbCustomMerge.ivSearch.visibility = View.VISIBLE
            binding.tbCustomMerge.tvToolbarTitle.visibility = View.VISIBLE
            binding.tbCustomMerge.ivSorting.visibility = View.VISIBLE
            binding.tbCustomMerge.ivClearSearch.visibility = View.GONE
            binding.tbCustomMerge.edtSearch.visibility = View.GONE
            binding.tbCustomMerge.edtSearch.setText("")
            hideKeyboard(this, binding.tbCustomMerge.edtSearch)
            // Restores the selection state hidden while searching: save shows again only for two
            // or more files, and sort stays hidden while anything is selected.
            if (selectedCount > 0) {
                if (selectedCount > 1) {
                    binding.tbCustomMerge.tvSave.visibility = View.VISIBLE
                }
                binding.tbCustomMerge.ivSorting.visibility = View.GONE
            }
        } else if (selectedCount > 0) {
            clearSelection()
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBackArrow -> onBackPressed()
            // Opening search hides save and sort and focuses the field; the soft keyboard is also
            // forced open through InputMethodManager.
            R.id.ivSearch -> {
                searchMode = true
                binding.tbCustomMerge.ivSearch.visibility = View.GONE
                binding.tbCustomMerge.tvToolbarTitle.visibility = View.GONE
                binding.tbCustomMerge.ivSorting.visibility = View.GONE
                binding.tbCustomMerge.ivClearSearch.visibility = View.VISIBLE
                binding.tbCustomMerge.edtSearch.visibility = View.VISIBLE
                binding.tbCustomMerge.edtSearch.requestFocus()
                binding.tbCustomMerge.edtSearch.isCursorVisible = true
                toggleKeyboard(this, binding.tbCustomMerge.ivSearch)
                binding.tbCustomMerge.tvSave.visibility = View.GONE
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            }

            R.id.ivClearSearch -> {
                // With an empty field this button closes search the same way back does; otherwise
                // it only clears the text, which calls onTextChanged and so resets the filter.
                if (binding.tbCustomMerge.edtSearch.text.toString() == "") {
                    searchMode = false
                    binding.tbCustomMerge.ivSearch.visibility = View.VISIBLE
                    binding.tbCustomMerge.tvToolbarTitle.visibility = View.VISIBLE
                    binding.tbCustomMerge.ivSorting.visibility = View.VISIBLE
                    binding.tbCustomMerge.ivClearSearch.visibility = View.GONE
                    binding.tbCustomMerge.edtSearch.visibility = View.GONE
                    binding.tbCustomMerge.edtSearch.setText("")
                    hideKeyboard(this, binding.tbCustomMerge.edtSearch)
                    if (selectedCount > 0) {
                        if (selectedCount > 1) {
                            binding.tbCustomMerge.tvSave.visibility = View.VISIBLE
                        }
                        binding.tbCustomMerge.ivSorting.visibility = View.GONE
                    }
                } else {
                    binding.tbCustomMerge.edtSearch.setText("")
                }
            }

            R.id.ivSorting -> showSortingPopup()
            // Save starts with the encryption check; the merge itself begins only after a valid
            // name is entered in the rename dialog.
            R.id.tvSave -> checkAnyPdfEncrypted()
        }
    }

    /**
     * Cancelling the scopes before super.onDestroy stops pending loads, merges or checks from
     * touching views after the activity is gone.
     */
    override fun onDestroy() {
        initScope.cancel()
        renameScope.cancel()
        encryptCheckScope.cancel()
        super.onDestroy()
    }
}
