/*
 * Stand-in for MuPDF's reader listener (see MuPDFCore.kt): what MuPDFReaderView reports.
 */
package com.artifex.mupdfdemo

interface MuPDFReaderViewListener {
    fun onHit(item: Hit?)
    fun onMoveToChild(pageNumber: Int)
    fun onTapMainDocArea()
    fun onDocMotion()
}
