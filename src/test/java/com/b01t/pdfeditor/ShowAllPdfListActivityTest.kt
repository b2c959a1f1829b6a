/*
 * Drives ShowAllPdfListActivity under Robolectric against PDFs written into a device folder under
 * AppConstants.pdfRootDir and listed in the test media index. Each test wipes that root and
 * restarts the host in setUp, writes its files with threePdfs, then opens the screen and waits for
 * the scan's loading dialog to close before reading any row. Rows are read by laying out the
 * RecyclerView, so that its child views exist. A search polls the adapter's item count until the
 * filtered result arrives. Row options go through TestSupport.chooseOption, and the dialogs they
 * open are found with ShadowDialog.getLatestDialog.
 */
package com.b01t.pdfeditor

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.dialogs.AppConstants
import com.b01t.pdfeditor.activities.EditPdfActivity
import com.b01t.pdfeditor.activities.ShowAllPdfListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The device's PDFs, with search, sort, open and the rename / share / delete options. */
@RunWith(RobolectricTestRunner::class)
class ShowAllPdfListActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so it reads AppConstants.pdfRootDir on each use rather than once when the test
     * class is built.
     */
    private val folder get() = File(AppConstants.pdfRootDir, "device")

    @Before
    fun setUp() {
        // Removes files left by earlier tests, so only this test's PDFs are on disk; startHost
        // then recreates the root and empties the media index.
        File(AppConstants.pdfRootDir).deleteRecursively()
        TestSupport.startHost()
    }

    /** b.pdf (1 page, oldest), C.pdf (3 pages), a.pdf (2 pages, newest), all in the media index. */
    private fun threePdfs(): List<File> {
        val files = listOf(
            TestSupport.makePdf(File(folder, "b.pdf"), 1),
            TestSupport.makePdf(File(folder, "C.pdf"), 3),
            TestSupport.makePdf(File(folder, "a.pdf"), 2)
        )
        // Sets modification times one minute apart in list order: b.pdf at 1_600_000_000_000,
        // C.pdf 60 s later and a.pdf 120 s later. The newest-first and date sorts depend on these
        // times.
        files.forEachIndexed { i, file -> file.setLastModified(1_600_000_000_000L + i * 60_000L) }
        // Without this the screen's media query returns no rows, even though the files exist on
        // disk.
        TestSupport.indexPdfs(*files.toTypedArray())
        return files
    }

    /** Starts the screen as the home tile does and waits for the scan's loader to close. */
    private fun open(): ShowAllPdfListActivity {
        val activity = Robolectric.buildActivity(
            ShowAllPdfListActivity::class.java, Intent(app, ShowAllPdfListActivity::class.java)
        ).setup().get()
        // Right after setup, the latest dialog is the scan's loader. Waiting until it hides means
        // the list is filled before a row is read, and waitUntil throws after about 10 s.
        val loader = ShadowDialog.getLatestDialog()
        TestSupport.waitUntil { !loader.isShowing }
        return activity
    }

    /**
     * laidOut measures the list at 1080 x 4000, so every row becomes a child view that getChildAt
     * can reach.
     */
    private fun list(activity: ShowAllPdfListActivity) = TestSupport.laidOut(activity.findViewById(R.id.recyclerView))

    private fun rows(activity: ShowAllPdfListActivity) = TestSupport.rows(list(activity))

    private fun search(activity: ShowAllPdfListActivity, text: String, expectedRows: Int) {
        activity.findViewById<TextView>(R.id.searchEditText).text = text
        // expectedRows must be the count the filter will reach, or the wait throws after about 10
        // s.
        TestSupport.waitUntil { list(activity).adapter!!.itemCount == expectedRows }
    }

    @Test
    fun listsDevicePdfsNewestFirstAndTapOpensEditor() {
        val files = threePdfs()
        val activity = open()

        // The default order is newest first by modification time: a.pdf (+120 s), C.pdf (+60 s),
        // then b.pdf.
        assertEquals(listOf("a.pdf", "C.pdf", "b.pdf"), rows(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llEmptyViewMain).visibility)

        // Row 0 is a.pdf, which is files[2], so the editor intent must carry that file's absolute
        // path and its full name.
        list(activity).getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(EditPdfActivity::class.java.name, started.component?.className)
        assertEquals(files[2].absolutePath, started.getStringExtra("path"))
        assertEquals("a.pdf", started.getStringExtra("fileName"))
    }

    @Test
    fun showsTheEmptyViewWhenTheDeviceHasNoPdfs() {
        // Registers the media provider with no files, so the screen's query returns an empty
        // cursor.
        TestSupport.indexPdfs()
        val activity = open()

        val empty = activity.findViewById<LinearLayout>(R.id.llEmptyViewMain)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recyclerView).visibility)
        // Relies on the empty view's child order: child 0 is the image and child 1 is the message.
        val text = empty.getChildAt(1) as TextView
        assertEquals(app.getString(R.string.no_pdf_found), text.text.toString())
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), text.currentTextColor)
        assertEquals(View.VISIBLE, (empty.getChildAt(0) as ImageView).visibility)
    }

    @Test
    fun searchFiltersByNameAndClearingRestoresTheList() {
        threePdfs()
        val activity = open()

        activity.findViewById<View>(R.id.ivSearch).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.searchEditText).visibility)
        // Lowercase "c.p" still matches C.pdf, so the filter ignores case. No other name contains
        // "c.p".
        search(activity, "c.p", 1)
        assertEquals(listOf("C.pdf"), rows(activity))

        // The first tap on clear empties the field and brings back all three rows in the same
        // order, while the search bar stays open.
        activity.findViewById<View>(R.id.ivClearSearch).performClick()
        TestSupport.waitUntil { list(activity).adapter!!.itemCount == 3 }
        assertEquals(listOf("a.pdf", "C.pdf", "b.pdf"), rows(activity))
        // A second tap on the empty field closes the search bar.
        activity.findViewById<View>(R.id.ivClearSearch).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.searchEditText).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivSorting).visibility)
    }

    @Test
    fun sortPopupMarksTheCurrentOrderAndAppliesEachOfTheSix() {
        threePdfs()
        val activity = open()
        // Each list is indexed by its position in the sort popup. The size orders follow page
        // counts: b.pdf has 1 page, a.pdf 2 and C.pdf 3.
        val expected = listOf(
            listOf("a.pdf", "b.pdf", "C.pdf"), // A to Z, ignoring case
            listOf("C.pdf", "b.pdf", "a.pdf"), // Z to A
            listOf("b.pdf", "C.pdf", "a.pdf"), // oldest first
            listOf("a.pdf", "C.pdf", "b.pdf"), // newest first
            listOf("b.pdf", "a.pdf", "C.pdf"), // smallest first
            listOf("C.pdf", "a.pdf", "b.pdf")  // largest first
        )
        // The screen opens sorted newest first, which is popup position 3, so the first popup must
        // mark option 3.
        var marked = 3
        // Picking options from 5 down to 0 makes every pick differ from the marked one, so each
        // popup checks that the previous pick is now marked.
        for (order in 5 downTo 0) {
            activity.findViewById<View>(R.id.ivSorting).performClick()
            val popup = shadowOf(app).latestPopupWindow
            val options = popup.contentView as ListView
            assertEquals(6, options.adapter.count)
            for (i in 0 until 6) {
                // Compares the resource each option's icon was created from; only the marked
                // option may use ic_selected_text.
                val icon = options.adapter.getView(i, null, options).findViewById<ImageView>(R.id.ivSelection)
                val mark = if (i == marked) R.drawable.ic_selected_text else R.drawable.ic_deselected_text
                assertEquals(mark, shadowOf(icon.drawable).createdFromResId)
            }
            // Clicks the option the way the ListView would. The popup must close and the rows
            // reorder with no wait.
            options.performItemClick(options.adapter.getView(order, null, options), order, order.toLong())
            assertFalse(popup.isShowing)
            assertEquals(expected[order], rows(activity))
            marked = order
        }
    }

    @Test
    fun renameRefusesEmptyAndTakenNamesThenRenamesFileAndRow() {
        val files = threePdfs()
        val activity = open()

        // Row 0 is a.pdf; the rename dialog pre-fills its name without the .pdf extension.
        TestSupport.chooseOption(list(activity), 0, R.id.clRename)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("a", dialog.findViewById<TextView>(R.id.etFileName).text.toString())

        // A name made only of spaces counts as empty and shows please_enter_name.
        val error = TestSupport.enterName("  ")
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(app.getString(R.string.please_enter_name), error.text.toString())

        // "b" would collide with b.pdf in the same folder, so already_exit shows and the dialog
        // stays open.
        assertEquals(app.getString(R.string.already_exit), TestSupport.enterName("b").text.toString())
        assertTrue(dialog.isShowing)
        // No folder "new" to move it into: the rename fails and the row keeps its name.
        assertEquals(app.getString(R.string.rename_failed), TestSupport.enterName("new/report").text.toString())
        assertTrue(dialog.isShowing)
        assertEquals(listOf("a.pdf", "C.pdf", "b.pdf"), rows(activity))

        // A valid name renames the file on disk, closes the dialog and updates the row in place,
        // keeping its position at the top.
        TestSupport.enterName("report")
        assertFalse(dialog.isShowing)
        assertFalse(files[2].exists())
        assertTrue(File(folder, "report.pdf").exists())
        assertEquals(listOf("report.pdf", "C.pdf", "b.pdf"), rows(activity))
        // The editor gets the new path, so the row's stored file changed, not just its label.
        list(activity).getChildAt(0).performClick()
        assertEquals(File(folder, "report.pdf").path, shadowOf(activity).nextStartedActivity.getStringExtra("path"))
    }

    @Test
    fun shareSendsThePdfThroughAChooserAsAReadableContentUri() {
        threePdfs()
        val activity = open()

        // Under newest-first order, row 1 is C.pdf, so the shared URI's path must end with that
        // name.
        TestSupport.chooseOption(list(activity), 1, R.id.clShare)
        val uri = TestSupport.sharedPdfUri(activity)
        assertTrue(uri.path!!.endsWith("C.pdf"))
    }

    @Test
    fun deleteAsksFirstThenRemovesFileAndRow() {
        val files = threePdfs()
        val activity = open()

        // Row 1 is C.pdf (files[1]). Cancelling the first dialog checks that nothing is deleted
        // without confirmation.
        TestSupport.chooseOption(list(activity), 1, R.id.clDelete)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.tvCancel).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(files[1].exists())
        assertEquals(3, rows(activity).size)

        // Confirming with tvOk deletes C.pdf and drops its row, leaving a.pdf and b.pdf in their
        // order.
        TestSupport.chooseOption(list(activity), 1, R.id.clDelete)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        assertFalse(files[1].exists())
        assertEquals(listOf("a.pdf", "b.pdf"), rows(activity))
    }

    @Test
    fun optionsOnASearchResultActOnThatFile() {
        val files = threePdfs()
        val activity = open()
        activity.findViewById<View>(R.id.ivSearch).performClick()

        // "b" matches only b.pdf (files[0]). Deleting filtered row 0 must remove that file, not
        // a.pdf, which is row 0 of the full list.
        search(activity, "b", 1)
        TestSupport.chooseOption(list(activity), 0, R.id.clDelete)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        assertFalse(files[0].exists())

        // Clearing the search shows two rows, so the deleted file is also gone from the full list
        // and not only from the filtered one.
        search(activity, "", 2)
        search(activity, "C", 1)
        // C.pdf is renamed from the filtered list. After the search is cleared, notes.pdf takes
        // its place in the full list.
        TestSupport.chooseOption(list(activity), 0, R.id.clRename)
        TestSupport.enterName("notes")
        search(activity, "", 2)
        assertEquals(listOf("a.pdf", "notes.pdf"), rows(activity))
    }
}
