/*
 * Lists the device's PDF files so the user can pick one to remove pages from. onCreate inflates
 * the binding and calls init, which wires the toolbar, banner and list. init then loads the files
 * on an IO coroutine, sorts them newest first and hands them to the adapter on the main thread.
 * The shared pdfList is reordered in place by the sort popup and filtered through the adapter by
 * the search box. openPdf rejects unreadable, encrypted or single-page files and otherwise starts
 * RemovePageFromPdfActivity with the file's details and page count.
 */
package com.b01t.pdfeditor.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import androidx.core.content.ContextCompat
import app.adapter.ShowAllPdfListAdapter
import app.adapter.SelectingTextAdapter
import app.dialogs.ActivityUtils
import app.dialogs.DialogHelper
import app.dialogs.formatTime
import app.dialogs.hideKeyboard
import app.dialogs.loadPdfFiles
import app.dialogs.setTransparentStatusBar
import app.dialogs.toggleKeyboard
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
import base.BaseActivity
import databinding.ActivityRemovePagePdfListBinding
import interfaces.ActivityCallbacks
import interfaces.DialogCancelListener
import interfaces.OpenChooseOptionDialogueInterface
import java.io.File
import java.io.IOException
import java.util.Locale

class RemovePagePdfListActivity : BaseActivity(), ActivityCallbacks, View.OnClickListener, DialogCancelListener,
    OpenChooseOptionDialogueInterface {

    private lateinit var binding: ActivityRemovePagePdfListBinding
    /**
     * Only openPdf uses this, and it reassigns and closes it on each call, so no document stays
     * open between taps.
     */
    private lateinit var pdDocument: PDDocument

    /**
     * This scope is not tied to the activity lifecycle, which is why onDestroy cancels it by hand.
     */
    private val loadScope = CoroutineScope(Dispatchers.IO)
    private val pdfList: ArrayList<ShowAllPdfModel> = ArrayList()
    private val sortOptions: ArrayList<String> = ArrayList()
    private var isSearchVisible: Boolean = false
    private var adapter: ShowAllPdfListAdapter? = null
    /**
     * Index into sortOptions. The default 3 matches the newest-first order that init applies after
     * loading, so the popup highlights the order the list is actually in.
     */
    private var selectedSort: Int = 3

    /**
     * Entries are appended, so this must run only once, and their order must match the case
     * indices in sortPdfs (0 is A to Z, 5 is size descending).
     */
    private fun initSortOptions() {
        sortOptions.add(getString(R.string.a_z))
        sortOptions.add(getString(R.string.z_a))
        sortOptions.add(getString(R.string.asc_date))
        sortOptions.add(getString(R.string.dsc_date))
        sortOptions.add(getString(R.string.asce_size))
        sortOptions.add(getString(R.string.dsc_size))
    }

    private fun init() {
        // PDFBox needs its resources initialised before any PDDocument.load call in openPdf.
        PDFBoxResourceLoader.init(applicationContext)

        setUpClickListeners()
        setUpBanner()
        setUpToolbar()
        // The adapter is created here, before the coroutine starts, so the adapter?.setPdfList
        // call after loading finds it non-null.
        setUpRecyclerView()

        val loaderDialog = DialogHelper.createLoaderDialog(this, getString(R.string.please_wait_pdf_loading))
        loaderDialog.show()

        loadScope.launch {
            this@RemovePagePdfListActivity.loadPdfFiles(pdfList)
            // Newest first, the same order sortPdfs(3) gives, which keeps the list consistent with
            // selectedSort's default.
            pdfList.sortWith { o1: ShowAllPdfModel, o2: ShowAllPdfModel ->
                compareValues(
                    o2.dateModified, o1.dateModified
                )
            }
            // The dialog and adapter are touched only on the main thread.
            withContext(Dispatchers.Main) {
                loaderDialog.dismiss()
                adapter?.setPdfList(pdfList)
            }
        }

        setUpSearch()
        // The sort labels can be filled after the launch because they are read only when the popup
        // opens.
        initSortOptions()
    }

    // A file that cannot be opened without a password counts as encrypted
    private fun isPdfEncrypted(file: File): Boolean {
        return try {
            // use closes the document after the flag is read. IOExceptions other than the password
            // one propagate to openPdf, which reports them.
            PDDocument.load(file).use { it.isEncrypted }
        } catch (e: InvalidPasswordException) {
            true
        }
    }

    private fun setUpBanner() {
        ActivityUtils.loadBanner(this, binding.adBanner.adContainer)
    }

    private fun showSortPopup() {
        val popUpWindow = PopupWindow(this)
        // This local shadows the adapter field, so inside the click lambda adapter means this
        // popup adapter, while sortPdfs updates the file list adapter.
        val adapter: SelectingTextAdapter = SelectingTextAdapter(this, sortOptions, selectedSort)

        popUpWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_sorting_drawer_bg))

        val listView = ListView(this)
        listView.setDividerHeight(3)

        listView.adapter = adapter
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
                selectedSort = position
                popUpWindow.dismiss()
                sortPdfs(position)
                // The popup adapter is updated with the new index so the highlighted row follows
                // the choice.
                adapter.updateItems(sortOptions, selectedSort)
            }

        popUpWindow.setFocusable(true)
        popUpWindow.setOnDismissListener { }
        // The popup is as wide as sortAnchor. The offsets of -25 and -33 px move it left and up
        // from the anchor's lower edge.
        popUpWindow.setWidth(binding.sortAnchor.width)
        popUpWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        popUpWindow.contentView = listView

        popUpWindow.showAsDropDown(binding.sortAnchor, -25, -33)
    }

    private fun setUpSearch() {
        binding.tbCustom.searchEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filtering runs on every keystroke. Clearing the field passes empty text, which
                // goes through the same filter.
                adapter?.filter?.filter(s)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun setUpRecyclerView() {
        val llEmptyViewMain = findViewById<LinearLayout>(R.id.llEmptyViewMain)
        binding.pdfRecyclerView.setEmptyView(llEmptyViewMain)
        binding.pdfRecyclerView.setEmptyData(
            getString(R.string.no_pdf_found),
            R.drawable.img_empty_pdf_list, false
        )
        binding.pdfRecyclerView.setEmptyViewTextColor(R.color.colorPrimary)


        // The activity itself is passed as the callback arguments; openPdf and
        // openChooseOptionDialogue are the overrides it supplies.
        adapter = ShowAllPdfListAdapter(this, pdfList, false, this, this)
        binding.pdfRecyclerView.adapter = adapter
    }

    private fun setUpClickListeners() {
        binding.tbCustom.ivBackArrow.setOnClickListener(this)
        binding.tbCustom.ivSearch.setOnClickListener(this)
        binding.tbCustom.ivClearSearch.setOnClickListener(this)
        binding.tbCustom.ivSorting.setOnClickListener(this)
    }

    private fun sortPdfs(position: Int) {
        // Title sorts ignore case, so "report" and "Annual" sort A to Z as Annual, report. Any
        // position outside 0 to 5 leaves the order unchanged, but the list is still pushed below.
        when (position) {
            0 -> pdfList.sortWith(
                compareBy(String.CASE_INSENSITIVE_ORDER) { pdf: ShowAllPdfModel -> pdf.title })

            1 -> pdfList.sortWith(
                compareByDescending(String.CASE_INSENSITIVE_ORDER) { pdf: ShowAllPdfModel -> pdf.title })

            2 -> pdfList.sortWith(
                compareBy { pdf: ShowAllPdfModel -> pdf.dateModified })

            3 -> pdfList.sortWith(
                compareByDescending { pdf: ShowAllPdfModel -> pdf.dateModified })

            4 -> pdfList.sortWith(
                compareBy { pdf: ShowAllPdfModel -> pdf.size.toDouble() })

            5 -> pdfList.sortWith(
                compareByDescending { pdf: ShowAllPdfModel -> pdf.size.toDouble() })
        }
        // The sort happens in place, so the list is handed to the adapter again to refresh what is
        // shown.
        adapter?.setPdfList(pdfList)
    }

    private fun setUpToolbar() {
        val tbCustom = binding.tbCustom.tbCustom
        setTransparentStatusBar(this, tbCustom)

        binding.tbCustom.ivSearch.visibility = View.VISIBLE
        binding.tbCustom.ivSorting.visibility = View.VISIBLE
        binding.tbCustom.tvTitle.visibility = View.VISIBLE
        binding.tbCustom.tvTitle.text = getString(R.string.pdf_files)
    }

    override fun openPdf(showAllPdfModel: ShowAllPdfModel) {
        // The check runs first and returns early, so a password-protected file never reaches the
        // load below.
        // A file that cannot be read at all is reported instead of opened.
        val isPdfEncrypted = try {
            isPdfEncrypted(File(showAllPdfModel.filePath))
        } catch (e: IOException) {
            showMessage(getString(R.string.pdf_cant_open), true)
            return
        }
        if (isPdfEncrypted) {
            DialogHelper.showSinglePageValidationDialog(
                this,
                getString(R.string.pass_protected_pdf_cant_open),
                true
            )
            return
        }

        // The file is loaded a second time here only to count its pages. It is closed at once, and
        // only the count is kept.
        pdDocument = PDDocument.load(File(showAllPdfModel.filePath))
        val numberOfPages = pdDocument.numberOfPages
        pdDocument.close()
        // A file with zero or one page gets the validation dialog with the false flag, and no
        // screen is opened.
        if (numberOfPages <= 1)
            DialogHelper.showSinglePageValidationDialog(
                this,
                getString(R.string.you_cant_remove_single_page),
                false
            )
        else {
            val intent = Intent(this, RemovePageFromPdfActivity::class.java)
            intent.putExtra("pdfFileName", showAllPdfModel.title)
            intent.putExtra("pdfFilePath", showAllPdfModel.filePath)
            intent.putExtra("pdfFileLocation", File(showAllPdfModel.filePath).parent)
            // "hh:mm a" gives 12-hour time with a day-half marker. Uppercasing with Locale.ROOT
            // turns "am" into "AM" whatever the device locale.
            intent.putExtra("date", formatTime(showAllPdfModel.dateModified, "dd/MM/yyyy"))
            intent.putExtra(
                "time", formatTime(showAllPdfModel.dateModified, "hh:mm a").uppercase(Locale.ROOT)
            )
            // The page count read above goes with the intent, so the next screen gets it without
            // opening the file again.
            intent.putExtra("pageNumber", numberOfPages)
            launchActivity(intent)
        }
    }

    override fun onBackPressed() {
        // Back closes an open search before it leaves the screen. setText("") fires the
        // TextWatcher, so the filter is reset to the full list.
        if (isSearchVisible) {
            isSearchVisible = false
            binding.tbCustom.ivSearch.visibility = View.VISIBLE
            binding.tbCustom.tvTitle.visibility = View.VISIBLE
            binding.tbCustom.ivSorting.visibility = View.VISIBLE
            binding.tbCustom.ivClearSearch.visibility = View.GONE
            binding.tbCustom.searchEditText.visibility = View.GONE
            binding.tbCustom.searchEditText.setText("")
            hideKeyboard(this, binding.tbCustom.searchEditText)
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBackArrow -> {
                onBackPressed()
            }

            R.id.ivSearch -> {
                isSearchVisible = true
                binding.tbCustom.ivSearch.visibility = View.GONE
                binding.tbCustom.tvTitle.visibility = View.GONE
                binding.tbCustom.ivSorting.visibility = View.GONE
                binding.tbCustom.ivClearSearch.visibility = View.VISIBLE
                binding.tbCustom.searchEditText.visibility = View.VISIBLE

                // Focus and a visible cursor are set before the keyboard calls, so typed input
                // goes to the search field.
                binding.tbCustom.searchEditText.requestFocus()
                binding.tbCustom.searchEditText.isCursorVisible = true

                toggleKeyboard(this, binding.tbCustom.ivSearch)
                val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            }

            R.id.ivClearSearch -> {
                // The first tap with text only clears it and keeps search open. A tap on an empty
                // field closes search the same way back does.
                if (binding.tbCustom.searchEditText.text.toString() == "") {
                    isSearchVisible = false
                    binding.tbCustom.ivSearch.visibility = View.VISIBLE
                    binding.tbCustom.tvTitle.visibility = View.VISIBLE
                    binding.tbCustom.ivSorting.visibility = View.VISIBLE
                    binding.tbCustom.ivClearSearch.visibility = View.GONE
                    binding.tbCustom.searchEditText.visibility = View.GONE
                    binding.tbCustom.searchEditText.setText("")
                    hideKeyboard(this, binding.tbCustom.searchEditText)
                } else {
                    binding.tbCustom.searchEditText.setText("")
                }
            }

            R.id.ivSorting -> {
                showSortPopup()
            }
        }
    }

    override fun onComplete() {
        // The banner is loaded again when this callback fires.
        setUpBanner()
    }

    override fun getTitleResId(): Int? {
        // No title resource is given here; setUpToolbar sets the title text directly.
        return null
    }

    override fun getInteractor(): ActivityCallbacks {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRemovePagePdfListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        init()
    }

    /**
     * Nothing happens for this callback on this screen.
     */
    override fun openChooseOptionDialogue(showAllPdfModel: ShowAllPdfModel, position: Int) {}
    override fun onDestroy() {
        // Cancelling before super runs means a load still running never reaches its withContext
        // block, so the dialog and adapter are not touched after destruction.
        loadScope.cancel()
        super.onDestroy()
    }
}
