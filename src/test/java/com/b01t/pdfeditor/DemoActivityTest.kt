/*
 * Writes a data file with a fixed JSON payload, opens the demo screen and checks how the payload's
 * button text is split between the button and the heading.
 */
package com.b01t.pdfeditor

import android.widget.TextView
import app.dialogs.writeDataFile
import com.b01t.pdfeditor.activities.DemoActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The demo screen's button text rule: without one "##" the whole text goes on the button. */
@RunWith(RobolectricTestRunner::class)
class DemoActivityTest {

    @Before
    fun setUp() {
        TestSupport.startHost()
    }

    @Test
    fun buttonTextWithoutSeparatorStaysWholeOnTheButton() {
        // The buttonText ends with "##" and has nothing after it. The test expects the whole
        // string on tvNavigate and an empty tvHeading.
        writeDataFile(
            RuntimeEnvironment.getApplication(),
            """{"changeStatus":{"description":"Scan papers","buttonText":"Install##","playStoreUrl":"https://example.org/app"}}"""
        )
        // Built after the data file is written, so the screen reads this payload during setup.
        val demo = Robolectric.buildActivity(DemoActivity::class.java).setup().get()

        assertEquals("Install##", demo.findViewById<TextView>(R.id.tvNavigate).text.toString())
        assertEquals("", demo.findViewById<TextView>(R.id.tvHeading).text.toString())
    }
}
