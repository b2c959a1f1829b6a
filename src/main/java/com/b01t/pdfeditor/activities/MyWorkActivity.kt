/*
 * Lists the PDFs saved in five output folders, each with its own tab, plus an all-files tab, and
 * lets the user search, sort, open, rename, share or delete them. getAllPdfFile reads the folders
 * on a background coroutine into per-type lists and into allFiles, which hold the same model
 * objects. It then switches to the main thread to sort and show a tab. currentTab picks, through
 * currentList, the list that sorting, renaming and deleting change, while visibleFiles holds that
 * tab's entries as the scope for search. A rename needs onOptionSelected to run first, because it
 * stores the path and row that onRenameEntered later uses.
 */
package com.b01t.pdfeditor.activities

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.adapter.SavedFilesAdapter
import app.adapter.SelectingTextAdapter
import base.BaseActivity
import com.b01t.pdfeditor.R
import com.b01t.pdfeditor.datalayers.model.SavedAllFilesModel
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import databinding.MyWorkBinding
import interfaces.ActivityCallbacks
import interfaces.ChooseOptionListener
import interfaces.DiscardFileListener
import interfaces.FileActionListener
import interfaces.OpenChooseOptionForMyPdfsInterface
import interfaces.CompletionListener2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.dialogs.ActivityUtils
import app.dialogs.AppConstants
import app.dialogs.DialogHelper
import app.dialogs.DialogHelper.showChooseOptionDialog
import app.dialogs.getUriForFile2
import app.dialogs.hideKeyboard
import app.dialogs.setTransparentStatusBar
import app.dialogs.toggleKeyboard
import java.io.File
import java.util.Locale

/**
 * Screen for the user's saved PDFs; it acts as its own click, search, option-dialog, rename and
 * delete callback, so the dialogs and the adapter call back into this instance.
 */
