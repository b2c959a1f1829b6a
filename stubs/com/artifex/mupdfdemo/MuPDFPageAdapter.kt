/*
 * Stand-in for MuPDF's page adapter (see MuPDFCore.kt): it makes the view of each page for
 * MuPDFReaderView. The second argument, null from EditPdfActivity, is not used.
 */
package com.artifex.mupdfdemo

import android.content.Context

class MuPDFPageAdapter(private val context: Context, support: Any?, private val core: MuPDFCore) {

    val count: Int get() = core.countPages()

    fun getView(position: Int): MuPDFView = MuPDFView(context, core, position)
}
