/*
 * Robolectric tests for the screen that lists saved PDFs from the five output folders, where a
 * title popup picks one kind or all of them. Files are written with strictly rising modification
 * times so that newest-first order is known in advance. The screen is started with the extras its
 * callers put, and each test waits for its loading dialog to close. Tests then pick popup rows,
 * read row names and use the row options to open, rename, delete and share. They check the files
 * on disk and that the all list and the kind lists agree after every change.
 */
package com.b01t.pdfeditor

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.dialogs.AppConstants
import com.b01t.pdfeditor.activities.EditPdfActivity
import com.b01t.pdfeditor.activities.MainActivity
import com.b01t.pdfeditor.activities.MyWorkActivity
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

/** The files of the five output folders, by kind, with sort, search and the options. */
@RunWith(RobolectricTestRunner::class)
class MyWorkActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Fixed start time in epoch milliseconds; each saved file adds 60 s, so each one is newer than
     * the last.
     */
    private var time = 1_600_000_000_000L

    @Before
    fun setUp() {
        // Deletes everything under pdfRootDir before startHost, so each test lists only the files
        // it writes.
        File(AppConstants.pdfRootDir).deleteRecursively()
        TestSupport.startHost()
    }

    /** Each call writes a newer file than the one before. */
    private fun saved(folder: String, name: String, pages: Int = 1): File {
        val file = TestSupport.makePdf(File(folder, name), pages)
        // The clock moves forward before the time is set, so order follows call order: the first
        // call gets start + 60 s, the second start + 120 s.
        time += 60_000L
        file.setLastModified(time)
        return file
    }

    /** One file of each kind, plus a second merged file that is the newest of all. */
    private fun oneOfEachKind() {
        saved(AppConstants.editPdfDir, "edited.pdf")
        saved(AppConstants.mergePdfDir, "merged.pdf")
        saved(AppConstants.splitPdfDir, "split_1.pdf")
        saved(AppConstants.removePagesDir, "removed.pdf")
        saved(AppConstants.textToPdfDir, "created.pdf")
        // Written last, merged2.pdf is the newest file and so heads both the all list and the
        // merged list.
        saved(AppConstants.mergePdfDir, "merged2.pdf")
    }

    /** Starts the screen with the extras the screen before it puts, and waits for the loader. */
    private fun open(fromHome: Boolean = true, kind: String? = null): MyWorkActivity {
        val intent = Intent(app, MyWorkActivity::class.java).putExtra("isComeFromMainActivity", fromHome)
        // Without a kind, the screen opens on the all list, as the first test checks.
        kind?.let { intent.putExtra("selectedPdfType", it) }
        val activity = Robolectric.buildActivity(MyWorkActivity::class.java, intent).setup().get()
        // Taken right after setup, the latest dialog is the loader. Polling until it hides means
        // the file list is ready.
        val loader = ShadowDialog.getLatestDialog()
        TestSupport.waitUntil { !loader.isShowing }
        return activity
    }

    private fun list(activity: MyWorkActivity) = TestSupport.laidOut(activity.findViewById(R.id.rvFiles))

    private fun rows(activity: MyWorkActivity) = TestSupport.rows(list(activity))

    private fun title(activity: MyWorkActivity) =
        activity.findViewById<TextView>(R.id.tvGetFilesTitle).text.toString()

    /** Opens the popup behind the given toolbar view and picks one of its rows. */
    private fun pick(activity: MyWorkActivity, opener: Int, row: Int) {
        activity.findViewById<View>(opener).performClick()
        val options = shadowOf(app).latestPopupWindow.contentView as ListView
        // A real row view from the adapter is passed, so listeners that read the clicked view get
        // one. The row number serves as both position and id.
        options.performItemClick(options.adapter.getView(row, null, options), row, row.toLong())
    }

    private fun delete(activity: MyWorkActivity, row: Int) {
        // Opens the row's options, picks delete and confirms with OK; the Cancel path is covered
        // in the delete test.
        TestSupport.chooseOption(list(activity), row, R.id.clDelete)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
    }

    @Test
    fun listsSavedFilesNewestFirstAndTapOpensThemInPreview() {
        oneOfEachKind()
        val activity = open()

        // With no kind given, the title reads all PDFs and the rows are newest first across every
        // folder.
        assertEquals(app.getString(R.string.all_pdf), title(activity))
        assertEquals(
            listOf("merged2.pdf", "created.pdf", "removed.pdf", "split_1.pdf", "merged.pdf", "edited.pdf"),
            rows(activity)
        )
        // Row 2 is removed.pdf; tapping it opens the preview with its full path and its name.
        list(activity).getChildAt(2).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(EditPdfActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra("isComeFromMyWorkActivity", false))
        assertEquals(File(AppConstants.removePagesDir, "removed.pdf").path, started.getStringExtra("path"))
        assertEquals("removed.pdf", started.getStringExtra("fileName"))
    }

    @Test
    fun titlePopupSwitchesBetweenTheKinds() {
        oneOfEachKind()
        val activity = open()
        val kinds = listOf(
            R.string.edited_pdf to listOf("edited.pdf"),
            R.string.merged_pdf to listOf("merged2.pdf", "merged.pdf"),
            R.string.splited_pdf to listOf("split_1.pdf"),
            R.string.removed_pages_pdf to listOf("removed.pdf"),
            R.string.created_pdf to listOf("created.pdf"),
            R.string.all_pdf to listOf("merged2.pdf", "created.pdf", "removed.pdf", "split_1.pdf", "merged.pdf", "edited.pdf")
        )
        for ((i, kind) in kinds.withIndex()) {
            // Title popup rows: 0 all, 1 edited, 2 merged, 3 split, 4 removed, 5 created. (i + 1)
            // % 6 visits rows 1 to 5 and ends on 0, e.g. i = 5 picks row 0.
            pick(activity, R.id.tvGetFilesTitle, (i + 1) % 6)
            assertEquals(app.getString(kind.first), title(activity))
            assertEquals(kind.second, rows(activity))
        }
    }

    @Test
    fun opensOnTheKindTheSavingScreenNames() {
        oneOfEachKind()
        // Each value passed as selectedPdfType opens on the matching kind and shows only that
        // folder's files.
        val kinds = mapOf(
            "edit" to (R.string.edited_pdf to listOf("edited.pdf")),
            "merge" to (R.string.merged_pdf to listOf("merged2.pdf", "merged.pdf")),
            "split" to (R.string.splited_pdf to listOf("split_1.pdf")),
            "removePage" to (R.string.removed_pages_pdf to listOf("removed.pdf")),
            "create" to (R.string.created_pdf to listOf("created.pdf"))
        )
        for ((kind, shown) in kinds) {
            val activity = open(fromHome = false, kind = kind)
            assertEquals(app.getString(shown.first), title(activity))
            assertEquals(shown.second, rows(activity))
        }
    }

    @Test
    fun sortAndSearchWorkOnTheShownKind() {
        // above.pdf sits in the edit folder to show that sorting and searching on the merged tab
        // leave other kinds out. Times rise b, C, a, and page counts 1, 40, 3 go with the size
        // order b, a, C in the expected lists.
        saved(AppConstants.editPdfDir, "above.pdf")
        saved(AppConstants.mergePdfDir, "b.pdf", 1)
        saved(AppConstants.mergePdfDir, "C.pdf", 40)
        saved(AppConstants.mergePdfDir, "a.pdf", 3)
        val activity = open()
        // Row 2 of the title popup is the merged kind.
        pick(activity, R.id.tvGetFilesTitle, 2)
        val expected = listOf(
            listOf("a.pdf", "b.pdf", "C.pdf"), // A to Z, ignoring case
            listOf("C.pdf", "b.pdf", "a.pdf"), // Z to A
            listOf("b.pdf", "C.pdf", "a.pdf"), // oldest first
            listOf("a.pdf", "C.pdf", "b.pdf"), // newest first
            listOf("b.pdf", "a.pdf", "C.pdf"), // smallest first
            listOf("C.pdf", "a.pdf", "b.pdf")  // largest first
        )
        for (order in 0 until 6) {
            pick(activity, R.id.ivSorting, order)
            assertEquals(expected[order], rows(activity))
        }

        activity.findViewById<View>(R.id.ivSearch).performClick()
        activity.findViewById<TextView>(R.id.etSearch).text = "A"
        // Matching ignores case, so "A" finds a.pdf; above.pdf stays out because it is not a
        // merged file.
        assertEquals(listOf("a.pdf"), rows(activity))
        activity.findViewById<TextView>(R.id.etSearch).text = ""
        // Clearing the query brings back all three merged files.
        assertEquals(3, rows(activity).size)
        // Back closes search first rather than the screen.
        activity.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.etSearch).visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun renameOnAKindTabRefusesEmptyAndTakenNamesAndKeepsTheAllListInStep() {
        oneOfEachKind()
        val activity = open()
        pick(activity, R.id.tvGetFilesTitle, 2)

        // Row 1 of the merged tab is merged.pdf; the name field starts with its name without the
        // extension.
        TestSupport.chooseOption(list(activity), 1, R.id.clRename)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("merged", dialog.findViewById<TextView>(R.id.etFileName).text.toString())
        assertEquals(app.getString(R.string.please_enter_name), TestSupport.enterName("").text.toString())
        assertEquals(app.getString(R.string.already_exit), TestSupport.enterName("merged2").text.toString())
        assertTrue(dialog.isShowing)
        // No folder "new" to move it into: the rename fails and the row keeps its name.
        assertEquals(app.getString(R.string.rename_failed), TestSupport.enterName("new/joined").text.toString())
        assertTrue(dialog.isShowing)
        assertEquals(listOf("merged2.pdf", "merged.pdf"), rows(activity))

        // A valid name renames the file on disk, closes the dialog and updates the merged rows in
        // place, so the file keeps its position.
        TestSupport.enterName("joined")
        assertFalse(dialog.isShowing)
        assertTrue(File(AppConstants.mergePdfDir, "joined.pdf").exists())
        assertFalse(File(AppConstants.mergePdfDir, "merged.pdf").exists())
        assertEquals(listOf("merged2.pdf", "joined.pdf"), rows(activity))
        pick(activity, R.id.tvGetFilesTitle, 0)
        // On the all tab the renamed file keeps row 4, and tapping it opens the new path, so that
        // list was updated too.
        assertEquals("joined.pdf", rows(activity)[4])
        list(activity).getChildAt(4).performClick()
        assertEquals(
            File(AppConstants.mergePdfDir, "joined.pdf").path,
            shadowOf(activity).nextStartedActivity.getStringExtra("path")
        )
    }

    @Test
    fun deleteOnTheAllTabAndOnAKindTabKeepsBothListsInStep() {
        oneOfEachKind()
        val activity = open()

        // On the all tab: merged.pdf (row 4) goes, from disk, this tab and the merged tab.
        TestSupport.chooseOption(list(activity), 4, R.id.clDelete)
        // Cancel leaves the file on disk.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvCancel).performClick()
        assertTrue(File(AppConstants.mergePdfDir, "merged.pdf").exists())
        delete(activity, 4)
        assertFalse(File(AppConstants.mergePdfDir, "merged.pdf").exists())
        assertEquals(listOf("merged2.pdf", "created.pdf", "removed.pdf", "split_1.pdf", "edited.pdf"), rows(activity))
        pick(activity, R.id.tvGetFilesTitle, 2)
        // The merged tab also lost the file.
        assertEquals(listOf("merged2.pdf"), rows(activity))

        // On a kind tab: created.pdf goes from that tab and the all tab.
        pick(activity, R.id.tvGetFilesTitle, 5)
        // created.pdf is the only file of its kind, so the tab becomes empty and shows the empty
        // view.
        delete(activity, 0)
        assertFalse(File(AppConstants.textToPdfDir, "created.pdf").exists())
        assertEquals(emptyList<String>(), rows(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llEmptyViewMain).visibility)
        pick(activity, R.id.tvGetFilesTitle, 0)
        // The all tab also drops created.pdf.
        assertEquals(listOf("merged2.pdf", "removed.pdf", "split_1.pdf", "edited.pdf"), rows(activity))
    }

    @Test
    fun optionsOnASearchResultActOnThatFile() {
        oneOfEachKind()
        val activity = open()
        activity.findViewById<View>(R.id.ivSearch).performClick()

        activity.findViewById<TextView>(R.id.etSearch).text = "split"
        // Options on a filtered row act on that file: row 0 here is split_1.pdf, not row 0 of the
        // full list.
        delete(activity, 0)
        assertFalse(File(AppConstants.splitPdfDir, "split_1.pdf").exists())
        activity.findViewById<TextView>(R.id.etSearch).text = ""
        assertEquals(listOf("merged2.pdf", "created.pdf", "removed.pdf", "merged.pdf", "edited.pdf"), rows(activity))
        // Row 3 is the split kind, which is now empty.
        pick(activity, R.id.tvGetFilesTitle, 3)
        assertEquals(emptyList<String>(), rows(activity))
    }

    @Test
    fun shareSendsThePdfThroughAChooserAsAReadableContentUri() {
        oneOfEachKind()
        val activity = open()

        TestSupport.chooseOption(list(activity), 1, R.id.clShare)
        // Row 1 on the all tab is created.pdf; the shared URI's path ends with its folder and file
        // name.
        val uri = TestSupport.sharedPdfUri(activity)
        assertTrue(uri.path!!.endsWith("textToPdf/created.pdf"))
    }

    @Test
    fun backGoesHomeUnlessOpenedFromHome() {
        val fromTool = open(fromHome = false)
        fromTool.findViewById<View>(R.id.ivBackArrow).performClick()
        val home = shadowOf(fromTool).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component?.className)
        // Opened from a tool, back starts home with CLEAR_TASK set. The infix and binds tighter
        // than !=, so only that flag bit is tested.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        val fromHome = open(fromHome = true)
        fromHome.findViewById<View>(R.id.ivBackArrow).performClick()
        // Opened from home, back only finishes the screen and starts nothing.
        assertTrue(fromHome.isFinishing)
        assertEquals(null, shadowOf(fromHome).nextStartedActivity)
    }
}
