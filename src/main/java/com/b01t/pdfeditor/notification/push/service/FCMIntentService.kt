/*
 * Turns incoming Firebase push messages into local notifications. onMessageReceived stores a
 * channel ID and a time-based notification ID in fields, then passes the message to
 * sendOtherNotification, which reads them. That method picks the tap target from the ads flag and
 * posts only when the payload has a title and body and ads have not been removed.
 */
package com.b01t.pdfeditor.notification.push.service

import android.content.Intent
import app.dialogs.showNotification
import com.b01t.pdfeditor.activities.SplashActivity
import com.b01t.pdfeditor.application.BaseApplication
import com.common.module.storage.AppPref
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Date
import java.util.Random

class FCMIntentService : FirebaseMessagingService() {
    private var notificationId: Int = 0
    private var channelId: String? = null

    override fun onMessageReceived(message: RemoteMessage) {

        channelId = packageName + "PUSH"
        var id: Int
        try {
            // Whole seconds since the epoch, fitted into Int range; the fallback picks from 10 to
            // 9008.
            id = ((Date().time / 1000L) % Int.MAX_VALUE).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            id = Random().nextInt(8999) + 10
        }
        notificationId = id
        sendOtherNotification(message)

    }

    private fun sendOtherNotification(message: RemoteMessage) {

        // Messages without a notification payload, such as data-only ones, produce nothing.
        message.notification ?: return
        val title: String? = message.notification?.title
        val body: String? = message.notification?.body
        // Stays true if reading the ads flag throws, so the splash screen still opens on tap.
        var openSplash = true
        try {
            openSplash = BaseApplication.isAdsEnabled
        } catch (e: ExceptionInInitializerError) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
        }
        // When not opening the splash screen, an empty Intent is passed instead.
        val callIntent = if (openSplash) {
            Intent(applicationContext, SplashActivity::class.java)
        } else {
            Intent()
        }

        // no notification once ads have been removed
        if (!AppPref.instance.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            // A missing title or body skips the notification entirely.
            if (channelId != null && title != null && body != null) {
                showNotification(
                        channelId!!,
                        notificationId,
                        title,
                        body,
                        callIntent
                )
            }
        }

    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

    }
}
