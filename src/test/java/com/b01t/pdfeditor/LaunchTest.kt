/*
 * Starts the app as a user would: SplashActivity must finish itself and start MainActivity, and
 * MainActivity is then built from that same intent. The tests check the home heading and the
 * IS_FROM_PLAY_STORE preference, which decides whether the ad-free icon shows. shownTexts walks
 * the view tree to print what a user would see.
 */
package com.b01t.pdfeditor

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.b01t.pdfeditor.activities.MainActivity
import com.b01t.pdfeditor.activities.SplashActivity
import com.b01t.pdfeditor.application.BaseApplication
import com.common.module.storage.AppPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's own start, from BaseApplication through the launcher to the home screen. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.startHost()
    }

    /** Runs the launcher and opens the screen it starts. */
    private fun startApp(): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash finishes during its own setup, with no wait in between.
        assertTrue(splash.isFinishing)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // Built from the splash's intent, so the home screen gets the same extras.
        val home = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        TestSupport.idle()
        return home
    }

    /** The texts a user sees on the screen, in layout order. */
    private fun shownTexts(view: View): List<String> = when {
        // A hidden view hides its whole subtree, so none of its texts count.
        view.visibility != View.VISIBLE -> emptyList()
        // Buttons are TextViews too; empty texts are left out.
        view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun launcherOpensHomeScreenWithItsHeading() {
        assertTrue(app is BaseApplication)
        val home = startApp()
        // Printed to the test output only; nothing is asserted on it.
        println("First screen shows: " + shownTexts(home.window.decorView).joinToString(" | "))

        assertEquals("PDF Editor and Tools", home.findViewById<TextView>(R.id.tvHomeHeading).text.toString())
        // Under Robolectric no store installed the app: the flag is stored false and the ad-free icon stays hidden.
        assertFalse(AppPref.instance.sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", true))
        assertEquals(View.GONE, home.findViewById<View>(R.id.ivInApp).visibility)
    }

    @Test
    fun storeInstallShowsTheAdFreeIcon() {
        // Records the store's package as this app's installer, so the start-up check sees a store
        // install.
        @Suppress("DEPRECATION")
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        val home = startApp()

        // After start-up the flag is stored true, and the ad-free icon becomes visible.
        assertTrue(AppPref.instance.sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.ivInApp).visibility)
    }
}
