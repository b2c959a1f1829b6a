/*
 * Exercises the PDF editor on real files made with PdfBox. It covers opening, with and without a
 * password; annotating with highlight, ink, underline and strike-out; copying text; erasing an
 * annotation; and saving or discarding. Sources live under a "device" folder, and each test checks
 * the source, the working copy in AppConstants.editPdfDir, or both. open starts the screen and
 * waits until loading ends in the reader, a dialog or a toast. drag converts PDF page points to
 * view pixels so gestures land on known text. awaitSaved waits for MyWorkActivity to start and
 * returns the single file in the edit folder.
 */
package com.b01t.pdfeditor

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import app.dialogs.AppConstants
import com.artifex.mupdfdemo.MuPDFReaderView
import com.b01t.pdfeditor.activities.EditPdfActivity
import com.b01t.pdfeditor.activities.InfoScreenActivity
import com.b01t.pdfeditor.activities.MyWorkActivity
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.math.min

/** Annotate a copy of a PDF, copy its text, erase an annotation, save; info screen. */
@RunWith(RobolectricTestRunner::class)
class EditPdfActivityTest {

    /**
     * folder and editDir are getters, so each use reads AppConstants as it stands after the host
     * has started.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val folder get() = File(AppConstants.pdfRootDir, "device")
    private val editDir get() = File(AppConstants.editPdfDir)

    @Before
    fun setUp() {
        // Clears the PDF root before the host starts, removing source files left by earlier tests.
        File(AppConstants.pdfRootDir).deleteRecursively()
        TestSupport.startHost()
    }

    /** Starts the editor on [file] as the all-PDFs list does, and lets its delayed start run. */
    private fun open(file: File, fromMyWork: Boolean = false): EditPdfActivity {
        val intent = Intent(app, EditPdfActivity::class.java)
            .putExtra("path", file.absolutePath)
            .putExtra("fileName", file.name)
        // Put only when true, so a normal open carries no such extra.
        if (fromMyWork) intent.putExtra("isComeFromMyWorkActivity", true)
        val activity = Robolectric.buildActivity(EditPdfActivity::class.java, intent).setup().get()
        // Moves the main looper's clock forward 200 ms, letting delayed start-up work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // The file is checked and copied on the IO thread; then the reader, the password dialog or a message shows.
        TestSupport.waitUntil {
            !visible(activity, R.id.loadingView) || ShadowDialog.getLatestDialog() != null || ShadowToast.getTextOfLatestToast() != null
        }
        // Any of the three outcomes ends the wait, so each test checks for itself which one
        // happened.
        return activity
    }

    private fun click(activity: EditPdfActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        TestSupport.idle()
    }

