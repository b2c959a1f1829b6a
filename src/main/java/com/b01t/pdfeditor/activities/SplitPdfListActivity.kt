/*
 * Shows the device's PDF files in a searchable, sortable list and, when one is chosen, checks
 * whether it is encrypted and how many pages it has before starting SplitPdfActivity. onCreate
 * inflates the binding and calls init, which builds the adapter first and then fills pdfList on an
 * IO coroutine, sorts it newest first and hands it to the adapter on the main thread. openPdf
 * handles a chosen file directly or opens a password dialog, whose onPasswordEntered callback
 * works from the filePath, fileTitle and selectedDate that openPdf stored. onClick and
 * onBackPressed share isSearchVisible to switch the toolbar between its title and the search
 * field.
 */
package com.b01t.pdfeditor.activities

import app.adapter.ShowAllPdfListAdapter
import app.adapter.SelectingTextAdapter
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
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import base.BaseActivity
import com.b01t.pdfeditor.R
import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import databinding.ActivitySplitPdfListBinding
import interfaces.ActivityCallbacks
import interfaces.CancelPasswordDialogueListener
import interfaces.CompletionListener
import interfaces.DialogCancelListener
import interfaces.OpenChooseOptionDialogueInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.dialogs.ActivityUtils
import app.dialogs.DialogHelper
import app.dialogs.formatTime
import app.dialogs.hideKeyboard
import app.dialogs.loadPdfFiles
import app.dialogs.setTransparentStatusBar
import app.dialogs.toggleKeyboard
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Comparator

