/*
 * Clicks the four tiles of a Robolectric-built PdfToolsActivity and reads each started screen
 * through TestSupport.nextScreen. With all-files access granted, every tile must open its own tool
 * directly. Without access, a tile shows an AlertDialog: its negative button starts nothing, and
 * its positive button opens the system all-files-access settings. The tool opens only after access
 * is granted and the settings result comes back. The click helper runs TestSupport.idle after each
 * click so that posted work has finished before the assertions run.
 */
package com.b01t.pdfeditor

import android.app.Activity
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.b01t.pdfeditor.activities.CreatePdfCreateformActivity
import com.b01t.pdfeditor.activities.MergePdfActivity
import com.b01t.pdfeditor.activities.PdfToolsActivity
import com.b01t.pdfeditor.activities.RemovePagePdfListActivity
import com.b01t.pdfeditor.activities.SplitPdfListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The PDF tools hub: each of its four tiles opens its tool through the storage-access check. */
@RunWith(RobolectricTestRunner::class)
class PdfToolsActivityTest {

    @Before
    fun setUp() {
        TestSupport.startHost()
    }

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        TestSupport.idle()
    }

    @Test
    fun eachTileOpensItsToolWithAccessGranted() {
        val hub = Robolectric.buildActivity(PdfToolsActivity::class.java).setup().get()
        // A linked map keeps insertion order, so the tiles are clicked in a fixed order and each
        // assertion reads the screen started by the click just before it.
        val tools = linkedMapOf(
            R.id.clMergePdf to MergePdfActivity::class.java,
            R.id.clSplitPdf to SplitPdfListActivity::class.java,
            R.id.clRemovePage to RemovePagePdfListActivity::class.java,
            R.id.clCreatePdf to CreatePdfCreateformActivity::class.java
        )
        for ((tile, tool) in tools) {
            click(hub, tile)
            assertEquals(tool.name, TestSupport.nextScreen(hub)?.component?.className)
        }
    }

    @Test
    fun withoutAccessTileAsksAndOpensToolOnceGrantedInSettings() {
        // Access is turned off before the hub is created, so every tile goes through the
        // permission dialog.
        TestSupport.setAllFilesAccess(false)
        val hub = Robolectric.buildActivity(PdfToolsActivity::class.java).setup().get()

        // Skip leaves the tool closed.
        click(hub, R.id.clRemovePage)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        TestSupport.idle()
        assertNull(shadowOf(hub).nextStartedActivity)

        click(hub, R.id.clRemovePage)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        // The !! fails the test if the positive button started nothing.
        val settings = shadowOf(hub).nextStartedActivity!!
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)

        // Access is granted before the result is delivered, so the state the hub checks on return
        // already allows the tool; the RESULT_OK sent next is the settings screen's reply.
        TestSupport.setAllFilesAccess(true)
        shadowOf(hub).receiveResult(settings, Activity.RESULT_OK, null)
        TestSupport.idle()
        assertEquals(RemovePagePdfListActivity::class.java.name, TestSupport.nextScreen(hub)?.component?.className)
    }
}
