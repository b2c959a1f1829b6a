/*
 * Stand-in for MuPDF's document core (a native library that no registry here serves). It hands the
 * document work to pdfbox-android: it opens the PDF at path, unlocks it with a password, counts its
 * pages, finds the text on a page, save() writes the document with its annotations back to path,
 * and onDestroy() closes it.
 */
package com.artifex.mupdfdemo

import android.content.Context
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import java.io.ByteArrayOutputStream
import java.io.File

class MuPDFCore(context: Context, private val path: String) {

    private var password: String? = null

    /** Null while the file still needs its password. */
    internal var document: PDDocument? = null
        private set

    init {
        PDFBoxResourceLoader.init(context.applicationContext)
        try {
            document = load("")
        } catch (_: InvalidPasswordException) {
        }
    }

    // Read into memory, so that save() can write over the same file.
    private fun load(password: String) = PDDocument.load(File(path).readBytes(), password)

    fun needsPassword(): Boolean = document == null

    fun authenticatePassword(password: String): Boolean {
        document = try {
            load(password)
        } catch (_: InvalidPasswordException) {
            return false
        }
        this.password = password
        return true
    }

    fun countPages(): Int = document?.numberOfPages ?: 0

    /** Releases the open document. */
    fun onDestroy() {
        document?.close()
    }

    /** Writes the document to its file; one opened with a password stays locked by it. */
    fun save() {
        val document = document ?: return
        password?.let { document.protect(StandardProtectionPolicy(it, it, document.currentAccessPermission)) }
        val out = ByteArrayOutputStream()
        document.save(out)
        File(path).writeBytes(out.toByteArray())
    }

    internal fun page(index: Int): PDPage = document!!.getPage(index)

    /** Every glyph shown on the page, in content order. */
    internal fun textPositions(index: Int): List<TextPosition> {
        val positions = ArrayList<TextPosition>()
        val stripper = object : PDFTextStripper() {
            override fun processTextPosition(text: TextPosition) {
                positions.add(text)
            }
        }
        stripper.startPage = index + 1
        stripper.endPage = index + 1
        stripper.getText(document)
        return positions
    }
}
