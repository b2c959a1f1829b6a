/*
 * Orders entries by dateModified, and the activity applies it right after loading; it compares the
 * same way as DateModifiedDescOrderComparator.
 */
package com.b01t.pdfeditor.activities

import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel
import java.util.Comparator

/**
 * Newest first, because the arguments are swapped.
 */
class DateModifiedDescComparator : Comparator<ShowAllPdfModel> {
    override fun compare(o1: ShowAllPdfModel, o2: ShowAllPdfModel): Int {
        return compareValues(
            o2.dateModified,
            o1.dateModified
        )
    }
}
