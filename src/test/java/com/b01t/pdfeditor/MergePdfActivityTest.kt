/*
 * Robolectric tests for the merge screen, reached the way a user reaches it. PDFs are written into
 * the device's Documents folder with set ages and indexed, then the merge tile on the tools hub is
 * clicked to get the intent that builds MergePdfActivity. Rows are read and tapped through
 * laid-out view holders, so tap order, list order and whether Save is visible can be checked. A
 * successful merge is verified by reading the output file page by page with PDFBox. Refusals are
 * verified through toasts, the latest dialog and an empty output folder.
 */
package com.b01t.pdfeditor

import android.app.Activity
import android.app.Dialog
import android.os.Environment
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.AppConstants
import com.b01t.pdfeditor.activities.MergePdfActivity
import com.b01t.pdfeditor.activities.MyWorkActivity
import com.b01t.pdfeditor.activities.PdfToolsActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Merge the selected PDFs into mergePdf/NAME.pdf, opened from the PDF tools hub. */
@RunWith(RobolectricTestRunner::class)
class MergePdfActivityTest {

    /**
     * Source folder for every test PDF. It is cleared in setUp together with the merge output.
     */
    private val docs = File(Environment.getExternalStorageDirectory(), "Documents")

    @Before
    fun setUp() {
        TestSupport.startHost()
        // Deleting both folders before each test keeps one test's files out of another's list and
        // stops them from making a name count as taken.
        File(AppConstants.mergePdfDir).deleteRecursively()
        docs.deleteRecursively()
    }

    /** A PDF in the device's Documents folder, modified [age] seconds ago. */
    private fun pdf(name: String, pages: Int, age: Long, password: String? = null): File =
        TestSupport.makePdf(File(docs, name), pages, password).apply {
            // Age in seconds sets the list order: a smaller age is newer and, as the first test
            // shows, lists higher by default.
            setLastModified(System.currentTimeMillis() - age * 1000)
        }

    /** Indexes the files, opens the merge tile of the hub and waits for the list. */
    private fun openMerge(vararg files: File): MergePdfActivity {
        TestSupport.indexPdfs(*files)
        val hub = Robolectric.buildActivity(PdfToolsActivity::class.java).setup().get()
        hub.findViewById<View>(R.id.clMergePdf).performClick()
        // The intent comes from the hub's click, so any extras the hub adds reach the merge
        // screen.
        val merge = Robolectric.buildActivity(MergePdfActivity::class.java, TestSupport.nextScreen(hub))
            .setup().get()
        // Waits until every indexed file is listed; adapter!! fails fast if the list has no
        // adapter yet.
        TestSupport.waitUntil { list(merge).adapter!!.itemCount == files.size }
        return merge
    }

    private fun list(activity: Activity): RecyclerView = activity.findViewById(R.id.pdfListView)

