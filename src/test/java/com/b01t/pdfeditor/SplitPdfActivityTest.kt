/*
 * Takes a PDF through the tools hub's split tile, the split list and SplitPdfActivity, then reads
 * the parts written to AppConstants.splitPdfDir. pick indexes one file, opens the hub, taps
 * clSplitPdf, builds the list screen from the intent the hub started (skipping any interstitial),
 * and taps the only row. splitScreen then builds SplitPdfActivity from the intent the list
 * started. split taps Save, waits for MyWorkActivity and extracts the text of each page of each
 * part, in file-name order, to compare with the "Page n" text that makePdf writes. setUp empties
 * the output and source folders before each test.
 */
package com.b01t.pdfeditor

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.AppConstants
import app.dialogs.formatTime
import com.b01t.pdfeditor.activities.MyWorkActivity
import com.b01t.pdfeditor.activities.PdfToolsActivity
import com.b01t.pdfeditor.activities.SplitPdfActivity
import com.b01t.pdfeditor.activities.SplitPdfListActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Locale

/** Pick a PDF from the split list of the PDF tools hub and split it into splitPdf/. */
@RunWith(RobolectricTestRunner::class)
class SplitPdfActivityTest {

    /**
     * Source folder for the PDFs to split; the file-location field is expected to show its
     * absolute path.
     */
    private val docs = File(Environment.getExternalStorageDirectory(), "Documents")
    private val splitDir get() = File(AppConstants.splitPdfDir)

    @Before
    fun setUp() {
        TestSupport.startHost()
        // Removes earlier parts and sources, so listing splitDir shows only the parts this test
        // writes.
        splitDir.deleteRecursively()
        docs.deleteRecursively()
    }

    /** Opens the split tile of the hub with [file] listed, and taps the file. */
    private fun pick(file: File): SplitPdfListActivity {
        TestSupport.indexPdfs(file)
        val hub = Robolectric.buildActivity(PdfToolsActivity::class.java).setup().get()
        hub.findViewById<View>(R.id.clSplitPdf).performClick()
        // nextScreen returns the split list's intent even when an interstitial ad was started over
        // the hub first.
        val picker = Robolectric.buildActivity(SplitPdfListActivity::class.java, TestSupport.nextScreen(hub))
            .setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.rvPdfList)
        // Waits until the picker lists the one indexed file; any other count would time out.
        TestSupport.waitUntil { list.adapter!!.itemCount == 1 }
        TestSupport.laidOut(list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Runs the work the tap posted: the password or one-page dialog, or the start of
        // SplitPdfActivity.
        TestSupport.idle()
        return picker
    }

    private fun splitScreen(picker: Activity): ActivityController<SplitPdfActivity> {
        // nextStartedActivity consumes the intent, so each pick can be passed to splitScreen only
        // once.
        val intent: Intent = shadowOf(picker).nextStartedActivity
        assertEquals(SplitPdfActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(SplitPdfActivity::class.java, intent).setup()
    }

    private fun pdf(name: String, pages: Int, password: String? = null) =
        TestSupport.makePdf(File(docs, name), pages, password)

    /** Taps Split and waits for MyWorkActivity; returns the page texts of each part, by file name. */
    private fun split(screen: SplitPdfActivity): List<List<String>> {
        screen.findViewById<View>(R.id.tvSave).performClick()
        // peek leaves the intent queued, so the next line can still take it. Polling is needed
        // because the split finishes only after the tap.
        TestSupport.waitUntil { shadowOf(screen).peekNextStartedActivity() != null }
        val myWork = shadowOf(screen).nextStartedActivity
        assertEquals(MyWorkActivity::class.java.name, myWork.component?.className)
        assertEquals("split", myWork.getStringExtra("selectedPdfType"))
        // Each part becomes a list of its page texts, read one page at a time by setting startPage
        // and endPage to the same n.
        return splitDir.listFiles()!!.sortedBy { it.name }.map { part ->
            PDDocument.load(part).use { doc ->
                (1..doc.numberOfPages).map { n ->
                    PDFTextStripper().apply { startPage = n; endPage = n }.getText(doc).trim()
                }
            }
        }
    }

    private fun typePages(screen: Activity, text: String): TextView {
        screen.findViewById<TextView>(R.id.etPageNumbers).text = text
        screen.findViewById<View>(R.id.tvSave).performClick()
        TestSupport.idle()
        // Validation errors appear in tvError on the screen, not in a dialog.
        return screen.findViewById(R.id.tvError)
    }

    @Test
    fun singlePagesWritesOneFilePerPageAndOpensMyWork() {
        val file = pdf("report.pdf", 3)
        val screen = splitScreen(pick(file)).get()

        assertEquals("report", screen.findViewById<TextView>(R.id.tvFileName).text.toString())
        assertEquals(docs.absolutePath, screen.findViewById<TextView>(R.id.tvFileLocation).text.toString())
        assertEquals(formatTime(file.lastModified(), "dd/MM/yyyy"), screen.findViewById<TextView>(R.id.tvDate).text.toString())
        // The time is shown in hh:mm a format and uppercased with Locale.ROOT, so "am"/"pm" appear
        // as "AM"/"PM".
        assertEquals(formatTime(file.lastModified(), "hh:mm a").uppercase(Locale.ROOT),
            screen.findViewById<TextView>(R.id.tvTime).text.toString())
        assertEquals("Total pages: 3", screen.findViewById<TextView>(R.id.tvTotalPages).text.toString())

        // Single-pages mode on 3 pages writes 3 one-page parts.
        assertEquals(listOf(listOf("Page 1"), listOf("Page 2"), listOf("Page 3")), split(screen))
        assertEquals(listOf("report_split(1).pdf", "report_split(2).pdf", "report_split(3).pdf"),
            splitDir.list()!!.sorted())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun specificPagesSplitAfterEachTypedPageNumber() {
        val screen = splitScreen(pick(pdf("book.pdf", 5))).get()
        screen.findViewById<View>(R.id.rbSpecificRange).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.etPageNumbers).visibility)
        // The numbers mark the pages each part ends on, whatever order they are typed in: "4,2"
        // gives pages 1–2, 3–4 and 5.
        screen.findViewById<TextView>(R.id.etPageNumbers).text = "4,2"

        assertEquals(listOf(listOf("Page 1", "Page 2"), listOf("Page 3", "Page 4"), listOf("Page 5")), split(screen))
    }

