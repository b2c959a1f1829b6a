/*
 * Opens the info screen, checks that its toolbar shows the info_screen string, and checks that
 * tapping the back arrow finishes the screen.
 */
package com.b01t.pdfeditor

import android.view.View
import android.widget.TextView
import com.b01t.pdfeditor.activities.InfoScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The info screen shows its title and its back arrow returns. */
@RunWith(RobolectricTestRunner::class)
class InfoScreenActivityTest {

    @Before
    fun setUp() {
        TestSupport.startHost()
    }

    @Test
    fun showsTitleAndBackArrowReturns() {
        val activity = Robolectric.buildActivity(InfoScreenActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.info_screen),
            activity.findViewById<TextView>(R.id.tvToolbarTitle).text.toString())
        // The back arrow finishes the screen directly, with no dialog in between.
        activity.findViewById<View>(R.id.ivBackArrow).performClick()
        assertTrue(activity.isFinishing)
    }
}