    private fun rowNames(activity: Activity): List<String> {
        // findViewHolderForAdapterPosition returns only rows that are laid out, so the !! fails if
        // a row was not bound.
        val list = TestSupport.laidOut(list(activity))
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvFileName).text.toString()
        }
    }

    private fun tap(activity: Activity, name: String) {
        // A name that is not in the list gives −1, for which no holder exists, so the !! fails
        // instead of tapping a wrong row.
        val position = rowNames(activity).indexOf(name)
        list(activity).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        TestSupport.idle()
    }

    private fun saveVisible(activity: Activity) = activity.findViewById<View>(R.id.tvSave).visibility == View.VISIBLE

    /**
     * The latest dialog may not be the name dialog; the tests tell them apart by whether
     * etFileName is found.
     */
    private fun nameDialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun pageTexts(file: File): List<String> = PDDocument.load(file).use { doc ->
        (1..doc.numberOfPages).map { n ->
            PDFTextStripper().apply { startPage = n; endPage = n }.getText(doc).trim()
        }
    }

    @Test
    fun mergeWritesAllPagesOfTheSelectedFilesInListOrderAndOpensMyWork() {
        // Default order is newest first: first (10 s), second (20 s), other (30 s).
        val merge = openMerge(pdf("first.pdf", 2, age = 10), pdf("second.pdf", 3, age = 20), pdf("other.pdf", 1, age = 30))
        assertEquals(listOf("first.pdf", "second.pdf", "other.pdf"), rowNames(merge))

        // The files are tapped in reverse, yet the output follows list order: first's 2 pages,
        // then second's 3.
        tap(merge, "second.pdf")
        tap(merge, "first.pdf")
        merge.findViewById<View>(R.id.tvSave).performClick()
        TestSupport.waitUntil { nameDialog().findViewById<View>(R.id.etFileName) != null }

        // Spaces alone are rejected like an empty name. Each enterName call yields the text shown
        // for that input.
        assertEquals(merge.getString(R.string.please_enter_name), TestSupport.enterName("  ").text)
        // A file that already has this name in the output folder makes the name taken.
        TestSupport.makePdf(File(AppConstants.mergePdfDir, "taken.pdf"), 1)
        assertEquals(merge.getString(R.string.already_exit), TestSupport.enterName("taken").text)
        val dialog = nameDialog()
        TestSupport.enterName("both")
        // A valid name closes the dialog; the merge then runs and MyWork opens on the merge kind.
        assertFalse(dialog.isShowing)

        TestSupport.waitUntil { shadowOf(merge).peekNextStartedActivity() != null }
        val myWork = shadowOf(merge).nextStartedActivity
        assertEquals(MyWorkActivity::class.java.name, myWork.component?.className)
        assertEquals("merge", myWork.getStringExtra("selectedPdfType"))
        assertTrue(merge.isFinishing)
        // Five page texts in list order show that no page was dropped or reordered.
        assertEquals(listOf("Page 1", "Page 2", "Page 1", "Page 2", "Page 3"),
            pageTexts(File(AppConstants.mergePdfDir, "both.pdf")))
    }

    @Test
    fun saveShowsOnlyWithTwoSelectedAndNotWhileSearching() {
        val merge = openMerge(pdf("alpha.pdf", 1, age = 10), pdf("beta.pdf", 1, age = 20))

        tap(merge, "alpha.pdf")
        // One selection is not enough to show Save; the second selection shows it.
        assertFalse(saveVisible(merge))
        tap(merge, "beta.pdf")
        assertTrue(saveVisible(merge))

        merge.findViewById<View>(R.id.ivSearch).performClick()
        // Opening search hides Save even with two files selected. Filtering by "bet" then leaves
        // one row.
        assertFalse(saveVisible(merge))
        merge.findViewById<TextView>(R.id.edtSearch).text = "bet"
        TestSupport.waitUntil { list(merge).adapter!!.itemCount == 1 }
        assertEquals(listOf("beta.pdf"), rowNames(merge))

        // Leaving search brings back the whole list and the Save button.
        merge.onBackPressed()
        TestSupport.waitUntil { list(merge).adapter!!.itemCount == 2 }
        assertTrue(saveVisible(merge))
        // Deselecting down to one hides it again.
        tap(merge, "alpha.pdf")
        assertFalse(saveVisible(merge))
    }

    @Test
    fun sortPopupOrdersTheList() {
        // Ages and page counts differ so that each sort gives its own order: by name a, b, c; by
        // age b newest and c oldest; by pages b 1, c 2, a 3.
        val merge = openMerge(pdf("b.pdf", 1, age = 10), pdf("a.pdf", 3, age = 20), pdf("c.pdf", 2, age = 30))
        val orders = listOf(
            listOf("a.pdf", "b.pdf", "c.pdf"), listOf("c.pdf", "b.pdf", "a.pdf"),
            listOf("c.pdf", "a.pdf", "b.pdf"), listOf("b.pdf", "a.pdf", "c.pdf"),
            listOf("b.pdf", "c.pdf", "a.pdf"), listOf("a.pdf", "c.pdf", "b.pdf")
        )
        // The popup row index is the sort option: 0 A–Z, 1 Z–A, 2 oldest first, 3 newest first,
        // while 4 and 5 follow page count up and then down.
        for ((option, expected) in orders.withIndex()) {
            merge.findViewById<View>(R.id.ivSorting).performClick()
            val popup = shadowOf(merge.application).latestPopupWindow
            (popup.contentView as ListView).performItemClick(null, option, option.toLong())
            TestSupport.idle()
            assertFalse(popup.isShowing)
            assertEquals(expected, rowNames(merge))
        }
    }

    @Test
    fun encryptedOrUnreadableFileInTheSelectionIsRefusedAndTheSelectionCleared() {
        // Plain text with a .pdf name and modified time 0, so it is the oldest row and cannot be
        // read as a PDF.
        val broken = File(docs, "broken.pdf").apply { parentFile!!.mkdirs(); writeText("no pdf"); setLastModified(0) }
        val merge = openMerge(pdf("plain.pdf", 2, age = 10), pdf("locked.pdf", 2, age = 20, password = "secret"), broken)

        tap(merge, "plain.pdf")
        tap(merge, "locked.pdf")
        merge.findViewById<View>(R.id.tvSave).performClick()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() != null }

        // For the encrypted file a toast appears and the selection is cleared, so Save hides while
        // sorting stays usable and no name dialog opens.
        assertEquals(merge.getString(R.string.pdf_encrypted), ShadowToast.getTextOfLatestToast())
        assertFalse(saveVisible(merge))
        assertEquals(View.VISIBLE, merge.findViewById<View>(R.id.ivSorting).visibility)
        assertNull(nameDialog().findViewById<View>(R.id.etFileName))

        tap(merge, "plain.pdf")
        tap(merge, "broken.pdf")
        merge.findViewById<View>(R.id.tvSave).performClick()
        // Waits for this exact message, because the encrypted toast from before stays the latest
        // one until the new toast appears.
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == merge.getString(R.string.pdf_cant_open) }
        assertFalse(saveVisible(merge))
        assertNull(nameDialog().findViewById<View>(R.id.etFileName))
        // Neither refusal writes to the output folder; list() is null when the folder does not
        // exist, which also passes.
        assertTrue(File(AppConstants.mergePdfDir).list().isNullOrEmpty())
    }
}