    private fun visible(activity: EditPdfActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun reader(activity: EditPdfActivity): MuPDFReaderView = activity.findViewById(R.id.readerView)

    /** Drags on the shown page between two points given in PDF page units (Letter, origin top-left). */
    private fun drag(activity: EditPdfActivity, x0: Float, y0: Float, x1: Float, y1: Float) {
        val reader = reader(activity)
        // The scale from PDF points to view pixels, assuming a 612 by 792 Letter page. For a 1080
        // by 1920 reader, 1080/612 is about 1.76 and 1920/792 about 2.42, so s is about 1.76 and
        // point (60, 80) lands near (106, 141).
        val s = min(reader.width / 612f, reader.height / 792f)
        // Down, move to the midpoint, then up, at 0, 10 and 20 ms, so the reader sees a drag
        // rather than a single touch.
        reader.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0 * s, y0 * s, 0))
        reader.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2 * s, (y0 + y1) / 2 * s, 0))
        reader.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1 * s, y1 * s, 0))
        TestSupport.idle()
    }

    /**
     * A tap is a drag that starts and ends at the same point.
     */
    private fun tap(activity: EditPdfActivity, x: Float, y: Float) = drag(activity, x, y, x, y)

    /** Taps Save (or the dialog's Save) and returns the saved copy once MyWorkActivity is opened. */
    private fun awaitSaved(activity: EditPdfActivity): File {
        // peek leaves the intent in place, so it can be read right after the wait.
        TestSupport.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MyWorkActivity::class.java.name, next.component?.className)
        assertEquals("edit", next.getStringExtra("selectedPdfType"))
        // The edit folder must hold exactly one file, the saved copy; single() throws if it holds
        // none or several.
        return editDir.listFiles()!!.single()
    }

    /**
     * Loads with the given password (empty for unprotected files) and lists the subtypes of page
     * 1's annotations.
     */
    private fun subtypes(file: File, password: String = "") =
        PDDocument.load(file, password).use { doc -> doc.getPage(0).annotations.map { it.subtype } }

    @Test
    fun highlightAndInkAreSavedIntoTheCopyAndMyWorkOpens() {
        val source = TestSupport.makePdf(File(folder, "report.pdf"), 2)
        val activity = open(source)
        assertFalse(visible(activity, R.id.loadingView))
        // The counter is "current / total", starting at page 1 of 2.
        assertEquals("1 / 2", activity.findViewById<TextView>(R.id.pageCounter).text.toString())

        click(activity, R.id.ivEditPdf)
        assertTrue(visible(activity, R.id.toolsPanel))
        click(activity, R.id.ivHighlightContent)
        assertEquals(activity.getString(R.string.highlight_text), activity.findViewById<TextView>(R.id.tvToolTitle).text.toString())
        assertTrue(visible(activity, R.id.ivDone) && visible(activity, R.id.ivCancel))
        // While a tool is active the back arrow is hidden but keeps its space; Done brings it
        // back.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.ivBackArrow).visibility)
        // In top-left coordinates, y from 80 to 95 is 712 to 697 in PDF coordinates, which crosses
        // the "Page 1" line at y 700.
        drag(activity, 60f, 80f, 300f, 95f)
        click(activity, R.id.ivDone)
        assertTrue(visible(activity, R.id.tvSavePdfFile) && visible(activity, R.id.ivBackArrow))

        click(activity, R.id.ivEditPdf)
        click(activity, R.id.ivDrawContent)
        drag(activity, 100f, 300f, 200f, 400f)
        click(activity, R.id.ivDone)

        click(activity, R.id.tvSavePdfFile)
        val saved = awaitSaved(activity)
        assertTrue(saved.name.startsWith("report_"))
        PDDocument.load(saved).use { doc ->
            val (highlight, ink) = doc.getPage(0).annotations
            assertEquals(PDAnnotationTextMarkup.SUB_TYPE_HIGHLIGHT, highlight.subtype)
            // "Page 1" is shown at (72, 700) in 24 pt Helvetica.
            assertTrue(highlight.rectangle.contains(80f, 705f))
            assertEquals("Ink", ink.subtype)
            // The ink midpoint is (150, 350) from the top, which is 792 - 350 = 442 in PDF
            // coordinates.
            assertTrue(ink.rectangle.contains(150f, 792f - 350f))
        }
        // Edits go only to the copy; the source gains no annotations.
        assertEquals(emptyList<String>(), subtypes(source))
    }

    @Test
    fun pageSeekBarTurnsThePageAndTheCounterFollows() {
        val activity = open(TestSupport.makePdf(File(folder, "three.pdf"), 3))
        val seekBar = activity.findViewById<SeekBar>(R.id.pageSeekBar)
        val y = seekBar.height / 2f
        // Pressing and releasing one pixel from the bar's right end jumps to the last page.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, seekBar.width - 1f, y, 0))
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, seekBar.width - 1f, y, 0))
        TestSupport.idle()
        // displayedViewIndex counts from 0, so 2 is the third page.
        assertEquals(2, reader(activity).displayedViewIndex)
        assertEquals("3 / 3", activity.findViewById<TextView>(R.id.pageCounter).text.toString())
        assertEquals(seekBar.max, seekBar.progress)
    }

    @Test
    fun copyPutsTheSelectedTextOnTheClipboard() {
        val activity = open(TestSupport.makePdf(File(folder, "copy.pdf"), 1))
        click(activity, R.id.ivEditPdf)
        click(activity, R.id.ivCopyContent)
        // Dragging over the whole page selects every piece of text on it, which here is only "Page
        // 1".
        drag(activity, 0f, 0f, 612f, 792f)
        click(activity, R.id.ivDone)

        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Page 1", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(activity.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun eraseRemovesTheTappedAnnotationAndBackSavesIt() {
        val source = TestSupport.makePdf(File(folder, "marked.pdf"), 1)
        PDDocument.load(source).use { doc ->
            val highlight = PDAnnotationTextMarkup(PDAnnotationTextMarkup.SUB_TYPE_HIGHLIGHT)
            // PDRectangle takes x, y, width and height, so the highlight spans x 72 to 172 and y
            // 690 to 720.
            highlight.rectangle = PDRectangle(72f, 690f, 100f, 30f)
            doc.getPage(0).annotations = listOf(highlight)
            // The highlight is saved into the source before the editor opens it.
            doc.save(source)
        }
        val activity = open(source)
        // y 792 - 705 = 87 from the top is PDF y 705, and x 120 is inside the highlight's width,
        // so the tap selects it.
        tap(activity, 120f, 792f - 705f)
        click(activity, R.id.ivEraseEditable)
        assertEquals(activity.getString(R.string.click_on_erase_to_remove), ShadowToast.getTextOfLatestToast())
        // tvErase confirms the removal of the selected annotation.
        click(activity, R.id.tvErase)

        // Going back with unsaved changes asks whether to save.
        activity.onBackPressed()
        TestSupport.idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.document_has_changes_save_them),
            dialog.findViewById<TextView>(R.id.tvMessage).text.toString())
        // tvOk saves the copy without the highlight and opens My work.
        dialog.findViewById<View>(R.id.tvOk).performClick()
        assertEquals(emptyList<String>(), subtypes(awaitSaved(activity)))
        // The source still holds its highlight; only the copy changed.
        assertEquals(listOf(PDAnnotationTextMarkup.SUB_TYPE_HIGHLIGHT), subtypes(source))
    }

    @Test
    fun discardDeletesTheCopyAndLeaves() {
        val activity = open(TestSupport.makePdf(File(folder, "draft.pdf"), 1))
        // Opening already made the working copy.
        assertEquals(1, editDir.listFiles()!!.size)
        click(activity, R.id.ivEditPdf)
        click(activity, R.id.ivUnderlineContent)
        drag(activity, 60f, 80f, 300f, 95f)
        click(activity, R.id.ivDone)

        activity.onBackPressed()
        TestSupport.idle()
        // tvCancel in the changes dialog discards the edits.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvCancel).performClick()
        TestSupport.idle()
        assertTrue(activity.isFinishing)
        // Discarding deletes the working copy before the screen finishes.
        assertEquals(0, editDir.listFiles()!!.size)
    }

    @Test
    fun passwordDialogRefusesEmptyAndWrongThenOpensAndSavesLocked() {
        // The third argument protects the file with the password "pw1".
        val activity = open(TestSupport.makePdf(File(folder, "secret.pdf"), 1, "pw1"))
        val dialog = ShadowDialog.getLatestDialog()

        // An empty password and a wrong one each leave the dialog open with their own error text.
        assertEquals(activity.getString(R.string.please_enter_password), TestSupport.enterName("").text.toString())
        assertEquals(activity.getString(R.string.invalid_password), TestSupport.enterName("nope").text.toString())
        TestSupport.enterName("pw1")
        assertFalse(dialog.isShowing)
        // Loading resumes only after the right password, so the test waits a second time.
        TestSupport.waitUntil { !visible(activity, R.id.loadingView) }
        assertEquals("1 / 1", activity.findViewById<TextView>(R.id.pageCounter).text.toString())

        click(activity, R.id.ivEditPdf)
        click(activity, R.id.ivStrikeContent)
        drag(activity, 60f, 80f, 300f, 95f)
        click(activity, R.id.ivDone)
        click(activity, R.id.tvSavePdfFile)
        val saved = awaitSaved(activity)
        // Without the password the saved copy cannot be opened, so the copy stays protected.
        assertTrue(runCatching { PDDocument.load(saved).close() }.exceptionOrNull() is InvalidPasswordException)
        assertEquals(listOf(PDAnnotationTextMarkup.SUB_TYPE_STRIKEOUT), subtypes(saved, "pw1"))
    }

    @Test
    fun unreadableFileIsReported() {
        // A text file with a .pdf name is made; PdfBox cannot parse it.
        val activity = open(File(folder, "broken.pdf").apply { parentFile!!.mkdirs(); writeText("no pdf") })
        assertEquals(activity.getString(R.string.pdf_cant_open), ShadowToast.getTextOfLatestToast())
        // The reader never appears, so the loading view stays.
        assertTrue(visible(activity, R.id.loadingView))
    }

    @Test
    fun cancellingThePasswordLeaves() {
        val activity = open(TestSupport.makePdf(File(folder, "secret.pdf"), 1, "pw1"))
        // Cancelling the password dialog closes the screen rather than leaving it empty.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvCancel).performClick()
        TestSupport.idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fromMyWorkItOnlyPreviews() {
        val activity = open(TestSupport.makePdf(File(folder, "done.pdf"), 1), fromMyWork = true)
        // When opened from My work, the screen shows a preview title and hides the edit and erase
        // controls.
        assertEquals(activity.getString(R.string.preview_pdf_file_), activity.findViewById<TextView>(R.id.tvToolTitle).text.toString())
        assertFalse(visible(activity, R.id.ivEditPdf))
        assertFalse(visible(activity, R.id.ivEraseEditable))
    }

    @Test
    fun infoIconOpensTheInfoScreen() {
        val activity = open(TestSupport.makePdf(File(folder, "info.pdf"), 1))
        click(activity, R.id.ivInfo)
        val next = shadowOf(activity).nextStartedActivity
        assertNotNull(next)
        assertEquals(InfoScreenActivity::class.java.name, next.component?.className)
    }
}