class SplitPdfListActivity : BaseActivity(), ActivityCallbacks, View.OnClickListener,
    DialogCancelListener, OpenChooseOptionDialogueInterface, CompletionListener,
    CancelPasswordDialogueListener {

    /**
     * Set only by the load in openPdf or by loadPdfWithPassword, and closed on each of those paths
     * right after its page count is read; reading it before either has run throws.
     */
    private lateinit var pdDocument: PDDocument
    private var adapter: ShowAllPdfListAdapter? = null
    /**
     * The same list instance is given to the adapter in setupList, filled on the IO thread, sorted
     * in place by sortPdfList and then handed to the adapter again.
     */
    private val pdfList = ArrayList<ShowAllPdfModel>()
    private lateinit var binding: ActivitySplitPdfListBinding
    /**
     * The entries are added in the order of the indices that sortPdfList handles, so a tapped
     * row's position can be passed straight to it.
     */
    private val sortOptions = ArrayList<String>()

    // Index into sortOptions; 3 is newest first.
    private var sortOption = 3

    /**
     * True while the search field replaces the title; onBackPressed reads it to close the search
     * instead of leaving the screen.
     */
    private var isSearchVisible = false
    /**
     * Runs on the IO dispatcher and is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private var filePath = ""
    private var fileTitle = ""
    private var selectedDate: Long = 0

    /**
     * Appends to the list, so it must run only once; init is its one caller, and a second call
     * would duplicate every option in the popup.
     */
    private fun loadSortOptions() {
        sortOptions.add(getString(R.string.a_z))
        sortOptions.add(getString(R.string.z_a))
        sortOptions.add(getString(R.string.asc_date))
        sortOptions.add(getString(R.string.dsc_date))
        sortOptions.add(getString(R.string.asce_size))
        sortOptions.add(getString(R.string.dsc_size))

    }

    private fun init() {
        // Runs before any PDDocument.load in this activity.
        PDFBoxResourceLoader.init(applicationContext)
        setupClickListeners()
        applyStatusBarPadding()
        setUpToolbar()
        // The adapter has to exist before the coroutine below reaches adapter?.setPdfList, or the
        // loaded list would never be shown.
        setupList()
        val message: String = getString(R.string.please_wait_pdf_loading)
        val dialogue: Dialog = DialogHelper.createLoaderDialog(this, message)
        dialogue.show()
        scope.launch {
            this@SplitPdfListActivity.loadPdfFiles(pdfList)
            // Newest first, the same order as the default sortOption 3, so the first list shown
            // matches the option marked in the popup.
            pdfList.sortWith(compareByDescending { it.dateModified })
            // The dialog and adapter are views, so they are touched only after switching to the
            // main thread.
            withContext(Dispatchers.Main) {
                dialogue.dismiss()
                adapter?.setPdfList(pdfList)
            }
        }
        setupSearchListener()
        loadSortOptions()
    }

    // A password-protected file fails to open without a password.
    private fun isPdfEncrypted(file: File): Boolean {
        return try {
            // use closes the document after the flag is read; any IOException other than a wrong
            // password passes up to openPdf, which reports it.
            PDDocument.load(file).use { it.isEncrypted }
        } catch (e: InvalidPasswordException) {
            true
        }
    }

    /**
     * Returns true when loading fails, the reverse of the usual sense. On success the open
     * document is left in pdDocument, and the caller must close it; I/O errors other than a wrong
     * password are not caught here.
     */
    private fun loadPdfWithPassword(file: File, password: String): Boolean {
        return try {
            pdDocument = PDDocument.load(file, password)
            false
        } catch (e: InvalidPasswordException) {
            true
        }
    }


    private fun applyStatusBarPadding() {
        ActivityUtils.setupStatusBarView(this, binding.statusBarLayout.statusBarView)
    }

    private fun showSortPopup() {
        val popup = PopupWindow(this)
        val sortAdapter = SelectingTextAdapter(this, sortOptions, sortOption)
        popup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_sorting_drawer_bg))
        val listView = ListView(this)
        listView.dividerHeight = 3
        listView.adapter = sortAdapter
        // The tapped position becomes the new sortOption; the list is re-sorted and the popup
        // adapter is updated so the choice is marked the next time it opens.
        listView.setOnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
            sortOption = position
            popup.dismiss()
            sortPdfList(sortOption)
            sortAdapter.updateItems(sortOptions, sortOption)
        }
        // A focusable popup takes touches and the back key, so tapping outside it or pressing back
        // dismisses it.
        popup.isFocusable = true
        popup.setOnDismissListener { onSortPopupDismissed() }
        popup.width = binding.popupAnchor.width
        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.contentView = listView
        popup.showAsDropDown(binding.popupAnchor, -25, -33)
    }

    private fun onSortPopupDismissed() {
    }

    private fun setupSearchListener() {
        binding.tbCustom.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs the adapter's filter on every change; setText("") in the clear and close
                // paths also lands here, so clearing the field brings back the full list.
                adapter?.filter?.filter(s)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }


    private fun setupList() {
        val emptyView = findViewById<LinearLayout>(R.id.llEmptyViewMain)
        binding.rvPdfList.setEmptyView(emptyView)
        binding.rvPdfList.setEmptyData(getString(R.string.no_pdf_found), R.drawable.img_empty_pdf_list, false)
        binding.rvPdfList.setEmptyViewTextColor(R.color.colorPrimary)
        // The adapter gets the same pdfList instance that the loader fills later.
        adapter = ShowAllPdfListAdapter(this, pdfList,false,this,this)
        binding.rvPdfList.setAdapter(adapter)
    }

    private fun setupClickListeners() {
        binding.tbCustom.ivBackArrow.setOnClickListener(this)
        binding.tbCustom.ivSearch.setOnClickListener(this)
        binding.tbCustom.ivClearSearch.setOnClickListener(this)
        binding.tbCustom.ivSorting.setOnClickListener(this)

    }

    /**
     * Sorts pdfList in place by index. 0 and 1 compare titles ignoring case, with the arguments
     * swapped for descending, so "b" and "A" become A, b under 0 and b, A under 1; 2 and 3 compare
     * dateModified; 4 and 5 compare size as a Double. Any other index keeps the order but still
     * refreshes the adapter.
     */
    private fun sortPdfList(sortOption: Int) {
        when (sortOption) {
            0 -> {
                val titleComparator = String.CASE_INSENSITIVE_ORDER
                pdfList.sortWith(Comparator { item1, item2 ->
                    titleComparator.compare(item1.title, item2.title)
                })
            }
            1 -> {
                val titleComparator = String.CASE_INSENSITIVE_ORDER
                pdfList.sortWith(Comparator { item1, item2 ->
                    titleComparator.compare(item2.title, item1.title)
                })
            }
            2 -> pdfList.sortWith { item1, item2 -> compareValues(item1.dateModified, item2.dateModified) }
            3 -> pdfList.sortWith { item1, item2 -> compareValues(item2.dateModified, item1.dateModified) }

            4 -> pdfList.sortWith { item1, item2 -> compareValues(item1.size.toDouble(), item2.size.toDouble())}
            5 -> pdfList.sortWith { item1, item2 -> compareValues(item2.size.toDouble(), item1.size.toDouble())}
        }
        adapter?.setPdfList(pdfList)
    }


    private fun setUpToolbar() {
        val toolbar: Toolbar = binding.tbCustom.tbCustom
        setTransparentStatusBar(this,toolbar)
        binding.tbCustom.ivSearch.visibility = View.VISIBLE
        binding.tbCustom.ivSorting.visibility = View.VISIBLE
        binding.tbCustom.tvTitle.visibility = View.VISIBLE
        binding.tbCustom.tvTitle.text = getString(R.string.pdf_files)
    }

    /**
     * These are kept for onPasswordEntered, because the dialog callback only passes the password
     * back.
     */
    override fun openPdf(pdfModel: ShowAllPdfModel) {
        filePath = pdfModel.filePath
        fileTitle = pdfModel.title
        selectedDate = pdfModel.dateModified
        // A file that cannot be read at all is reported instead of opened.
        val isPdfEncrypted: Boolean = try {
            isPdfEncrypted(File(pdfModel.filePath))
        } catch (e: IOException) {
            showMessage(getString(R.string.pdf_cant_open), true)
            return
        }
        // Encrypted files wait for the password dialog, which calls back onPasswordEntered (OK) or
        // onCancel.
        if (isPdfEncrypted)
        {
            val message: String = getString(R.string.password)
            val canceledString: String = getString(R.string.cancel)
            val okString: String = getString(R.string.ok)
            DialogHelper.showPasswordDialog(this, message, canceledString, okString, this,this)
        }
        else
        {
            pdDocument=PDDocument.load(File(pdfModel.filePath))
            val numberOfPages = pdDocument.numberOfPages
            pdDocument.close()
            // A split needs at least two pages, so files with 0 or 1 page get a validation dialog;
            // for example, a 1-page file stops here and a 2-page file goes on.
            if(numberOfPages<=1){
                val messageString: String = getString(R.string.this_pdf_has_only_one_page)
                DialogHelper.showSinglePageValidationDialog(this,messageString,false)
            }else{
                // Passes the name, path, parent folder, date as dd/MM/yyyy, time as hh:mm a and
                // page count; uppercase(Locale.ROOT) turns a lowercase "pm" into "PM" whatever the
                // device locale.
                val mIntent = Intent(this, SplitPdfActivity::class.java)
                mIntent.putExtra("pdfFileName", pdfModel.title)
                mIntent.putExtra("pdfFilePath",pdfModel.filePath)
                val fileFolderPath=File(pdfModel.filePath).parent
                mIntent.putExtra("pdfFileLocation", fileFolderPath)
                mIntent.putExtra("date", formatTime(pdfModel.dateModified,"dd/MM/yyyy"))
                val time=formatTime(pdfModel.dateModified,"hh:mm a").uppercase(Locale.ROOT)
                mIntent.putExtra("time",time)
                mIntent.putExtra("pageNumber",numberOfPages)
                launchActivity(mIntent)
            }
        }
    }



    override fun onBackPressed() {
        // Back first closes an open search, bringing the title and icons back, emptying the field
        // (which resets the filter) and hiding the keyboard; only when no search is open does it
        // leave the screen.
        if (isSearchVisible) {
            isSearchVisible = false
            binding.tbCustom.ivSearch.visibility = View.VISIBLE
            binding.tbCustom.tvTitle.visibility = View.VISIBLE
            binding.tbCustom.ivSorting.visibility = View.VISIBLE
            binding.tbCustom.ivClearSearch.visibility = View.GONE
            binding.tbCustom.etSearch.visibility = View.GONE
            binding.tbCustom.etSearch.setText("")
            hideKeyboard(this,binding.tbCustom.etSearch)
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
                // Swaps the title and icons for the search field, focuses it and forces the soft
                // keyboard up.
                isSearchVisible = true
                binding.tbCustom.ivSearch.visibility = View.GONE
                binding.tbCustom.tvTitle.visibility = View.GONE
                binding.tbCustom.ivSorting.visibility = View.GONE
                binding.tbCustom.ivClearSearch.visibility = View.VISIBLE
                binding.tbCustom.etSearch.visibility = View.VISIBLE
                binding.tbCustom.etSearch.requestFocus()
                binding.tbCustom.etSearch.setCursorVisible(true)
                toggleKeyboard(this,binding.tbCustom.ivSearch)
                val imm: InputMethodManager =this.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            }
            R.id.ivClearSearch -> {
                // An empty field closes the search just as back does; a field with text is only
                // cleared and stays open.
                if (binding.tbCustom.etSearch.text.toString() == "") {
                    isSearchVisible = false
                    binding.tbCustom.ivSearch.visibility = View.VISIBLE
                    binding.tbCustom.tvTitle.visibility = View.VISIBLE
                    binding.tbCustom.ivSorting.visibility = View.VISIBLE
                    binding.tbCustom.ivClearSearch.visibility = View.GONE
                    binding.tbCustom.etSearch.visibility = View.GONE
                    binding.tbCustom.etSearch.setText("")
                    hideKeyboard(this,binding.tbCustom.etSearch)
                } else binding.tbCustom.etSearch.setText("")
            }
            R.id.ivSorting -> {
                showSortPopup()
            }
        }
    }

    /**
     * Returns null; the visible title text is set in setUpToolbar.
     */
    override fun getTitleResId(): Int? {
        return null
    }

    override fun onDestroy() {
        // Cancelling the scope means an unfinished load does not run its main-thread step against
        // this finished activity.
        scope.cancel()
        super.onDestroy()
    }
    override fun getInteractor(): ActivityCallbacks = this

    /**
     * Runs the same status bar setup as init once more.
     */
    override fun onComplete() {
        applyStatusBarPadding()
    }

    override fun openChooseOptionDialogue(model: ShowAllPdfModel, position: Int) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // binding must be assigned before init, since every setup step reads it.
        binding = ActivitySplitPdfListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        init()
    }

    override fun onPasswordEntered(
        password: String,
        dialogue: Dialog,
        txtView: AppCompatTextView
    ) {
        // A blank or whitespace-only password shows an error and leaves the dialog open.
        if(TextUtils.isEmpty(password.trim())){
            txtView.visibility = View.VISIBLE
            txtView.text = getString(R.string.please_enter_password)
        }else{
            txtView.visibility = View.GONE
            val file = File(filePath)
            // A true result means the password was wrong.
            val isLoadFailed = loadPdfWithPassword(file,password)
            if (isLoadFailed) {
                txtView.visibility = View.VISIBLE
                txtView.text = getString(R.string.invalid_password)
            } else {
                // loadPdfWithPassword has already opened the document into pdDocument.
                val numberOfPages = pdDocument.numberOfPages
                pdDocument.close()
                if (numberOfPages <= 1) {
                    val messageString: String = getString(R.string.this_pdf_has_only_one_page)
                    DialogHelper.showSinglePageValidationDialog(this, messageString, false)
                } else {
                    val mIntent = Intent(this, SplitPdfActivity::class.java)
                    mIntent.putExtra("pdfFileName", fileTitle)
                    mIntent.putExtra("pdfFilePath", filePath)
                    val fileFolderPath = File(filePath).parent
                    mIntent.putExtra("pdfFileLocation", fileFolderPath)
                    mIntent.putExtra("date", formatTime(selectedDate, "dd/MM/yyyy"))
                    val time =
                        formatTime(selectedDate, "hh:mm a").uppercase(Locale.ROOT)
                    mIntent.putExtra("time", time)
                    mIntent.putExtra("pageNumber", numberOfPages)
                    // Only this path sends a password; the unencrypted path in openPdf sends
                    // none.
                    mIntent.putExtra("password", password)
                    launchActivity(mIntent)
                }
                // Reached only after a successful load, whether the file was rejected as
                // single-page or sent on to be split; a wrong password keeps the dialog open for
                // another try.
                dialogue.dismiss()
            }
        }
    }

    override fun onCancel(dialogue: Dialog) {
        // Only closes the dialog; filePath, fileTitle and selectedDate keep their values until the
        // next openPdf.
        dialogue.cancel()
    }

}
