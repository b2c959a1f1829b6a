/*
 * Walks the remove-pages flow from the tools hub. openPicker indexes the given PDFs, clicks the
 * hub's remove-pages tile and builds the list screen; tapFile clicks a row by name; openPages
 * builds RemovePageFromPdfActivity from the list's next intent and waits for its pages.
 * PdfRenderer and its Page are replaced by the two shadows here, which read page sizes with PDFBox
 * so thumbnails lay out without native rendering. The tests cover saving without selected pages,
 * refusing locked, one-page and unreadable files, the prompt on back, and saving after pause and
 * resume.
 */
package com.b01t.pdfeditor

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ads.InterstitialAdActivity
import app.dialogs.AppConstants
import com.b01t.pdfeditor.activities.MyWorkActivity
import com.b01t.pdfeditor.activities.PdfToolsActivity
import com.b01t.pdfeditor.activities.RemovePageFromPdfActivity
import com.b01t.pdfeditor.activities.RemovePagePdfListActivity
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.io.FileInputStream

/** Pick a PDF from the remove-pages list of the PDF tools hub and save it without some pages. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RemovePageFromPdfActivityTest.HostPdfRenderer::class, RemovePageFromPdfActivityTest.HostPdfPage::class])
class RemovePageFromPdfActivityTest {

    /**
     * The device's PdfRenderer, whose pdfium core is native and absent under Robolectric: it
     * reports the document's pages and their sizes, and draws nothing.
     */
    @Implements(PdfRenderer::class)
    class HostPdfRenderer {
        @RealObject
        lateinit var renderer: PdfRenderer
        /**
         * Filled by the constructor; HostPdfPage reads it through Shadow.extract, so a renderer
         * must be constructed before any of its pages opens.
         */
        var pageSizes: List<Pair<Int, Int>> = emptyList()

        @Implementation
        fun __constructor__(input: ParcelFileDescriptor) {
            // Loads the whole descriptor with PDFBox and keeps each page's media box width and
            // height truncated to Int; a file PDFBox cannot load makes this constructor throw.
            pageSizes = PDDocument.load(FileInputStream(input.fileDescriptor)).use { doc ->
                doc.pages.map { it.mediaBox.width.toInt() to it.mediaBox.height.toInt() }
            }
        }

        @Implementation
        fun getPageCount(): Int = pageSizes.size

        /**
         * Calls the real Page constructor by reflection, which Robolectric sends to
         * HostPdfPage.__constructor__ with this renderer and index.
         */
        @Implementation
        fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, renderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index)
        )

        @Implementation
        fun close() {
        }
    }

    @Implements(PdfRenderer.Page::class)
    class HostPdfPage {
        private var size = 0 to 0

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
            // An index at or past the page count throws IndexOutOfBoundsException from the list.
            size = Shadow.extract<HostPdfRenderer>(renderer).pageSizes[index]
        }

        @Implementation
        fun getWidth(): Int = size.first

        @Implementation
        fun getHeight(): Int = size.second

        /**
         * Draws nothing, so the thumbnail bitmaps stay blank; the tests check only counts, labels
         * and selection marks.
         */
        @Implementation
        fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        }

        @Implementation
        fun close() {
        }
    }

    /**
     * The folder that pdf() writes into; setUp clears it so each test lists only its own files.
     */
    private val docs = File(Environment.getExternalStorageDirectory(), "Documents")

    @Before
    fun setUp() {
        TestSupport.startHost()
        File(AppConstants.removePagesDir).deleteRecursively()
        docs.deleteRecursively()
    }

    /** Opens the remove-pages tile of the hub with the files listed. */
    private fun openPicker(vararg files: File): RemovePagePdfListActivity {
        TestSupport.indexPdfs(*files)
        val hub = Robolectric.buildActivity(PdfToolsActivity::class.java).setup().get()
        hub.findViewById<View>(R.id.clRemovePage).performClick()
        val picker = Robolectric.buildActivity(RemovePagePdfListActivity::class.java, TestSupport.nextScreen(hub))
            .setup().get()
        // The list fills asynchronously, so this waits until the adapter holds one row for each
        // indexed file.
        TestSupport.waitUntil { picker.findViewById<RecyclerView>(R.id.pdfRecyclerView).adapter!!.itemCount == files.size }
        return picker
    }

    private fun tapFile(picker: Activity, name: String) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, which is
        // why the list is laid out first; first throws if no row shows the name.
        val list = TestSupport.laidOut(picker.findViewById(R.id.pdfRecyclerView))
        (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.tvFileName).text.toString() == name }.performClick()
        TestSupport.idle()
    }

    /** Picks the file and opens the remove-pages screen on it, its thumbnails loaded. */
    private fun openPages(file: File): ActivityController<RemovePageFromPdfActivity> {
        val picker = openPicker(file)
        tapFile(picker, file.name)
        // Under Robolectric the list screen only records the intent it starts, so the next screen
        // is built by hand from that intent.
        val screen = Robolectric.buildActivity(RemovePageFromPdfActivity::class.java, shadowOf(picker).nextStartedActivity)
            .setup()
        // The visible page container is the screen's sign that its thumbnails have loaded.
        TestSupport.waitUntil { screen.get().findViewById<View>(R.id.pagesContainer).visibility == View.VISIBLE }
        return screen
    }

    private fun page(screen: Activity, position: Int): View =
        TestSupport.laidOut(screen.findViewById(R.id.rvPages)).findViewHolderForAdapterPosition(position)!!.itemView

    private fun tapPage(screen: Activity, number: Int) {
        // Page numbers are 1-based and adapter positions 0-based, so page 2 is at position 1.
        page(screen, number - 1).findViewById<View>(R.id.ivPage).performClick()
        TestSupport.idle()
    }

    private fun pdf(name: String, pages: Int, password: String? = null) =
        TestSupport.makePdf(File(docs, name), pages, password)

    @Test
    fun savingWritesTheFileWithoutTheSelectedPagesAndOpensMyWork() {
        val screen = openPages(pdf("report.pdf", 5)).get()
        val rvPages = screen.findViewById<RecyclerView>(R.id.rvPages)
        assertEquals(5, rvPages.adapter!!.itemCount)
        assertEquals("Total pages: 5", screen.findViewById<TextView>(R.id.tvTotalPages).text.toString())
        assertEquals((1..5).map { "Page $it" },
            (0 until 5).map { page(screen, it).findViewById<TextView>(R.id.tvPageNumber).text.toString() })

        // Taps pages 2, 4 and 5, then 5 again; the second tap clears page 5, leaving pages 2 and
        // 4, which the marks at positions 1 and 4 confirm.
        tapPage(screen, 2)
        tapPage(screen, 4)
        tapPage(screen, 5)
        tapPage(screen, 5)
        assertEquals(View.VISIBLE, page(screen, 1).findViewById<View>(R.id.selectedMark).visibility)
        assertEquals(View.GONE, page(screen, 4).findViewById<View>(R.id.selectedMark).visibility)

        screen.findViewById<View>(R.id.tvSave).performClick()
        TestSupport.idle()
        // enterName returns the view showing the dialog's error; an empty name gives the
        // please-enter-name message.
        assertEquals(screen.getString(R.string.please_enter_name), TestSupport.enterName("").text.toString())
        // A file named taken.pdf in the output folder makes that name clash, which gives the
        // already-exists message.
        TestSupport.makePdf(File(AppConstants.removePagesDir, "taken.pdf"), 1)
        assertEquals(screen.getString(R.string.already_exit), TestSupport.enterName("taken").text.toString())
        TestSupport.enterName("trimmed")

        TestSupport.waitUntil { shadowOf(screen).peekNextStartedActivity() != null }
        // The interstitial is started over My work.
        assertEquals(InterstitialAdActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        // nextStartedActivity hands out intents in start order, so the first read is the
        // interstitial and the second is My work.
        val myWork = shadowOf(screen).nextStartedActivity
        assertEquals(MyWorkActivity::class.java.name, myWork.component?.className)
        assertEquals("removePage", myWork.getStringExtra("selectedPdfType"))
        val texts = PDDocument.load(File(AppConstants.removePagesDir, "trimmed.pdf")).use { doc ->
            (1..doc.numberOfPages).map { n -> PDFTextStripper().apply { startPage = n; endPage = n }.getText(doc).trim() }
        }
        // Removing pages 2 and 4 from five leaves the text of pages 1, 3 and 5, in that order.
        assertEquals(listOf("Page 1", "Page 3", "Page 5"), texts)
    }

    @Test
    fun encryptedOnePageAndUnreadableFilesAreRefused() {
        // Plain text under a .pdf name, so the file is listed but cannot be opened as a PDF.
        val broken = File(docs, "broken.pdf").apply { parentFile!!.mkdirs(); writeText("no pdf") }
        val picker = openPicker(pdf("locked.pdf", 3, password = "secret"), pdf("single.pdf", 1), broken)

        tapFile(picker, "locked.pdf")
        assertEquals(picker.getString(R.string.pass_protected_pdf_cant_open),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMessage).text.toString())
        // Closes the locked-file dialog so that the next tap's dialog is the latest one.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()

        tapFile(picker, "single.pdf")
        assertEquals(picker.getString(R.string.you_cant_remove_single_page),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMessage).text.toString())

        tapFile(picker, "broken.pdf")
        // An unreadable file gets a toast instead of a dialog, and none of the three taps starts
        // the remove-pages screen.
        assertEquals(picker.getString(R.string.pdf_cant_open), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(picker).nextStartedActivity)
    }

    @Test
    fun backWithASelectionAsksToSaveOrDiscard() {
        val screen = openPages(pdf("report.pdf", 3)).get()
        tapPage(screen, 2)

        // The first back press with a page selected asks to save; OK opens the name dialog, and
        // cancelling that keeps the screen open.
        screen.onBackPressed()
        TestSupport.idle()
        var ask: Dialog = ShadowDialog.getLatestDialog()
        assertEquals(screen.getString(R.string.document_has_changes_save_them),
            ask.findViewById<TextView>(R.id.tvMessage).text.toString())
        ask.findViewById<View>(R.id.tvOk).performClick()
        TestSupport.idle()
        val nameDialog = ShadowDialog.getLatestDialog()
        assertTrue(nameDialog.isShowing && nameDialog.findViewById<View>(R.id.etFileName) != null)
        nameDialog.findViewById<View>(R.id.tvCancel).performClick()
        assertFalse(screen.isFinishing)

        screen.onBackPressed()
        TestSupport.idle()
        ask = ShadowDialog.getLatestDialog()
        // On the second back press, cancel discards the changes: the screen finishes and nothing
        // is written to the output folder.
        ask.findViewById<View>(R.id.tvCancel).performClick()
        TestSupport.idle()
        assertTrue(screen.isFinishing)
        assertTrue(File(AppConstants.removePagesDir).list().isNullOrEmpty())
    }

    @Test
    fun saveStillWorksAfterTheScreenWasPausedAndResumed() {
        val controller = openPages(pdf("report.pdf", 2))
        // The pause and resume come before the selection, so saving runs on whatever state the
        // screen holds after resuming.
        controller.pause().resume()
        val screen = controller.get()
        tapPage(screen, 1)

        screen.findViewById<View>(R.id.tvSave).performClick()
        TestSupport.idle()
        TestSupport.enterName("second")
        TestSupport.waitUntil { shadowOf(screen).peekNextStartedActivity() != null }
        // Two pages minus the selected first page leaves one.
        assertEquals(1, PDDocument.load(File(AppConstants.removePagesDir, "second.pdf")).use { it.numberOfPages })
    }
}
