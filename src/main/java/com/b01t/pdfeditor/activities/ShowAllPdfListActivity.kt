/*
 * Lists the device's PDF files and lets the user search, sort, open, rename, share and delete
 * them. init fills pdfList on an IO coroutine behind a loader dialog, sorts it newest first and
 * hands it to ShowAllPdfListAdapter on the main thread. pdfList is the single list that sorting,
 * deleting and renaming change in place, and after each change it is passed to the adapter again
 * through setPdfList. Row menu choices arrive in onOptionSelected, which stores selectedPosition
 * and selectedFilePath for the rename result that comes back later through onRenameEntered.
 * isSearchVisible tells onBackPressed whether Back closes the search or the screen.
 */
package com.b01t.pdfeditor.activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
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
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.adapter.ShowAllPdfListAdapter
import app.adapter.SelectingTextAdapter
import app.dialogs.ActivityUtils
import app.dialogs.DialogHelper
import app.dialogs.DialogHelper.showChooseOptionDialog
import app.dialogs.getUriForFile2
import app.dialogs.hideKeyboard
import app.dialogs.loadPdfFiles
import app.dialogs.setTransparentStatusBar
import app.dialogs.toggleKeyboard
import com.b01t.pdfeditor.R
import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import base.BaseActivity
import databinding.ActivityShowAllPdfBinding
import interfaces.ActivityCallbacks
import interfaces.ChooseOptionListener
import interfaces.CompletionListener2
import interfaces.DialogCancelListener
import interfaces.DiscardFileListener
import interfaces.OpenChooseOptionDialogueInterface
import java.io.File

