/*
 * Callback reporting whether an ad finished loading, as a single boolean.
 */
package com.b01t.pdfeditor.datalayers.serverad

interface OnAdLoaded {
    fun adLoad(isLoaded: Boolean)
}
