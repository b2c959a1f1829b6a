/*
 * Drives the text-to-PDF flow end to end: open the form from the tools hub, validate and preview
 * the title and description, then name and print the PDF. The WebView is shadowed so that printing
 * writes a real small PDF or fails on request. Printed files go to AppConstants.textToPdfDir,
 * which is cleared before each test so that name clashes and existence checks depend only on the
 * test itself. Helpers chain in this order: openForm, then preview, which returns the started
 * intent, then openPreview, which builds the preview screen from that intent, then openNameDialog.
 */
package com.b01t.pdfeditor

import android.app.Dialog
import android.content.Intent
import android.print.PrintDocumentAdapter
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ads.InterstitialAdActivity
import app.dialogs.AppConstants
import com.b01t.pdfeditor.activities.CreatePdfCreateformActivity
import com.b01t.pdfeditor.activities.MyWorkActivity
import com.b01t.pdfeditor.activities.PdfGeneratePreviewActivity
import com.b01t.pdfeditor.activities.PdfToolsActivity
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/** Create a PDF from a title and a description (form, preview, name dialog, print). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CreatePdfActivityTest.PrintingWebView::class])
class CreatePdfActivityTest {

    /**
     * The host's WebView renders nothing here, so its print adapter writes a small PDF as the
     * device's would (or fails to, when asked).
     */
    @Implements(WebView::class)
    class PrintingWebView : ShadowWebView() {
        /**
         * Static, so every shadowed WebView in a test reads the same switch; setUp resets it to
         * false.
         */
        companion object {
            var failWrite = false
        }

        /**
         * Each print request gets PdfPrintTest.SmallPdfAdapter with 1 and the current failWrite. A
         * successful save is later checked to have exactly one page.
         */
        @Implementation
        fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter =
            PdfPrintTest.SmallPdfAdapter(1, failWrite = failWrite)
    }

    @Before
    fun setUp() {
        TestSupport.startHost()
        PrintingWebView.failWrite = false
        // Removes earlier outputs, so "taken.pdf" exists only when a test makes it and "fresh.pdf"
        // only when the flow writes it.
        File(AppConstants.textToPdfDir).deleteRecursively()
    }

    /** Opens the form as the PDF tools hub does. */
    private fun openForm(): CreatePdfCreateformActivity {
        val tools = Robolectric.buildActivity(PdfToolsActivity::class.java).setup().get()
        tools.findViewById<View>(R.id.clCreatePdf).performClick()
        TestSupport.idle()
        // Fails the test with a null-pointer error if the tile started nothing.
        val next = TestSupport.nextScreen(tools)!!
        assertEquals(CreatePdfCreateformActivity::class.java.name, next.component?.className)
        // The form is built from the hub's own intent, so it gets whatever extras the hub sent.
        return Robolectric.buildActivity(CreatePdfCreateformActivity::class.java, next).setup().get()
    }

    /** Fills the form and taps Preview; returns the intent the form started, if any. */
    private fun preview(form: CreatePdfCreateformActivity, title: String, description: String): Intent? {
        form.findViewById<EditText>(R.id.edtTitle).setText(title)
        form.findViewById<EditText>(R.id.edtDescription).setText(description)
        form.findViewById<View>(R.id.tvPreview).performClick()
        TestSupport.idle()
        // Null means validation kept the user on the form; otherwise this is the intent for the
        // preview screen.
        return shadowOf(form).nextStartedActivity
    }

    /**
     * Builds the preview screen from an intent, so it reads its extras during setup.
     */
    private fun openPreview(intent: Intent): PdfGeneratePreviewActivity =
        Robolectric.buildActivity(PdfGeneratePreviewActivity::class.java, intent).setup().get()

    /**
     * The HTML string most recently passed to loadDataWithBaseURL.
     */
    private fun previewHtml(preview: PdfGeneratePreviewActivity): String =
        shadowOf(preview.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data

    @Test
    fun formOpensPreviewWithEscapedTextAlignedAsChosen() {
        val form = openForm()
        // rbEnd maps to "end" in the intent and to right alignment in the HTML.
        form.findViewById<RadioGroup>(R.id.rgTitlePosition).check(R.id.rbEnd)
        // Surrounding spaces are trimmed from the title, and the characters &, < and > must
        // survive into the intent unescaped.
        val intent = preview(form, "  Q&A <1>  ", "a<b\nc")!!

        assertEquals(PdfGeneratePreviewActivity::class.java.name, intent.component?.className)
        assertEquals("Q&A <1>", intent.getStringExtra("titleOfPdf"))
        // The description keeps its inner newline and "<" as typed; escaping happens only in the
        // preview.
        assertEquals("a<b\nc", intent.getStringExtra("descriptionOfPdf"))
        assertEquals("Text to PDF", intent.getStringExtra("typeOfPdf"))
        assertEquals("end", intent.getStringExtra("titlePositionOfPdf"))

        val preview = openPreview(intent)
        val load = shadowOf(preview.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL
        // The asset base URL lets the HTML refer to bundled assets.
        assertEquals("file:///android_asset/", load.baseUrl)
        // "&" becomes "&amp;" and "<" and ">" become "&lt;" and "&gt;", so "Q&A <1>" renders as
        // text rather than markup.
        assertTrue(load.data.contains("<h1 style=\"text-align: right;\"><strong>Q&amp;A &lt;1&gt;</strong>"))
        // The newline in "a<b\nc" becomes "<br>" inside the paragraph.
        assertTrue(load.data.contains(">a&lt;b<br>c</p>"))
    }

    @Test
    fun emptyTitleOrDescriptionShowsItsErrorAndStaysOnTheForm() {
        val form = openForm()
        val titleError = form.findViewById<TextView>(R.id.tvTitleError)

        // A title of only spaces counts as empty, so no intent is started.
        assertNull(preview(form, "   ", "text"))
        assertEquals(View.VISIBLE, titleError.visibility)
        assertEquals("Please enter a title", titleError.text.toString())

        // Typing a title hides the title error; a blank description then gets its own error.
        assertNull(preview(form, "Title", "  "))
        assertEquals(View.GONE, titleError.visibility)
        // The description error is set on the EditText itself, not on a separate TextView as the
        // title error is.
        assertEquals("Please enter a description", form.findViewById<EditText>(R.id.edtDescription).error.toString())
    }

    @Test
    fun startAndUncheckedPositionsAlignTheTitleLeftAndCentre() {
        val form = openForm()
        val group = form.findViewById<RadioGroup>(R.id.rgTitlePosition)

        // rbStart maps to "start" and a left-aligned heading.
        group.check(R.id.rbStart)
        val start = preview(form, "T", "D")!!
        assertEquals("start", start.getStringExtra("titlePositionOfPdf"))
        assertTrue(previewHtml(openPreview(start)).contains("<h1 style=\"text-align: left;\">"))

        // With no button checked, the form falls back to "center".
        group.clearCheck()
        val none = preview(form, "T", "D")!!
        assertEquals("center", none.getStringExtra("titlePositionOfPdf"))
        assertTrue(previewHtml(openPreview(none)).contains("<h1 style=\"text-align: center;\">"))
    }

    /**
     * Skips the form and builds the preview intent directly with fixed extras.
     */
    private fun previewActivity(): PdfGeneratePreviewActivity =
        openPreview(
            Intent().putExtra("titleOfPdf", "T").putExtra("descriptionOfPdf", "D")
                .putExtra("typeOfPdf", "Text to PDF").putExtra("titlePositionOfPdf", "center")
        )

    /** Taps Create and returns the name dialog. */
    private fun openNameDialog(preview: PdfGeneratePreviewActivity): Dialog {
        // Tapping Create opens the name dialog rather than printing at once.
        preview.findViewById<View>(R.id.tvCreate).performClick()
        TestSupport.idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        return dialog
    }

    @Test
    fun nameDialogRefusesEmptyAndTakenNamesThenPrintsAndOpensMyWork() {
        val preview = previewActivity()
        val dialog = openNameDialog(preview)
        assertEquals("Save PDF", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The proposed name only has its prefix checked, since the rest is not fixed.
        assertTrue(dialog.findViewById<EditText>(R.id.etFileName).text.toString().startsWith("Text_to_PDF_"))

        // enterName's returned view is read as the dialog's error text; a blank name is refused.
        val error = TestSupport.enterName("  ")
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("Please enter a name", error.text.toString())

        // A one-page file already in the output folder makes the name "taken" clash.
        TestSupport.makePdf(File(AppConstants.textToPdfDir, "taken.pdf"), 1)
        assertEquals("A file with this name already exists", TestSupport.enterName("taken").text.toString())
        // A refused name leaves the dialog open for another try.
        assertTrue(dialog.isShowing)

        // The name is typed without an extension and saved as "fresh.pdf".
        TestSupport.enterName("fresh")
        PDDocument.load(File(AppConstants.textToPdfDir, "fresh.pdf")).use { assertEquals(1, it.numberOfPages) }
        assertFalse(dialog.isShowing)
        // The interstitial is started over My work.
        assertEquals(InterstitialAdActivity::class.java.name, shadowOf(preview).nextStartedActivity.component?.className)
        // Start records are read newest first, so My work, started before the interstitial, comes
        // out second.
        val next = shadowOf(preview).nextStartedActivity
        assertEquals(MyWorkActivity::class.java.name, next.component?.className)
        assertEquals("create", next.getStringExtra("selectedPdfType"))
        // The default is true, so this passes only if the extra was put explicitly as false.
        assertFalse(next.getBooleanExtra("isComeFromMainActivity", true))
        assertTrue(preview.isFinishing)
    }

    @Test
    fun withoutAllFilesAccessTheNameAsksForItInstead() {
        // With all-files access denied, the name is accepted but nothing is printed.
        TestSupport.setAllFilesAccess(false)
        val preview = previewActivity()
        val dialog = openNameDialog(preview)
        TestSupport.enterName("fresh")

        // A different AlertDialog, the permission prompt, is now on top of the name dialog.
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(ask !== dialog && ask.isShowing)
        // The PDF must not be written before access is granted.
        assertFalse(File(AppConstants.textToPdfDir, "fresh.pdf").exists())
        // The positive button sends the user to the system's all-files-access settings page.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            shadowOf(preview).nextStartedActivity.action
        )
    }

    @Test
    fun failedPrintClosesTheDialogAndCreateWorksAgain() {
        // Makes the print adapter fail its write, so no PDF is produced.
        PrintingWebView.failWrite = true
        val preview = previewActivity()
        val dialog = openNameDialog(preview)

        TestSupport.enterName("bad")

        // A failed write leaves no partial file under the chosen name.
        assertFalse(File(AppConstants.textToPdfDir, "bad.pdf").exists())
        assertFalse(dialog.isShowing)
        // The preview screen stays open and starts nothing, so the user can retry.
        assertFalse(preview.isFinishing)
        assertNull(shadowOf(preview).nextStartedActivity)
        // Create opens a fresh name dialog, so the failure did not leave the button stuck.
        assertNotNull(openNameDialog(preview))
    }
}