class MyWorkActivity : BaseActivity(), ActivityCallbacks, View.OnClickListener, OpenChooseOptionForMyPdfsInterface,
    ChooseOptionListener, CompletionListener2, DiscardFileListener, FileActionListener {

    private lateinit var binding: MyWorkBinding

    /**
     * True while the search field replaces the title, search and sort icons in the toolbar; back
     * and clear-search use it to decide whether to leave search first.
     */
    private var isSearchMode = false
    /**
     * Built once in setupFileList, then given whichever list the current tab, sort or search
     * produces.
     */
    private var fileAdapter: SavedFilesAdapter? = null
    /**
     * Index into tabTitles and into the cases of currentList: 0 is all files, 1 to 5 the edit,
     * merge, split, remove-pages and create lists.
     */
    private var currentTab = 0
    /**
     * Read from the launching intent; back then either pops this screen or restarts MainActivity
     * as a fresh task.
     */
    private var cameFromMain = false
    /**
     * Index in the current tab's list of the entry a rename or delete acts on, set in
     * onOptionSelected.
     */
    private var selectedPosition = 0

    /**
     * Entries from every folder; adding the type lists with addAll copies their references, so a
     * model changed through one list is changed in the other too.
     */
    private val allFiles = ArrayList<SavedAllFilesModel>()
    private val editFiles = ArrayList<SavedAllFilesModel>()
    private val mergeFiles = ArrayList<SavedAllFilesModel>()
    private val splitFiles = ArrayList<SavedAllFilesModel>()
    private val removeFiles = ArrayList<SavedAllFilesModel>()
    private val createFiles = ArrayList<SavedAllFilesModel>()

    /**
     * Labels for the tab popup, in the same order as currentTab's values.
     */
    private val tabTitles = ArrayList<String>()
    private val sortTitles = ArrayList<String>()
    /**
     * Index into sortTitles and the cases of sortVisibleFiles; 3 means newest first, the order the
     * lists get while loading.
     */
    private var sortIndex = 3
    private var pendingRenamePath = ""
    /**
     * Background scope for the folder scan, cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * The list that filterFiles searches; showTab refills it with the selected tab's entries, and
     * delete removes from it.
     */
    private val visibleFiles = ArrayList<SavedAllFilesModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MyWorkBinding.inflate(layoutInflater)
        setContentView(binding.root)
        init()
    }

    private fun init() {
        // The adapter needs to exist before the folder scan, because the scan's main-thread step
        // hands its results to it.
        cameFromMain = intent.getBooleanExtra("isComeFromMainActivity", false)
        // Prepares the PdfBox Android port's resources with the application context.
        PDFBoxResourceLoader.init(applicationContext)
        setupStatusBar()
        setupClickListeners()
        setUpToolbar()
        setupFileList()
        setupSearchListener()
        getAllPdfFile()
        populateTabTitles()
        populateSortTitles()
    }

    private fun setupStatusBar() {
        ActivityUtils.setupStatusBarView(this, binding.statusBar.statusBarView)
        ActivityUtils.applyWindowSettings(this)
    }

    private fun setUpToolbar() {
        val toolbar = binding.tbCustom.tbCustom
        setTransparentStatusBar(this, toolbar)
        binding.tbCustom.ivSearch.visibility = View.VISIBLE
        binding.tbCustom.ivSorting.visibility = View.VISIBLE
        binding.tbCustom.tvGetFilesTitle.visibility = View.VISIBLE
        binding.tbCustom.tvGetFilesTitle.text = getString(R.string.all_pdf)
    }

    private fun setupFileList() {
        // Sets the view and message shown when the adapter has no rows.
        binding.rvFiles.setEmptyView(findViewById<LinearLayout>(R.id.llEmptyViewMain))
        binding.rvFiles.setEmptyData(getString(R.string.no_pdf_found), R.drawable.img_empty_pdf_list, false)
        binding.rvFiles.setEmptyViewTextColor(R.color.colorPrimary)
        // The adapter starts on allFiles by reference, so entries added to that list during
        // loading belong to the list it was given.
        fileAdapter = SavedFilesAdapter(this, allFiles, this, this)
        binding.rvFiles.adapter = fileAdapter
    }

    private fun setupSearchListener() {
        binding.tbCustom.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every keystroke, so the list narrows as the user types.
                filterFiles(text.toString())
            }
            override fun afterTextChanged(editable: Editable?) {}
        })
    }

    private fun setupClickListeners() {
        binding.tbCustom.ivBackArrow.setOnClickListener(this)
        binding.tbCustom.ivSearch.setOnClickListener(this)
        binding.tbCustom.ivClearSearch.setOnClickListener(this)
        binding.tbCustom.ivSorting.setOnClickListener(this)
        binding.tbCustom.tvGetFilesTitle.setOnClickListener(this)
    }

    private fun populateTabTitles() {
        // Added in currentTab order, which the tab popup relies on to turn a row position into a
        // tab.
        tabTitles.add(getString(R.string.all_pdf))
        tabTitles.add(getString(R.string.edited_pdf))
        tabTitles.add(getString(R.string.merged_pdf))
        tabTitles.add(getString(R.string.splited_pdf))
        tabTitles.add(getString(R.string.removed_pages_pdf))
        tabTitles.add(getString(R.string.created_pdf))
    }

    private fun populateSortTitles() {
        // Added in the order of the sortVisibleFiles cases: name A to Z, Z to A, oldest, newest,
        // smallest, largest.
        sortTitles.add(getString(R.string.a_z))
        sortTitles.add(getString(R.string.z_a))
        sortTitles.add(getString(R.string.asc_date))
        sortTitles.add(getString(R.string.dsc_date))
        sortTitles.add(getString(R.string.asce_size))
        sortTitles.add(getString(R.string.dsc_size))
    }

    /**
     * Shows a loader, scans all five folders off the main thread, then dismisses the loader and
     * shows the tab for the intent's file type.
     */
    private fun getAllPdfFile() {
        val message = getString(R.string.please_wait_pdf_merging)

        val dialog = DialogHelper.createLoaderDialog(this, message)
        dialog.show()
        // Files are read in the background; the dialog and list are updated on the main thread
        scope.launch {
            loadFilesFromDirectory(AppConstants.editPdfDir, this@MyWorkActivity.editFiles, getString(R.string.edit_list_type))
            loadFilesFromDirectory(AppConstants.mergePdfDir, this@MyWorkActivity.mergeFiles, getString(R.string.merge_list_type))
            loadFilesFromDirectory(AppConstants.splitPdfDir, this@MyWorkActivity.splitFiles, getString(R.string.split_list_type))
            loadFilesFromDirectory(AppConstants.removePagesDir, this@MyWorkActivity.removeFiles, getString(R.string.remove_list_type))
            loadFilesFromDirectory(AppConstants.textToPdfDir, this@MyWorkActivity.createFiles, getString(R.string.create_list_type))
            // Each folder's entries were sorted on their own, so the combined list is sorted
            // again, newest first by modification time.
            this@MyWorkActivity.allFiles.sortWith(Comparator { file1, file2 -> compareValues(file2.date, file1.date) })
            withContext(Dispatchers.Main) {
                dialog.dismiss()
                // With currentTab still 0 and sortIndex 3, this sorts allFiles newest first before
                // the tab is chosen.
                sortVisibleFiles(sortIndex)
                // Opens on the kind of file the previous screen has just saved, or on all files.
                showTab(arrayOf("edit", "merge", "split", "removePage", "create").indexOf(intent.getStringExtra("selectedPdfType")) + 1)
            }
        }
    }

    /**
     * Clears targetList, then adds one model per entry in the folder, takes its name, extension,
     * modification time, size and the given type, and sorts the result newest first; a missing
     * folder leaves targetList empty.
     */
    private fun loadFilesFromDirectory(
        directoryPath: String,
        targetList: ArrayList<SavedAllFilesModel>,
        listType: String
    ) {
        targetList.clear()
        val directory = File(directoryPath)
        if (!directory.exists()) {
            return
        }
        // Every entry in the folder is listed, whatever its extension.
        for (file in directory.listFiles()!!) {
            val pdfFile = SavedAllFilesModel()
            pdfFile.filePath = file.absolutePath
            pdfFile.fileName = file.name
            pdfFile.fileType = file.extension
            pdfFile.date = file.lastModified()
            // In bytes, so the size orders compare files of any size alike.
            pdfFile.size = file.length().toString()
            pdfFile.listType = listType
            targetList.add(pdfFile)
        }
        targetList.sortWith(Comparator { file1, file2 -> compareValues(file2.date, file1.date) })
        // Appends to the combined list and the search scope without clearing them, so they collect
        // the entries of all five calls.
        allFiles.addAll(targetList)
        visibleFiles.addAll(targetList)
    }

    /**
     * Keeps the search-scope entries whose name contains the query, ignoring case under the
     * default locale; "inv" matches "Invoice.pdf", and an empty query keeps all of them. Only the
     * adapter gets the result, so currentList keeps the whole tab.
     */
    private fun filterFiles(query: String) {
        val searchResult = ArrayList<SavedAllFilesModel>()
        for (item in visibleFiles) {
            if (item.fileName.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))) {
                searchResult.add(item)
            }
        }
        // The empty view is set again so that a search with no match shows the no-PDF message.
        binding.rvFiles.setEmptyView(findViewById<LinearLayout>(R.id.llEmptyViewMain))
        binding.rvFiles.setEmptyData(getString(R.string.no_pdf_found), R.drawable.img_empty_pdf_list, false)
        binding.rvFiles.setEmptyViewTextColor(R.color.colorPrimary)
        fileAdapter?.setFileList(searchResult)

    }

    override fun openChooseOptionDialogue(savedAllFilesModel: SavedAllFilesModel, position: Int) {
        // Drops the last four characters, the length of ".pdf", so "report.pdf" is offered as
        // "report".
        val rawName = savedAllFilesModel.fileName.substring(0, savedAllFilesModel.fileName.length - 4)
        showChooseOptionDialog(
            this,
            savedAllFilesModel.filePath,
            rawName,
            this,
            position,
            savedAllFilesModel.listType
        )
    }

    /**
     * Opens the file in EditPdfActivity, passing its path and name and a flag saying it came from
     * this screen.
     */
    override fun openPdf(savedAllFilesModel: SavedAllFilesModel) {
        val intent = Intent(this, EditPdfActivity::class.java)
        intent.putExtra("isComeFromMyWorkActivity", true)
        intent.putExtra("path", savedAllFilesModel.filePath)
        intent.putExtra("fileName", savedAllFilesModel.fileName)
        launchActivity(intent)
    }

    /**
     * Action 0 renames, 1 shares and 2 deletes. The position is kept because the rename result
     * comes back through onRenameEntered, which does not carry it. The row position counts the
     * rows a search leaves on screen, so the entry's place in the tab's list is found by its path.
     */
    override fun onOptionSelected(action: Int, filePath: String, fileName: String, position: Int, listType: String) {
        // If no entry in the tab's list has this path, indexOfFirst gives -1.
        selectedPosition = currentList.indexOfFirst { it.filePath == filePath }
        when (action) {
            0 -> {
                // onRenameEntered gets only the new name, so the file path is kept here until
                // then.
                pendingRenamePath = filePath
                DialogHelper.showRenameDialog(
                    this,
                    getString(R.string.rename_pdf),
                    fileName,
                    getString(R.string.cancel),
                    getString(R.string.rename),
                    this
                )
            }
            // Shares by URI rather than by raw path, with the chooser titled "Share it".
            1 -> shareFile(filePath)
            // Passes the index found above, which is the entry's place in the tab's list, not the
            // row position on screen.
            2 -> confirmDelete(filePath, selectedPosition, listType)
        }
    }

    /**
     * Sends the file to another app through the system share chooser, under the PDF MIME type.
     */
    private fun shareFile(path: String) {
        val file = File(path)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "application/pdf"
        val uri = getUriForFile2(file, this)
        // Lets the receiving app read the content URI without holding storage permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(Intent.createChooser(intent, "Share it"))
    }

    /**
     * Asks for confirmation. The callback deletes the file on disk, then removes its entry from
     * the search scope, from allFiles and from its per-type list, and updates the adapter.
     */
    private fun confirmDelete(filePath: String, position: Int, listType: String) {
        val message = getString(R.string.delete_message)

        DialogHelper.showDeleteFileDialog(
            this@MyWorkActivity,
            getString(R.string.delete_pdf_file),
            message,
            getString(R.string.cancel),
            getString(R.string.delete),
            this,
        ) { _ ->
            val file = File(filePath)
            // Taken when the user confirms, so it is the list of whichever tab is showing at that
            // moment.
            val list = this@MyWorkActivity.currentList
            // If the file is already gone from disk, the lists are left as they are.
            if (file.exists()) {
                // A failed delete is told to the user and leaves every list as it is.
                if (!file.delete()) {
                    showMessage(getString(R.string.delete_failed), true)
                    return@showDeleteFileDialog
                }
                // The search scope drops the file too, or a later search would list it again.
                visibleFiles.removeAll { it.filePath == filePath }
                // On the all tab, position indexes allFiles, so the per-type list is found through
                // the entry's listType and the path.
                if (list === this@MyWorkActivity.allFiles) {
                    list.removeAt(position)
                    removeFileFromList(filePath, listType)
                    fileAdapter?.setFileList(list)
                    fileAdapter?.notifyItemRemoved(position)
                } else {
                    // On a type tab, position indexes that tab's list, so allFiles is searched by
                    // path instead.
                    indexOfFile(filePath, allFiles).let { allFiles.removeAt(it) }
                    list.removeAt(position)
                    fileAdapter?.setFileList(list)
                    fileAdapter?.notifyItemRemoved(position)
                }
            }
        }
    }

    /**
     * Scans the whole list and returns the index of the last entry whose path equals the given
     * one.
     */
    private fun indexOfFile(path: String, list: ArrayList<SavedAllFilesModel>): Int {
        var index = 0
        for ((i, model) in list.withIndex()) {
            if (model.filePath == path) {
                index = i
            }
        }
        return index
    }

    /**
     * Maps currentTab to its backing list. A value outside 0 to 5 gives a new empty list, stored
     * nowhere, so changes to it are lost.
     */
    private val currentList: ArrayList<SavedAllFilesModel>
        get() = when (currentTab) {
            0 -> allFiles
            1 -> editFiles
            2 -> mergeFiles
            3 -> splitFiles
            4 -> removeFiles
            5 -> createFiles
            else -> ArrayList()
        }

    /**
     * Called by the rename dialog. It shows an error in txtView for a blank name, a name already
     * taken or a failed rename. Otherwise it renames the file and updates its model, and then
     * closes the dialog.
     */
    override fun onRenameEntered(newFileName: String, dialogue: Dialog, txtView: AppCompatTextView) {
        val oldPath = pendingRenamePath
        val directory = File(oldPath).parent!!
        // The extension is added here, so "notes" in folder "/x" becomes "/x/notes.pdf".
        val newPath = "$directory/$newFileName.pdf"
        val newFile = File(newPath)

        // Only the blank check trims; the untrimmed name is what forms the path, so surrounding
        // spaces stay in the file name.
        if (TextUtils.isEmpty(newFileName.trim())) {
            txtView.visibility = View.VISIBLE
            txtView.text = getString(R.string.please_enter_name)
        } else if (newFile.exists()) {
            txtView.visibility = View.VISIBLE
            txtView.text = getString(R.string.already_exit)
        } else {
            txtView.visibility = View.GONE
            // The dialog stays open with an error if the file system refuses the rename.
            if (!File(oldPath).renameTo(File(directory, "$newFileName.pdf"))) {
                txtView.visibility = View.VISIBLE
                txtView.text = getString(R.string.rename_failed)
                return
            }
            val list = this.currentList
            val globalIndex = indexOfFile(oldPath, allFiles)
            // allFiles is found by the old path, while the tab list uses the position saved in
            // onOptionSelected.
            allFiles[globalIndex].fileName = "$newFileName.pdf"
            // On the all tab, list is allFiles and both indexes reach the same object; on a type
            // tab they are separate references to the same model, so both writes set the same
            // values.
            list[selectedPosition].fileName = "$newFileName.pdf"
            allFiles[globalIndex].filePath = buildRenamedPath(allFiles[globalIndex].filePath, "$newFileName.pdf")
            // Reads the path already rewritten on the line above; the parent folder does not
            // change, so the result is the same path.
            list[selectedPosition].filePath = buildRenamedPath(allFiles[globalIndex].filePath, "$newFileName.pdf")
            fileAdapter?.setFileList(list)
            fileAdapter?.notifyItemChanged(selectedPosition)
            dialogue.dismiss()
        }
    }

    /**
     * Keeps the parent folder and swaps the last path segment: "/a/b/old.pdf" with "new.pdf" gives
     * "/a/b/new.pdf".
     */
    private fun buildRenamedPath(oldPath: String, newFileName: String): String {
        val parent = File(oldPath).parent
        return "$parent/$newFileName"
    }

    /**
     * In search mode, back only closes the search and restores the toolbar. Otherwise it either
     * returns to the screen that opened this one or starts MainActivity.
     */
    override fun onBackPressed() {
        if (isSearchMode) {
            isSearchMode = false
            binding.tbCustom.ivSearch.visibility = View.VISIBLE
            binding.tbCustom.tvGetFilesTitle.visibility = View.VISIBLE
            binding.tbCustom.ivSorting.visibility = View.VISIBLE
            binding.tbCustom.ivClearSearch.visibility = View.GONE
            binding.tbCustom.etSearch.visibility = View.GONE
            // Clearing the text fires the watcher with an empty query, which brings back every
            // entry of the tab.
            binding.tbCustom.etSearch.setText("")
            hideKeyboard(this, binding.tbCustom.etSearch)
        } else if (cameFromMain) {
            super.onBackPressed()
            ActivityUtils.finishWithAnimation(this)
        } else {
            // These flags clear the task and start MainActivity as its new root, so back from
            // there does not return here.
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            launchActivity(intent)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBackArrow -> onBackPressed()
            // Swaps the title, search and sort icons for the search field and the clear icon, and
            // focuses the field with the keyboard shown.
            R.id.ivSearch -> {
                isSearchMode = true
                binding.tbCustom.ivSearch.visibility = View.GONE
                binding.tbCustom.tvGetFilesTitle.visibility = View.GONE
                binding.tbCustom.ivSorting.visibility = View.GONE
                binding.tbCustom.ivClearSearch.visibility = View.VISIBLE
                binding.tbCustom.etSearch.visibility = View.VISIBLE
                binding.tbCustom.etSearch.requestFocus()
                binding.tbCustom.etSearch.isCursorVisible = true
                toggleKeyboard(this, binding.tbCustom.ivSearch)
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            }
            // A first tap on the clear icon empties a non-empty field; a tap with the field
            // already empty leaves search mode as back does.
            R.id.ivClearSearch -> if (binding.tbCustom.etSearch.text.toString() == "") {
                isSearchMode = false
                binding.tbCustom.ivSearch.visibility = View.VISIBLE
                binding.tbCustom.tvGetFilesTitle.visibility = View.VISIBLE
                binding.tbCustom.ivSorting.visibility = View.VISIBLE
                binding.tbCustom.ivClearSearch.visibility = View.GONE
                binding.tbCustom.etSearch.visibility = View.GONE
                binding.tbCustom.etSearch.setText("")
                hideKeyboard(this, binding.tbCustom.etSearch)
            } else {
                binding.tbCustom.etSearch.setText("")
            }

            R.id.ivSorting -> showSortPopup()
            R.id.tvGetFilesTitle -> showTabFilterPopup()
        }
    }

    /**
     * Shows the tab titles as a drop-down under tabAnchor, with the current tab marked; picking a
     * row switches to that tab.
     */
    private fun showTabFilterPopup() {
        val popUpWindow = PopupWindow(this)
        val adapter = SelectingTextAdapter(this, tabTitles, currentTab)
        popUpWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_sorting_drawer_bg))
        val listView = ListView(this)
        listView.dividerHeight = 3
        listView.adapter = adapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            currentTab = position
            popUpWindow.dismiss()
            showTab(position)
            adapter.updateItems(tabTitles, currentTab)
        }
        // Focusable so the popup takes touch and key input while shown.
        popUpWindow.setFocusable(true)
        popUpWindow.setOnDismissListener { }
        // As wide as the anchor, offset 25 pixels right and 33 up from it.
        popUpWindow.setWidth(binding.tabAnchor.getWidth())
        popUpWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        popUpWindow.setContentView(listView)
        popUpWindow.showAsDropDown(binding.tabAnchor, 25, -33)
    }

    /**
     * Sets the title, adapter list and currentTab for tabs 0 to 5, and refills the search scope
     * with that tab's entries. Any other value leaves the search scope empty and the tab
     * unchanged.
     */
    private fun showTab(tab: Int) {
        visibleFiles.clear()
        when (tab) {
            0 -> {
                binding.tbCustom.tvGetFilesTitle.text = getString(R.string.all_pdf)
                // The tab's list is shown in its stored order; switching tabs does not sort it
                // again.
                fileAdapter?.setFileList(allFiles)
                currentTab = 0
                visibleFiles.addAll(allFiles)
            }
            1 -> {
                binding.tbCustom.tvGetFilesTitle.text = getString(R.string.edited_pdf)
                fileAdapter?.setFileList(editFiles)
                currentTab = 1
                visibleFiles.addAll(editFiles)
            }
            2 -> {
                binding.tbCustom.tvGetFilesTitle.text = getString(R.string.merged_pdf)
                fileAdapter?.setFileList(mergeFiles)
                currentTab = 2
                visibleFiles.addAll(mergeFiles)
            }
            3 -> {
                binding.tbCustom.tvGetFilesTitle.text = getString(R.string.splited_pdf)
                fileAdapter?.setFileList(splitFiles)
                currentTab = 3
                visibleFiles.addAll(splitFiles)
            }
            4 -> {
                binding.tbCustom.tvGetFilesTitle.text = getString(R.string.removed_pages_pdf)
                fileAdapter?.setFileList(removeFiles)
                currentTab = 4
                visibleFiles.addAll(removeFiles)
            }
            5 -> {
                binding.tbCustom.tvGetFilesTitle.text = getString(R.string.created_pdf)
                fileAdapter?.setFileList(createFiles)
                currentTab = 5
                visibleFiles.addAll(createFiles)
            }
        }
    }

    /**
     * Shows the sort options as a drop-down under sortAnchor with the chosen one marked. Picking
     * one sorts the current tab at once and keeps the choice for later calls.
     */
    private fun showSortPopup() {
        val popUpWindow = PopupWindow(this)
        val adapter = SelectingTextAdapter(this, sortTitles, sortIndex)
        popUpWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_sorting_drawer_bg))
        val listView = ListView(this)
        listView.dividerHeight = 3
        listView.adapter = adapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            sortIndex = position
            sortVisibleFiles(sortIndex)
            adapter.updateItems(sortTitles, sortIndex)
            popUpWindow.dismiss()
        }
        popUpWindow.isFocusable = true
        popUpWindow.setOnDismissListener { }
        popUpWindow.width = binding.sortAnchor.width
        popUpWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popUpWindow.contentView = listView
        // Offset 25 pixels left and 33 up from the anchor.
        popUpWindow.showAsDropDown(binding.sortAnchor, -25, -33)
    }

    /**
     * Sorts the current tab's list in place by the given index, then gives it to the adapter; the
     * other tabs' lists keep their own order.
     */
    private fun sortVisibleFiles(sortIndex: Int) {
        val files = currentList
        when (sortIndex) {
            0 -> {
                // Case-insensitive, so "apple.pdf" sorts before "Banana.pdf".
                val stringComparator = String.CASE_INSENSITIVE_ORDER
                files.sortWith(Comparator { file1, file2 ->
                    stringComparator.compare(file1.fileName, file2.fileName)
                })
            }
            1 -> {
                val stringComparator = String.CASE_INSENSITIVE_ORDER
                files.sortWith(Comparator { file1, file2 ->
                    stringComparator.compare(file2.fileName, file1.fileName)
                })
            }
            // Dates are modification times in milliseconds, so smaller values are older files.
            2 -> files.sortWith(Comparator { file1, file2 ->
                compareValues(file1.date, file2.date)
            })

            3 -> files.sortWith(Comparator { file1, file2 ->
                compareValues(file2.date, file1.date)
            })

            // Sizes are byte counts kept as text and compared as numbers: "900" comes before
            // "12000", while a text comparison would put "12000" first.
            4 -> files.sortWith(Comparator { file1, file2 ->
                compareValues(file1.size.toDouble(), file2.size.toDouble())
            })

            5 -> files.sortWith(Comparator { file1, file2 ->
                compareValues(file2.size.toDouble(), file1.size.toDouble())
            })
        }
        fileAdapter?.setFileList(files)
    }

    /**
     * Finds the per-type list by comparing listType with the same string resources that
     * getAllPdfFile gave each entry, then removes the entry by path; an unknown type changes
     * nothing.
     */
    private fun removeFileFromList(path: String, listType: String) {
        if (listType == getString(R.string.edit_list_type)) {
            indexOfFile(path, editFiles).let { editFiles.removeAt(it) }
        } else if (listType == getString(R.string.merge_list_type)) {
            indexOfFile(path, mergeFiles).let { mergeFiles.removeAt(it) }
        } else if (listType == getString(R.string.split_list_type)) {
            indexOfFile(path, splitFiles).let { splitFiles.removeAt(it) }
        } else if (listType == getString(R.string.remove_list_type)) {
            indexOfFile(path, removeFiles).let { removeFiles.removeAt(it) }
        } else if (listType == getString(R.string.create_list_type)) {
            indexOfFile(path, createFiles).let { createFiles.removeAt(it) }
        }
    }

    /**
     * No action is needed here when the completion callback fires.
     */
    override fun onComplete() {}

    /**
     * No title resource is supplied to the base activity.
     */
    override fun getTitleResId(): Int? = null

    /**
     * Returns this activity as its own ActivityCallbacks.
     */
    override fun getInteractor(): ActivityCallbacks {
        return this
    }

    override fun onDestroy() {
        // Cancels the folder-scan coroutine together with the activity.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * No action is needed here when the discard callback fires.
     */
    override fun onDiscard() {}
}
