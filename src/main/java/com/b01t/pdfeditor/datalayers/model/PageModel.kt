/*
 * Holds one page's number, its rendered bitmap and whether it is selected.
 */
package com.b01t.pdfeditor.datalayers.model

import android.graphics.Bitmap

class PageModel(var pageNumber: Int, var page: Bitmap, var isSelected: Boolean)