    @Test
    fun emptyMalformedOrTooLargePageNumbersShowTheirErrorAndWriteNothing() {
        val screen = splitScreen(pick(pdf("book.pdf", 5))).get()
        screen.findViewById<View>(R.id.rbSpecificRange).performClick()

        // Empty input shows the please_enter_name string.
        assertEquals(screen.getString(R.string.please_enter_name), typePages(screen, "").text.toString())
        // A doubled comma and a dash range are both refused with the same format message.
        assertEquals(screen.getString(R.string.please_enter_page_num_in_format), typePages(screen, "2,,4").text.toString())
        assertEquals(screen.getString(R.string.please_enter_page_num_in_format), typePages(screen, "2-4").text.toString())
        // 9 is beyond the 5 pages. The message puts the offending number before max_validation.
        val tooLarge = typePages(screen, "2,9")
        assertEquals("9 " + screen.getString(R.string.max_validation), tooLarge.text.toString())
        assertEquals(View.VISIBLE, tooLarge.visibility)

        // None of the refused inputs started MyWork or wrote a part.
        assertNull(shadowOf(screen).nextStartedActivity)
        assertTrue(splitDir.list().isNullOrEmpty())
    }

    @Test
    fun encryptedFileAsksForThePasswordThenSplits() {
        // An encrypted file opens a password dialog on the picker before any split screen starts.
        val picker = pick(pdf("locked.pdf", 2, password = "secret"))
        val dialog = ShadowDialog.getLatestDialog()

        // Empty input and a wrong password each show their own message while the dialog stays
        // open.
        assertEquals(picker.getString(R.string.please_enter_password), TestSupport.enterName("").text.toString())
        assertEquals(picker.getString(R.string.invalid_password), TestSupport.enterName("wrong").text.toString())
        assertTrue(dialog.isShowing)
        // The right password closes the dialog and starts the split screen for the encrypted file.
        TestSupport.enterName("secret")
        assertFalse(dialog.isShowing)

        assertEquals(listOf(listOf("Page 1"), listOf("Page 2")), split(splitScreen(picker).get()))
    }

    @Test
    fun onePageAndUnreadableFilesAreRefused() {
        // A one-page file gets a message dialog instead of the split screen.
        val picker = pick(pdf("single.pdf", 1))

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(picker.getString(R.string.this_pdf_has_only_one_page),
            dialog.findViewById<TextView>(R.id.tvMessage).text.toString())
        assertNull(shadowOf(picker).nextStartedActivity)

        // Empties the index so the second pick lists only broken.pdf, which pick's single-row wait
        // requires.
        TestSupport.MediaIndex.files.clear()
        // Plain text named .pdf cannot be parsed, so a pdf_cant_open toast shows and no screen
        // starts.
        val broken = pick(File(docs, "broken.pdf").apply { parentFile!!.mkdirs(); writeText("no pdf") })
        assertEquals(broken.getString(R.string.pdf_cant_open), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(broken).nextStartedActivity)
    }

    @Test
    fun partsOfAFileWithoutALowercasePdfExtensionGetTheirOwnNames() {
        // The uppercase .PDF extension is still removed from part names, giving SCAN_split(n).pdf.
        val file = pdf("SCAN.PDF", 3)
        assertEquals(3, split(splitScreen(pick(file)).get()).size)
        assertEquals(listOf("SCAN_split(1).pdf", "SCAN_split(2).pdf", "SCAN_split(3).pdf"), splitDir.list()!!.sorted())

        splitDir.deleteRecursively()
        // Resets the output folder and the index, so the same file can be picked again and its new
        // parts counted alone.
        TestSupport.MediaIndex.files.clear()
        val range = splitScreen(pick(file)).get()
        range.findViewById<View>(R.id.rbSpecificRange).performClick()
        // "2" ends the first part at page 2: pages 1–2, then page 3.
        range.findViewById<TextView>(R.id.etPageNumbers).text = "2"
        assertEquals(listOf(listOf("Page 1", "Page 2"), listOf("Page 3")), split(range))
    }

    @Test
    fun splitStillWorksAfterTheScreenWasPausedAndResumed() {
        val controller = splitScreen(pick(pdf("report.pdf", 2)))
        // Pausing and resuming before Save checks that the split still completes and opens MyWork.
        controller.pause().resume()

        assertEquals(listOf(listOf("Page 1"), listOf("Page 2")), split(controller.get()))
    }
}
