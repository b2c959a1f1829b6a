/*
 * Orders PDF list entries by dateModified through compareValues, which puts a null value before
 * any non-null one; sort option 2 uses it.
 */
package com.b01t.pdfeditor.activities

import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel
import java.util.Comparator

/**
 * Oldest first.
 */
class DateModifiedAscComparator : Comparator<ShowAllPdfModel> {
    override fun compare(o1: ShowAllPdfModel, o2: ShowAllPdfModel): Int {
        return compareValues(
            o1.dateModified,
            o2.dateModified
        )
    }
}