class ShowAllPdfListActivity : BaseActivity(),
    ActivityCallbacks,
    View.OnClickListener,
    DialogCancelListener,
    OpenChooseOptionDialogueInterface,
    ChooseOptionListener,
    CompletionListener2,
    DiscardFileListener {

    /**
     * Inflated in onCreate before init runs, and every view access goes through it, so no setup
     * step may run earlier.
     */
    private lateinit var binding: ActivityShowAllPdfBinding

    /**
     * Null until setUpRecyclerView creates it, hence the safe calls wherever it is used.
     */
    private var pdfListAdapter: ShowAllPdfListAdapter? = null
    /**
     * True while the search field replaces the title, sort and search icons; onBackPressed and the
     * clear icon reset it.
     */
    private var isSearchVisible = false
    /**
     * Index into pdfList, not into the filtered rows, of the entry chosen in the row menu;
     * indexOfFirst gives -1 when no entry has that path.
     */
    private var selectedPosition = 0
    /**
     * Filled in the background by loadPdfFiles, then changed in place by sorting, deleting and
     * renaming.
     */
    private var pdfList: ArrayList<ShowAllPdfModel> = ArrayList()
    /**
     * Labels whose indexes are the sort numbers read by sortList; initSortOptions adds them in
     * that same order.
     */
    private val sortOptions = ArrayList<String>()
    /**
     * Path of the file being renamed, set only for the rename option and read later by
     * onRenameEntered.
     */
    private var selectedFilePath = ""
    /**
     * Index of the sort option passed to the popup adapter; the load in init sorts with the same
     * newest-first comparison that option 3 uses.
     */
    private var sortType = 3
    /**
     * Runs file loading off the main thread and is cancelled in onDestroy.
     */
    private var coroutineScope = CoroutineScope(Dispatchers.IO)

    override fun getInteractor(): ActivityCallbacks {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShowAllPdfBinding.inflate(layoutInflater)
        setContentView(binding.root)
        init()
    }

    /**
     * The label order matches sortList's cases: 0 and 1 sort by title, 2 and 3 by date, and 4 and
     * 5 by size.
     */
    private fun initSortOptions() {
        sortOptions.add(getString(R.string.a_z))
        sortOptions.add(getString(R.string.z_a))
        sortOptions.add(getString(R.string.asc_date))
        sortOptions.add(getString(R.string.dsc_date))
        sortOptions.add(getString(R.string.asce_size))
        sortOptions.add(getString(R.string.dsc_size))
    }

    /**
     * position must index pdfList itself, which is why onOptionSelected looks the entry up by its
     * path before calling this.
     */
    private fun showDeleteDialog(filePath: String, position: Int) {
        val title = getString(R.string.delete_pdf_file)
        val message = getString(R.string.delete_message)
        val negativeText = getString(R.string.cancel)
        val positiveText = getString(R.string.delete)
        DialogHelper.showDeleteFileDialog(
            this,
            title,
            message,
            negativeText,
            positiveText,
            this
        ) {
            // The entry is removed from the list only when the file still exists and is deleted,
            // so the list is left as it is for a file that has already gone. A failed delete is
            // told to the user and changes nothing.
            val fileToDelete = File(filePath)

            if (fileToDelete.exists()) {
                if (!fileToDelete.delete()) {
                    showMessage(getString(R.string.delete_failed), true)
                    return@showDeleteFileDialog
                }
                pdfList.removeAt(position)
                pdfListAdapter?.notifyItemRemoved(position)
                // Scanning the deleted path asks the media store to update its record of that
                // file.
                MediaScannerConnection.scanFile(this, arrayOf(fileToDelete.toString()), null, null)
            }
            // Hands the list back to the adapter in both cases, including when the file had
            // already gone.
            pdfListAdapter?.setPdfList(pdfList)
        }
    }

    override fun onDestroy() {
        // Cancelling means withContext will not enter the main-thread step that touches the dialog
        // and adapter once the screen is being destroyed.
        coroutineScope.cancel()
        super.onDestroy()
    }


    /**
     * onComplete runs this again.
     */
    private fun setStatusBarColor() {
        ActivityUtils.setupStatusBarView(this, binding.statusBarLayout.statusBarView)
        ActivityUtils.applyWindowSettings(this)
    }

    /**
     * Shows the sort options as a drop-down popup.
     */
    private fun showSortingPopup() {
        // A new popup, list and adapter are built on every tap of the sort icon, and sortType is
        // passed to the adapter each time.
        val popupWindow = PopupWindow(this)
        val sortAdapter = SelectingTextAdapter(this, sortOptions, sortType)
        popupWindow.setBackgroundDrawable(
            ContextCompat.getDrawable(
                this,
                R.drawable.drawable_sorting_drawer_bg
            )
        )
        val listView = ListView(this)
        listView.dividerHeight = 3
        listView.adapter = sortAdapter
        // Picking a row stores its index as sortType, closes the popup, reorders pdfList and
        // passes the new choice to the adapter.
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                sortType = position
                popupWindow.dismiss()
                sortList(position)
                sortAdapter.updateItems(sortOptions,sortType)
            }

        // A focusable popup takes key input, so Back closes the popup before it reaches the
        // activity.
        popupWindow.isFocusable = true
        popupWindow.setOnDismissListener {
        }

        popupWindow.width = binding.anchorView.width
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.contentView = listView
        // The popup is as wide as anchorView and as tall as its rows, and the offsets shift it 25
        // px left and 33 px up from the anchor's lower-left corner.
        popupWindow.showAsDropDown(binding.anchorView, -25, -33)

    }

    private fun setUpToolbar() {
        setTransparentStatusBar(this, binding.tbCustom.tbCustom)
        binding.tbCustom.apply {
            ivSearch.visibility = View.VISIBLE
            ivSorting.visibility = View.VISIBLE
            titleText.visibility = View.VISIBLE
            titleText.text = getString(R.string.pdf_files)
        }
    }

    /* Filters the list while the search text changes
    */
    private fun setUpSearch() {
        // Every text change reruns the adapter's filter with the new text, including the
        // setText("") calls that close or clear the search.
        binding.tbCustom.searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                pdfListAdapter?.filter?.filter(s)
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }


    /**
     * The adapter is created with pdfList while it is still empty, and the loaded entries are
     * passed on later through setPdfList.
     */
    private fun setUpRecyclerView() {
        val emptyView = findViewById<LinearLayout>(R.id.llEmptyViewMain)
        binding.recyclerView.setEmptyView(emptyView)
        binding.recyclerView.setEmptyData(
            getString(R.string.no_pdf_found),
            R.drawable.img_empty_pdf_list,
            false
        )
        binding.recyclerView.setEmptyViewTextColor(R.color.colorPrimary)
        pdfListAdapter = ShowAllPdfListAdapter(this, pdfList, true, this, this)
        binding.recyclerView.adapter = pdfListAdapter
    }

    private fun setUpClickListeners() {
        binding.tbCustom.ivBackArrow.setOnClickListener(this)
        binding.tbCustom.ivSearch.setOnClickListener(this)
        binding.tbCustom.ivClearSearch.setOnClickListener(this)
        binding.tbCustom.ivSorting.setOnClickListener(this)
    }

    /**
     * Views, listeners and the adapter are set up before the load starts, so the main-thread step
     * after the load finds pdfListAdapter already set.
     */
    fun init() {
        setUpToolbar()
        setStatusBarColor()
        setUpClickListeners()
        setUpRecyclerView()

        val message = getString(R.string.please_wait_pdf_loading)
        val dialog = DialogHelper.createLoaderDialog(this, message)
        dialog.show()
        // loadPdfFiles and the sort run on an IO thread; only the dialog dismissal and the adapter
        // update switch to the main thread.
        coroutineScope.launch {
            this@ShowAllPdfListActivity.loadPdfFiles(pdfList)
            pdfList.sortWith(DateModifiedDescComparator()) // latest pdf at list top
            withContext(Dispatchers.Main) {
                dialog.dismiss()
                pdfListAdapter?.setPdfList(pdfList)
            }
        }
        // These run right after launch returns, while the load may still be going; the sort labels
        // only need to exist by the time the sort icon is tapped.
        setUpSearch()
        initSortOptions()
    }

    /**
     * Hands the file's path and name to EditPdfActivity under the keys "path" and "fileName".
     */
    override fun openPdf(showAllPdfModel: ShowAllPdfModel) {
        val intent = Intent(this, EditPdfActivity::class.java)
        intent.putExtra("path", showAllPdfModel.filePath)
        intent.putExtra("fileName", showAllPdfModel.name)
        launchActivity(intent)
    }

    /**
     * With the search open, Back restores the toolbar, empties the field (which refilters through
     * the watcher) and hides the keyboard; the screen closes only when the search is not open.
     */
    override fun onBackPressed() {
        if (isSearchVisible) {
            isSearchVisible = false
            binding.tbCustom.ivSearch.visibility = View.VISIBLE
            binding.tbCustom.titleText.visibility = View.VISIBLE
            binding.tbCustom.ivSorting.visibility = View.VISIBLE
            binding.tbCustom.ivClearSearch.visibility = View.GONE
            binding.tbCustom.searchEditText.visibility = View.GONE
            binding.tbCustom.searchEditText.setText("")
            hideKeyboard(this, binding.tbCustom.searchEditText)
        } else {
            super.onBackPressed()
            ActivityUtils.finishWithAnimation(this)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBackArrow -> onBackPressed()
            // Opening the search hides the title and sort icon, shows the field and clear icon,
            // focuses the field and forces the keyboard up.
            R.id.ivSearch -> {
                isSearchVisible = true
                binding.tbCustom.ivSearch.visibility = View.GONE
                binding.tbCustom.titleText.visibility = View.GONE
                binding.tbCustom.ivSorting.visibility = View.GONE
                binding.tbCustom.ivClearSearch.visibility = View.VISIBLE
                binding.tbCustom.searchEditText.visibility = View.VISIBLE
                binding.tbCustom.searchEditText.requestFocus()
                binding.tbCustom.searchEditText.isCursorVisible = true
                toggleKeyboard(this, binding.tbCustom.ivSearch)
                val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            }

            // With an empty field, the clear icon closes the search as Back does; with text, it
            // only empties the field, which reruns the filter with empty text.
            R.id.ivClearSearch -> {
                if (binding.tbCustom.searchEditText.text.toString() == "") {
                    isSearchVisible = false
                    binding.tbCustom.ivSearch.visibility = View.VISIBLE
                    binding.tbCustom.titleText.visibility = View.VISIBLE
                    binding.tbCustom.ivSorting.visibility = View.VISIBLE
                    binding.tbCustom.ivClearSearch.visibility = View.GONE
                    binding.tbCustom.searchEditText.visibility = View.GONE
                    binding.tbCustom.searchEditText.setText("")
                    hideKeyboard(this, binding.tbCustom.searchEditText)
                } else binding.tbCustom.searchEditText.setText("")
            }

            R.id.ivSorting -> showSortingPopup()
            else -> {}
        }
    }

    override fun onDiscard() {

    }

    override fun onComplete() {
        setStatusBarColor()
    }

    override fun getTitleResId(): Int? = null
    
    /**
     * Registered as a field so that registration happens before the activity starts; when the
     * share chooser returns, setFromBackground(false) is called.
     */
    private val shareLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        setFromBackground(false)
    }

    /**
     * The content URI from getUriForFile2 goes out with a read grant so the receiving app can open
     * the PDF.
     */
    private fun shareFile(filePath: String) {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        val shareFile = File(filePath)

        sharingIntent.type = "application/pdf"
        val shareUri = getUriForFile2(shareFile, this)
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        sharingIntent.putExtra(Intent.EXTRA_STREAM, shareUri)
        shareLauncher.launch(Intent.createChooser(sharingIntent, "Share it"))
    }

    /**
     * A sortTypeNo outside 0 to 5 leaves the order unchanged but still hands the list to the
     * adapter; sortWith is stable, so entries that compare equal keep their relative order.
     */
    private fun sortList(sortTypeNo: Int) {
        when (sortTypeNo) {
            // Titles compare ignoring case, so "apple" sorts ahead of "Banana", and "Banana" ahead
            // of "cherry".
            0 -> {
                pdfList.sortWith(
                    TitleAscComparator(
                        String.CASE_INSENSITIVE_ORDER
                    )
                )
            }

            1 -> {
                pdfList.sortWith(
                    TitleDescComparator(
                        String.CASE_INSENSITIVE_ORDER
                    )
                )
            }

            2 -> {
                pdfList.sortWith(
                    DateModifiedAscComparator()
                )
            }

            3 -> {
                pdfList.sortWith(
                    DateModifiedDescOrderComparator()
                )
            }

            4 -> {
                pdfList.sortWith(
                    SizeAscComparator()
                )
            }

            5 -> {
                pdfList.sortWith(
                    SizeDescComparator()
                )
            }
        }
        pdfListAdapter?.setPdfList(pdfList)
    }

    /**
     * The dialog gets the entry's path and its title for display, and returns the row position to
     * onOptionSelected.
     */
    override fun openChooseOptionDialogue(showAllPdfModel: ShowAllPdfModel, position: Int) {
        showChooseOptionDialog(
            context = this,
            filePath = showAllPdfModel.filePath,
            fileName = showAllPdfModel.title,
            chooseOptionListener = this,
            position = position
        )
    }

    override fun onOptionSelected(
        type: Int,
        filePath: String,
        fileName: String,
        position: Int,
        listType: String
    ) {
        // The position is kept for onRenameEntered, which arrives later from the dialog. Type 0
        // renames, 1 shares and 2 deletes. The row position counts the rows a search leaves on
        // screen, so the entry's place in the full list is found by its path.
        this.selectedPosition = pdfList.indexOfFirst { it.filePath == filePath }
        when (type) {
            0 -> {
                this.selectedFilePath = filePath
                val renameTitle = getString(R.string.rename_pdf)
                val negativeText = getString(R.string.cancel)
                val positiveText = getString(R.string.rename)
                DialogHelper.showRenameDialog(
                    this, renameTitle, fileName, negativeText, positiveText, this
                )
            }

            1 -> {
                shareFile(filePath)
            }

            2 -> showDeleteDialog(filePath, selectedPosition)
        }
    }

    /**
     * Keeps the directory of path and replaces the last segment, so "/docs/a.pdf" with "b.pdf"
     * gives "/docs/b.pdf".
     */
    private fun buildRenamedPath(path: String, newName: String): String {
        return "${File(path).parent}/$newName"
    }

    /**
     * Runs on each confirm in the rename dialog. Errors show in txtView and leave the dialog open,
     * and only a successful rename dismisses it. It relies on selectedFilePath and
     * selectedPosition having been set by onOptionSelected.
     */
    override fun onRenameEntered(
        newFileName: String,
        dialogue: Dialog,
        txtView: AppCompatTextView
    ) {
        // ".pdf" is always appended, so entering "report" while renaming "/docs/a.pdf" targets
        // "/docs/report.pdf".
        val parent = File(selectedFilePath).parent!!
        val renamePath =
            parent + "/" + newFileName + ".pdf"
        val renameFileCheck = File(renamePath)

        // A blank or spaces-only name is refused first; the exists check then refuses any name
        // already taken in that folder, including the file's own current name.
        if (TextUtils.isEmpty(newFileName.trim())) {
            txtView.visibility = View.VISIBLE
            txtView.text = getString(R.string.please_enter_name)
        } else if (renameFileCheck.exists()
        ) {
            txtView.visibility = View.VISIBLE
            txtView.text = getString(R.string.already_exit)
        } else {
            txtView.visibility = View.GONE

            val oldFile = File(selectedFilePath)
            val pdfTitle = newFileName + ".pdf"
            val file = File(
                parent, pdfTitle
            )

            // A failed rename keeps the dialog open with the error, as for the checks above.
            if (!oldFile.renameTo(file)) {
                txtView.visibility = View.VISIBLE
                txtView.text = getString(R.string.rename_failed)
                return
            }

            // The media store is told about the new path before the list entry is updated.
            MediaScannerConnection.scanFile(this, arrayOf(file.toString()), null, null)
            dialogue.dismiss()

            // The entry is updated to match the file on disk: title without the extension, and
            // name and path with it.
            pdfList[selectedPosition].title = newFileName
            pdfList[selectedPosition].name = pdfTitle
            pdfList[selectedPosition].filePath =
                buildRenamedPath(pdfList[selectedPosition].filePath, pdfTitle)
            pdfListAdapter?.setPdfList(pdfList)
            pdfListAdapter?.notifyItemChanged(selectedPosition)
        }
    }
}
