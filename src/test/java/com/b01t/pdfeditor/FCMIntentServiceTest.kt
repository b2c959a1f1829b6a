/*
 * Feeds FCMIntentService a RemoteMessage built from a Bundle and reads back what was posted to the
 * NotificationManager. A message needs both a title and a body to be posted, and is dropped once
 * REMOVE_ADS_KEY is set. Preferences are cleared before each test, so the ad flag starts unset.
 */
package com.b01t.pdfeditor

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import com.b01t.pdfeditor.activities.SplashActivity
import com.b01t.pdfeditor.notification.push.service.FCMIntentService
import com.common.module.storage.AppPref
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FCMIntentServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.startHost()
        AppPref.instance.sharedPreferences.edit().clear().commit()
    }

    private fun receive(title: String?, body: String?): List<Notification> {
        val bundle = Bundle()
        // "gcm.n.e" set to "1" marks the bundle as carrying a notification payload, so the gcm.n
        // title and body keys are read as its title and body.
        bundle.putString("gcm.n.e", "1")
        title?.let { bundle.putString("gcm.n.title", it) }
        body?.let { bundle.putString("gcm.n.body", it) }
        // The service is built by Robolectric, and the message is delivered by calling the handler
        // directly.
        Robolectric.setupService(FCMIntentService::class.java).onMessageReceived(RemoteMessage(bundle))
        // Returns every notification posted so far in the test, so an empty list also shows that
        // earlier calls posted nothing.
        return shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    }

    @Test
    fun messageWithTitleAndBodyPostsNotificationThatOpensSplash() {
        val notification = receive("New tools", "Try the PDF tools").single()
        assertEquals("com.b01t.pdfeditorPUSH", notification.channelId)
        assertEquals("New tools", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Try the PDF tools", notification.extras.getString(Notification.EXTRA_TEXT))
        // The notification's tap action is a PendingIntent whose saved intent names
        // SplashActivity.
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, opened.component?.className)
    }

    @Test
    fun noNotificationWithoutTitleOrBodyOrOnceAdsAreRemoved() {
        assertTrue(receive(null, "Try the PDF tools").isEmpty())
        assertTrue(receive("New tools", null).isEmpty())
        AppPref.instance.sharedPreferences.edit().putBoolean("REMOVE_ADS_KEY", true).commit()
        assertTrue(receive("New tools", "Try the PDF tools").isEmpty())
    }
}
