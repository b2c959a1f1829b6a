package android.print

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Prints a document adapter (e.g. a WebView's) straight into a PDF file, without the system print
 * dialog. It lives in android.print because the layout and write callbacks can only be built from
 * this package.
 */
class PdfPrint(private val printAttributes: PrintAttributes) {

    interface CallbackPrint {
        fun success(path: String)
        fun onFailure()
    }

    /**
     * Lays the document out with the attributes, then writes all of its pages into path/fileName.
     * A failed or cancelled layout or write removes the partial file and reports onFailure.
     */
    fun print(printAdapter: PrintDocumentAdapter, path: File?, fileName: String, callback: CallbackPrint) {
        val output = File(path, fileName)
        printAdapter.onLayout(null, printAttributes, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                val descriptor = try {
                    output.parentFile?.mkdirs()
                    ParcelFileDescriptor.open(
                        output,
                        ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_READ_WRITE
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onFailure()
                    return
                }
                printAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), descriptor, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<out PageRange>) {
                        descriptor.close()
                        callback.success(output.absolutePath)
                    }

                    override fun onWriteFailed(error: CharSequence?) {
                        fail()
                    }

                    override fun onWriteCancelled() {
                        fail()
                    }

                    private fun fail() {
                        descriptor.close()
                        output.delete()
                        callback.onFailure()
                    }
                })
            }

            override fun onLayoutFailed(error: CharSequence?) {
                callback.onFailure()
            }

            override fun onLayoutCancelled() {
                callback.onFailure()
            }
        }, null)
    }
}
