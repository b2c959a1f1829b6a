package com.b01t.pdfeditor.activities

import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel
import java.util.Comparator

/**
 * Newest first, because the arguments are swapped. Elements must be non-null ShowAllPdfModel or
 * the cast throws.
 */
class DateModifiedDescComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        return compareValues(
            (o2 as ShowAllPdfModel).dateModified,
            (o1 as ShowAllPdfModel).dateModified
        )
    }
}
