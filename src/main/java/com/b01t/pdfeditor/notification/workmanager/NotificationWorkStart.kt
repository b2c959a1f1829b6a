/*
 * Runs as a WorkManager worker: doWork reads the app name and a reminder message from resources,
 * then hands them to the showNotification extension with an intent from createSplashIntent and an
 * id taken from BaseApplication.instance.generateUniqueId.
 */
package com.b01t.pdfeditor.notification.workmanager

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.dialogs.createSplashIntent
import app.dialogs.showNotification
import com.b01t.pdfeditor.R
import com.b01t.pdfeditor.application.BaseApplication

/**
 * The reminder MainActivity schedules: posts a notification whose tap opens the splash screen.
 */
class NotificationWorkStart(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        applicationContext.showNotification(
            applicationContext.packageName + "SCHEDULED",
            BaseApplication.instance.generateUniqueId(),
            applicationContext.getString(R.string.app_name),
            applicationContext.getString(R.string.scheduled_notification_message),
            applicationContext.createSplashIntent()
        )
        // Success is returned once showNotification returns, so this worker never asks WorkManager
        // for a retry or reports a failure itself.
        return Result.success()
    }
}
