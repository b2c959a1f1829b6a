/*
 * Robolectric tests that drive the home screen through real activity launches. Each test starts
 * the splash activity, takes the intent it fires and builds MainActivity from it, then clicks
 * views and reads the next started intent, the latest dialog or the stored preferences. Shared
 * state is reset around every test: setUp grants the notification permission so home asks for
 * nothing, and tearDown stops any local HTTP server and clears the paid flags that the purchase
 * test sets. The ad tests run a small HTTP server on the loopback address that records each query
 * string. The reminder tests shift the default time zone to fake the local clock.
 */
package com.b01t.pdfeditor

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import app.dialogs.AppConstants
import app.dialogs.getMinutesUntilWindow
import billing.BillingStandIn
import com.b01t.pdfeditor.activities.DemoActivity
import com.b01t.pdfeditor.activities.MainActivity
import com.b01t.pdfeditor.activities.MyWorkActivity
import com.b01t.pdfeditor.activities.PdfToolsActivity
import com.b01t.pdfeditor.activities.SettingActivity
import com.b01t.pdfeditor.activities.ShowAllPdfListActivity
import com.b01t.pdfeditor.activities.SplashActivity
import com.b01t.pdfeditor.notification.workmanager.NotificationWorkStart
import com.common.module.storage.AppPref
import com.module.activities.ExitActivity
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.util.Collections
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/** The home screen's tiles, toolbar, back, scheduled notification and server ad screen. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use reads AppPref.instance at that moment
     * instead of when the test object is built.
     */
    private val prefs get() = AppPref.instance.sharedPreferences
    /**
     * Set only by serveAds. tearDown stops it so the port is free for the next test, and a test
     * may stop it early and null it to make the fetch fail.
     */
    private var server: HttpServer? = null

    @Before
    fun setUp() {
        TestSupport.startHost()
        // Notifications were allowed earlier, so home asks for nothing on start.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        // stop(0) closes the server at once without waiting for open exchanges to finish.
        server?.stop(0)
        // The purchase test sets both flags. Resetting them keeps every later test starting
        // unpaid, whatever order JUnit runs the tests in.
        BillingStandIn.answersPaid = false
        AppConstants.adFreePurchased = false
    }

    /** The launcher, then the home screen it opens. */
    private fun startApp(): MainActivity {
        // setup() takes the splash through create, start and resume. The home intent it then
        // launches is taken off the queue and handed to openHome, so home starts with the extras
        // the splash puts.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        return openHome(shadowOf(splash).nextStartedActivity)
    }

    private fun openHome(intent: Intent): MainActivity {
        // Building from a given intent lets callers reopen home from any screen's intent, as the
        // demo test does with the intent its Skip button fires.
        val home = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        TestSupport.idle()
        return home
    }

    private fun click(activity: Activity, id: Int) {
        // The id must be in the activity's current layout; a missing view throws here rather than
        // letting the test pass without a click.
        activity.findViewById<View>(id).performClick()
        TestSupport.idle()
    }

    /**
     * nextStartedActivity removes the intent from Robolectric's queue, so each call sees a later
     * start. Null means nothing more was started since the last call.
     */
    private fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** The ad server on this machine (the ad_base_url setting): answers GET /app/getAds with the body. */
    private fun serveAds(body: String): MutableList<String> {
        // Synchronized because the server's handler thread appends while the test thread reads
        // size and first().
        val queries = Collections.synchronizedList(ArrayList<String>())
        // Fixed loopback port 18080; a backlog of 0 lets the system choose the queue length. The
        // server is stored in the field before start so tearDown can stop it even if a later
        // assertion fails.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 18080), 0).apply {
            createContext("/app/getAds") { exchange ->
                queries.add(exchange.requestURI.query)
                val bytes = body.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                // The length sent is the byte count, not the character count, so bodies with
                // non-ASCII text still arrive whole.
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        return queries
    }

    @Test
    fun tilesOpenTheirScreensWithAccessGranted() {
        val home = startApp()

        // Access is granted in this test, so each tile starts its screen directly. Each
        // nextStarted call consumes that tile's intent before the next click.
        click(home, R.id.rlPdfEditor)
        assertEquals(ShowAllPdfListActivity::class.java.name, nextStarted(home)?.component?.className)
        click(home, R.id.clPdfTools)
        assertEquals(PdfToolsActivity::class.java.name, nextStarted(home)?.component?.className)
        click(home, R.id.clMyPdf)
        val myWork = nextStarted(home)
        assertEquals(MyWorkActivity::class.java.name, myWork?.component?.className)
        // Only the My PDF tile's intent carries this flag; MyWorkActivityTest checks how the flag
        // changes what back does there.
        assertTrue(myWork!!.getBooleanExtra("isComeFromMainActivity", false))
    }

    @Test
    fun tileWithAccessRefusedAsksThenOpensOnceGrantedInSettings() {
        // Access is refused before home starts, so the first tile tap meets the access check.
        TestSupport.setAllFilesAccess(false)
        val home = startApp()

        click(home, R.id.rlPdfEditor)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Null here means the tap started nothing while the dialog was up.
        assertNull(nextStarted(home))

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        val settings = nextStarted(home)!!
        // The positive button leads to the system page for all-files access, addressed to this
        // package by a package: URI.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        // Back from settings still without access: the dialog shows again and nothing opens.
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null)
        TestSupport.idle()
        // The identity check shows that a fresh dialog was built, rather than the old one staying
        // on screen.
        assertTrue(ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog().isShowing)
        assertNull(nextStarted(home))

        // Granted there: the screen opens.
        TestSupport.setAllFilesAccess(true)
        // The same settings intent is fed back as the result. With access now granted, home opens
        // the tile's screen that was asked for.
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null)
        TestSupport.idle()
        assertEquals(ShowAllPdfListActivity::class.java.name, nextStarted(home)?.component?.className)
    }

    @Test
    fun toolbarOpensSettingsAndRateDialogOpensStorePage() {
        val home = startApp()

        click(home, R.id.ivEnd)
        assertEquals(SettingActivity::class.java.name, nextStarted(home)?.component?.className)

        click(home, R.id.ivRateHome)
        val dialog = ShadowDialog.getLatestDialog()
        // Rate now closes the rate dialog and starts the store page, which is checked through the
        // market: URI for this package.
        dialog.findViewById<View>(R.id.tvRateNow).performClick()
        TestSupport.idle()
        assertFalse(dialog.isShowing)
        val store = nextStarted(home)!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${app.packageName}", store.dataString)
    }

    @Test
    fun adFreeOfflineShowsNoInternetDialog() {
        // Offline, the ad-free icon shows a dialog that has a close icon but no buy button.
        TestSupport.setOnline(false)
        val home = startApp()

        click(home, R.id.ivInApp)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertNull(dialog.findViewById<View>(R.id.tvBuyAdFree))
        assertNotNull(dialog.findViewById<View>(R.id.ivClose))
    }

    @Test
    fun adFreePurchaseKeepsAdsUntilTheStoreAnswersPaid() {
        // The deprecated setter is suppressed; it gives the app an installer package name before
        // home starts.
        @Suppress("DEPRECATION")
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        TestSupport.setOnline(true)
        val home = startApp()

        click(home, R.id.ivInApp)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.tvBuyAdFree).performClick()
        TestSupport.idle()

        // First attempt: BillingStandIn.answersPaid is still false, so the buy tap closes the
        // dialog but stores neither the remove-ads nor the pending flag, and the icon stays.
        assertFalse(dialog.isShowing)
        assertFalse(prefs.getBoolean("REMOVE_ADS_KEY", false))
        assertFalse(prefs.getBoolean("IS_PURCHASE_PENDING", false))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.ivInApp).visibility)

        // Only this test's own call makes the billing stand-in answer paid.
        BillingStandIn.answersPaid = true
        click(home, R.id.ivInApp)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvBuyAdFree).performClick()
        TestSupport.idle()

        // Now paid: remove-ads is stored, the in-memory flag is set, and both the icon and the ad
        // container are gone.
        assertTrue(prefs.getBoolean("REMOVE_ADS_KEY", false))
        assertTrue(AppConstants.adFreePurchased)
        assertEquals(View.GONE, home.findViewById<View>(R.id.ivInApp).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.flAdContainer).visibility)
    }

    @Test
    fun pendingPurchaseShowsPendingDialogOnStart() {
        // A pending purchase is stored before home starts. apply() updates the in-memory
        // preferences at once, so the start sees the flag.
        prefs.edit().putBoolean("IS_PURCHASE_PENDING", true).apply()
        startApp()

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // tvBuy is found only in the pending-purchase dialog's layout, which tells it apart from
        // other dialogs.
        assertNotNull(dialog.findViewById<View>(R.id.tvBuy))
    }

    @Test
    fun backOpensExitScreenWhichLeavesOrStays() {
        val home = startApp()

        // Back does not finish home; it starts the exit screen and leaves home running.
        home.onBackPressed()
        val exitIntent = nextStarted(home)!!
        assertEquals(ExitActivity::class.java.name, exitIntent.component?.className)
        assertFalse(home.isFinishing)

        // The same exit intent builds two separate exit screens, one for each choice.
        val stay = Robolectric.buildActivity(ExitActivity::class.java, exitIntent).setup().get()
        click(stay, R.id.tvStay)
        assertTrue(stay.isFinishing)
        assertFalse(home.isFinishing)
        // Stay only finishes the exit screen and starts nothing.
        assertNull(nextStarted(stay))

        val leave = Robolectric.buildActivity(ExitActivity::class.java, exitIntent).setup().get()
        click(leave, R.id.tvExit)
        assertTrue(leave.isFinishing)
    }

    /** Runs [block] with the default time zone set so that it is 30 s before [minutes] past midnight. */
    private fun <T> atLocalTime(minutes: Long, block: () -> T): T {
        // Kept so the finally block restores it even if block throws.
        val zone = TimeZone.getDefault()
        val day = TimeUnit.DAYS.toMillis(1)
        // The offset is the target local time, minus 30 s, minus the current UTC time of day. E.g.
        // minutes = 450 (07:30) at 10:00:00 UTC: 27,000,000 − 30,000 − 36,000,000 = −9,030,000 ms,
        // so the local clock reads 07:29:30.
        var offset = TimeUnit.MINUTES.toMillis(minutes) - 30_000 - System.currentTimeMillis() % day
        // Folds the offset into ±12 h so it fits the Int that SimpleTimeZone takes. Adding or
        // removing a whole day changes only the date, not the clock time.
        if (offset > day / 2) offset -= day else if (offset < -day / 2) offset += day
        // SimpleTimeZone built this way has no daylight saving rule, so the offset holds for the
        // whole block.
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "test"))
        try {
            return block()
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun reminderDelayCountsToTheNextWindowBoundary() {
        // Before 09:00 to 09:00; between 09:00 and 21:00 to 21:00; after 21:00 to 09:00 the next day.
        assertEquals(90L, atLocalTime(7 * 60 + 30) { getMinutesUntilWindow() })
        assertEquals(278L, atLocalTime(16 * 60 + 22) { getMinutesUntilWindow() })
        assertEquals(630L, atLocalTime(22 * 60 + 30) { getMinutesUntilWindow() })
    }

    @Test
    fun scheduledNotificationRunsAfterTheWindowDelayAndOpensSplash() {
        val workManager = WorkManagerImpl.getInstance(app)
        // Cancelling and pruning first leaves only the work this start enqueues, so single() below
        // finds exactly one entry. Each .result.get() blocks until its operation is done.
        workManager.cancelAllWork().result.get()
        workManager.pruneWork().result.get()
        // Home starts at 22:30 local time, so the reminder should wait the 630 minutes worked out
        // in the test above.
        atLocalTime(22 * 60 + 30) { startApp() }
        val notifications = workManager.applicationContext.getSystemService(NotificationManager::class.java)
        // Scheduling alone posts no notification.
        assertTrue(notifications.activeNotifications.isEmpty())

        val work = workManager.getWorkInfosByTag(NotificationWorkStart::class.java.name).get()
            .single { it.state == WorkInfo.State.ENQUEUED }
        var delay = 0L
        // WorkManager keeps its specs in a Room database, which by default refuses queries on the
        // main thread, so the spec is read on another thread. join() makes the write to delay
        // visible before the assertion.
        Thread { delay = workManager.workDatabase.workSpecDao().getWorkSpec(work.id.toString()).initialDelay }
            .apply { start(); join() }
        assertEquals(TimeUnit.MINUTES.toMillis(630), delay)

        // The delay is over: WorkManager runs the worker.
        workManager.processor.startWork(work.id.toString())
        TestSupport.waitUntil { notifications.activeNotifications.isNotEmpty() }

        val notification = notifications.activeNotifications.single().notification
        assertEquals("Scheduled notification", notifications.getNotificationChannel(notification.channelId).name)
        // The content intent is a PendingIntent; its shadow exposes the wrapped intent, which must
        // start the splash screen.
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, opens.component?.className)
    }

    @Test
    fun serverAdOpensDemoScreenWhoseButtonsWork() {
        // buttonText holds the heading and the button label split by ##, as the two text checks
        // below show.
        val queries = serveAds(
            """{"changeStatus":{"appLogo":null,"description":"Scan papers to PDF",""" +
                """"buttonText":"Try our scanner##Install","playStoreUrl":"https://play.google.com/store/apps/details?id=demo.scanner"}}"""
        )
        val home = startApp()
        var demoIntent: Intent? = null
        // The fetch goes over HTTP, so the test polls until home starts the demo screen; home
        // finishes itself when it does.
        TestSupport.waitUntil { demoIntent = nextStarted(home); demoIntent != null }
        assertEquals(DemoActivity::class.java.name, demoIntent!!.component?.className)
        assertTrue(home.isFinishing)
        // The first request carries only the app key taken from resources.
        assertEquals("appKey=${app.getString(R.string.ad_app_key)}", queries.first())

        val demo = Robolectric.buildActivity(DemoActivity::class.java, demoIntent).setup().get()
        assertEquals("Scan papers to PDF", demo.findViewById<TextView>(R.id.tvDescription).text.toString())
        assertEquals("Try our scanner", demo.findViewById<TextView>(R.id.tvHeading).text.toString())
        assertEquals("Install", demo.findViewById<TextView>(R.id.tvNavigate).text.toString())

        click(demo, R.id.tvNavigate)
        val store = nextStarted(demo)!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=demo.scanner", store.dataString)

        // Skip finishes the demo and starts home again.
        click(demo, R.id.tvSkip)
        assertTrue(demo.isFinishing)
        val back = nextStarted(demo)!!
        assertEquals(MainActivity::class.java.name, back.component?.className)

        // Home opened from the demo stays, though the server still has the ad.
        val again = openHome(back)
        // The second query shows that the reopened home fetched again. The ten idle-and-sleep
        // rounds give a late answer time to start something before the check that nothing was
        // started.
        TestSupport.waitUntil { queries.size == 2 }
        repeat(10) { TestSupport.idle(); Thread.sleep(50) }
        assertNull(nextStarted(again))
        assertFalse(again.isFinishing)
    }

    @Test
    fun serverAdWithoutDataOrUnreachableKeepsHome() {
        // An earlier fetch had found an ad; now the server answers without one.
        prefs.edit().putBoolean("isStatusChanged", true).apply()
        serveAds("{}")
        val home = startApp()
        // Polls until home stores false for isStatusChanged, the sign that the empty answer was
        // handled. The default of true keeps the wait going while the key is absent.
        TestSupport.waitUntil { !prefs.getBoolean("isStatusChanged", true) }
        TestSupport.idle()
        assertNull(nextStarted(home))
        assertFalse(home.isFinishing)

        // No server at all: the fetch fails and home stays.
        server?.stop(0)
        server = null
        val offline = startApp()
        // With no server the connection fails. About a second of idling gives that failure time to
        // reach home before the checks that home stayed.
        repeat(20) { TestSupport.idle(); Thread.sleep(50) }
        assertNull(nextStarted(offline))
        assertFalse(offline.isFinishing)
    }
}
