/*
 * Drives PdfPrint.print with two helpers: SmallPdfAdapter, a print adapter that records the
 * attributes and page ranges it receives and writes a real PDF built by TestSupport.makePdf, and
 * Result, which keeps the path reported on success and counts failures. The first test checks
 * three things: the attributes reach onLayout unchanged, every page is requested, and the output
 * file holds the adapter's page count. The second test checks that a failed layout never reaches
 * the write step and that neither failure leaves a file behind. setUp clears the output folder's
 * parent first, so files from earlier runs cannot satisfy the existence checks.
 */
package com.b01t.pdfeditor

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PdfPrint
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import com.tom_roush.pdfbox.pdmodel.PDDocument
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream

/** android.print.PdfPrint: lays out a print adapter's document and writes it into a PDF file. */
@RunWith(RobolectricTestRunner::class)
class PdfPrintTest {

    /**
     * Does what a WebView's print adapter does with a rendered page: reports the layout, then
     * writes a PDF of the given pages into the destination (or fails as asked).
     */
    class SmallPdfAdapter(
        private val pages: Int,
        private val failLayout: Boolean = false,
        private val failWrite: Boolean = false
    ) : PrintDocumentAdapter() {
        /**
         * Both fields stay null until PdfPrint reaches the matching step, so a null writtenPages
         * shows that onWrite never ran.
         */
        var layoutAttributes: PrintAttributes? = null
        var writtenPages: Array<out PageRange>? = null

        override fun onLayout(
            oldAttributes: PrintAttributes?, newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?
        ) {
            // Recorded before any failure, so the first test can check with assertSame that
            // PdfPrint passed its own attributes object, not a copy.
            layoutAttributes = newAttributes
            if (failLayout) {
                callback.onLayoutFailed("no layout")
            } else {
                // The second argument reports that the layout changed; the page count set here is
                // the count the written file must hold.
                callback.onLayoutFinished(PrintDocumentInfo.Builder("doc").setPageCount(pages).build(), true)
            }
        }

        override fun onWrite(
            pageRanges: Array<out PageRange>, destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal?, callback: WriteResultCallback
        ) {
            writtenPages = pageRanges
            val context = RuntimeEnvironment.getApplication()
            // Each write renders a fresh temporary PDF in the cache folder with exactly the
            // adapter's page count.
            val source = TestSupport.makePdf(File.createTempFile("render", ".pdf", context.cacheDir), pages)
            // The destination belongs to the caller, which closes it once the write is reported.
            val out = FileOutputStream(destination.fileDescriptor)
            if (failWrite) {
                // Only the first 10 bytes are written before the failure is reported, so a
                // truncated file sits at the destination, and the second test requires that no
                // file is left afterwards.
                out.write(source.readBytes(), 0, 10)
                callback.onWriteFailed("disk full")
            } else {
                out.write(source.readBytes())
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }
        }
    }

    class Result : PdfPrint.CallbackPrint {
        var path: String? = null
        /**
         * A count rather than a flag, so one Result shared by both prints in the second test can
         * show that each failure was reported exactly once.
         */
        var failures = 0
        override fun success(path: String) {
            this.path = path
        }

        override fun onFailure() {
            failures++
        }
    }

    companion object {
        /**
         * A4 at 600 by 600 dpi with no margins; each call builds a new object.
         */
        fun attributes(): PrintAttributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
    }

    private lateinit var dir: File

    @Before
    fun setUp() {
        TestSupport.startHost()
        dir = File(RuntimeEnvironment.getApplication().cacheDir, "printed/out")
        // Deleting the parent folder means the first test passes only if print creates both levels
        // of the nested output folder itself.
        dir.parentFile!!.deleteRecursively()
    }

    @Test
    fun printLaysOutWithTheAttributesAndWritesAllPagesIntoTheFile() {
        val attributes = attributes()
        val adapter = SmallPdfAdapter(3)
        val result = Result()

        PdfPrint(attributes).print(adapter, dir, "doc.pdf", result)

        assertSame(attributes, adapter.layoutAttributes)
        assertArrayEquals(arrayOf(PageRange.ALL_PAGES), adapter.writtenPages)
        val file = File(dir, "doc.pdf")
        assertEquals(file.absolutePath, result.path)
        assertEquals(0, result.failures)
        // Loading the file with PDFBox checks that it is a readable PDF with three pages, not just
        // that it exists.
        PDDocument.load(file).use { assertEquals(3, it.numberOfPages) }
    }

    @Test
    fun failedLayoutOrWriteReportsFailureAndLeavesNoFile() {
        val noLayout = SmallPdfAdapter(1, failLayout = true)
        val result = Result()
        PdfPrint(attributes()).print(noLayout, dir, "a.pdf", result)
        // Still null, so the adapter was never asked to write after its layout failed.
        assertNull(noLayout.writtenPages)
        assertFalse(File(dir, "a.pdf").exists())

        PdfPrint(attributes()).print(SmallPdfAdapter(1, failWrite = true), dir, "b.pdf", result)
        assertFalse(File(dir, "b.pdf").exists())

        // Result is shared across both prints, so these checks cover both of them: no success path
        // was reported at all, and each print reported one failure.
        assertNull(result.path)
        assertEquals(2, result.failures)
    }
}
