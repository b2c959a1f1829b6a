/*
 * Top-level helpers used across the app: opening the splash screen, scanning MediaStore for PDFs,
 * timing a daily notification window, checking connectivity and install source, controlling the
 * keyboard and status bar, and posting notifications. Most are Context or Activity extensions that
 * act on the receiver and return at once. They share no state with each other except global values
 * in AppConstants (the window start hour and launch key are read, the screen size is written) and
 * the ads flag in AppPref. An Intent from createSplashIntent can be passed to showNotification,
 * whose PendingIntent then reopens the splash screen in a fresh task.
 */
package app.dialogs

import android.annotation.TargetApi
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.Point
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity

import com.b01t.pdfeditor.activities.SplashActivity
import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel
import com.common.module.storage.AppPref
import com.google.firebase.messaging.FirebaseMessaging
import com.module.R

import java.io.File
import java.text.DecimalFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

import logging.AppLogger

/**
 * NEW_TASK together with CLEAR_TASK wipes any existing task, so the splash screen becomes its
 * root; the boolean extra under AppConstants.notifLaunchKey marks this launch for the splash
 * screen to read.
 */
fun Context.createSplashIntent(): Intent {
    val notificationIntent = Intent(this, SplashActivity::class.java)
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    notificationIntent.putExtra(AppConstants.notifLaunchKey, true)
    return notificationIntent
}

/**
 * Only when the stored REMOVE_ADS_KEY flag is true is this device's Firebase Messaging token
 * deleted; a missing flag defaults to false and nothing happens.
 */
fun deleteTokenIfAdsRemoved() {
    val removeAds =
        AppPref.instance.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
    if (removeAds) {
        FirebaseMessaging.getInstance().deleteToken()
    }
}

/**
 * Replaces the contents of lstPdfList with the PDFs MediaStore reports on external storage,
 * ordered by title ascending. A row is kept only if the file on disk has nonzero length and no
 * ancestor directory is hidden. The size comes from the MediaStore column, turned into a string,
 * while the modification time is read from the file itself.
 */
fun Context.loadPdfFiles(lstPdfList: ArrayList<ShowAllPdfModel>) {
    var columnIndexData: Int
    var columnDisplayName: Int
    var columnTitle: Int
    var columnSize: Int
    // Clearing first means a null cursor leaves the caller with an empty list rather than stale
    // entries.
    lstPdfList.clear()
    val projection = arrayOf(
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.TITLE,
        MediaStore.Files.FileColumns.SIZE
    )
    // The selection is the literal clause mime_type IN ('application/pdf') with no selection
    // arguments, so only that exact MIME type matches.
    val selection = (MediaStore.Files.FileColumns.MIME_TYPE + " IN ('" + "application/pdf"
            + "')")
    val sortOrder = "${MediaStore.Files.FileColumns.TITLE} ASC"
    val filesContentUri: Uri = MediaStore.Files.getContentUri("external")
    val cursor: Cursor? = contentResolver.query(
        filesContentUri,
        projection,
        selection,
        null,
        sortOrder
    )
    if (cursor != null) cursor.use {
        // getColumnIndexOrThrow throws IllegalArgumentException if a projected column is absent;
        // the exception leaves the use block after the cursor is closed.
        columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
        columnDisplayName = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
        columnTitle = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE)
        columnSize = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
        // moveToFirst returns false on an empty result, so the loop is skipped and the list stays
        // empty.
        if (cursor.moveToFirst()) {
            do {
                var isParentFileHidden = false
                val strPathFile = cursor.getString(columnIndexData)
                val strDispName = cursor.getString(columnDisplayName)
                val strTitle = cursor.getString(columnTitle)
                val iSize = cursor.getInt(columnSize)
                val fileDoc = File(strPathFile)
                var parentFile: File? = fileDoc.parentFile
                // Walks up to the filesystem root; on Android File.isHidden is true for names
                // starting with a dot, so /sdcard/.trash/a.pdf is skipped because .trash is
                // hidden.
                while (parentFile != null) {
                    if (parentFile.isHidden) {
                        isParentFileHidden = true
                        break
                    }
                    parentFile = parentFile.parentFile
                }
                // A length of 0 also covers rows whose file no longer exists, since File.length
                // returns 0 for a missing file.
                if (fileDoc.length() > 0 && !isParentFileHidden) {
                    val lstSize = iSize.toString()
                    val dateModified = fileDoc.lastModified()
                    lstPdfList.add(
                        ShowAllPdfModel(
                            strPathFile,
                            strDispName,
                            strTitle,
                            lstSize,
                            dateModified,
                            false
                        )
                    )
                }
            } while (cursor.moveToNext())
        }
    }
}

/**
 * Returns the minutes until the next window boundary. The window starts today at hour
 * AppConstants.notificationWindowStartHour and ends 12 hours later; a lenient Calendar rolls
 * hours past 23 into the next day. Example: with start hour 9 at 10:30 the start has passed, so
 * the result is 21:00 − 10:30 = 630; at 22:30 the end has passed too, so it counts to 09:00 the
 * next day, also 630.
 */
fun getMinutesUntilWindow(): Long {
    val now: Calendar = Calendar.getInstance()

    // start and end of window
    val start: Calendar = Calendar.getInstance()
    start.set(Calendar.HOUR_OF_DAY, AppConstants.notificationWindowStartHour)
    start.set(Calendar.MINUTE, 0)
    start.set(Calendar.SECOND, 0)

    // ends 12 hours later
    val end: Calendar = Calendar.getInstance()
    end.set(Calendar.HOUR_OF_DAY, (AppConstants.notificationWindowStartHour + 12))
    end.set(Calendar.MINUTE, 0)
    end.set(Calendar.SECOND, 0)

    // time until the window starts
    var diffMs: Long = start.timeInMillis - now.timeInMillis

    if (diffMs <= 0) {
        // window has already started, count to its end instead
        diffMs = end.timeInMillis - now.timeInMillis
    }
    if (diffMs <= 0) {
        // window has also ended, count to tomorrow's start
        start.add(Calendar.DATE, 1)
        diffMs = start.timeInMillis - now.timeInMillis
    }
    // toMinutes truncates, so 630 minutes and 59 seconds yields 630.
    return TimeUnit.MILLISECONDS.toMinutes(diffMs)
}

/**
 * Returns true only when the active network advertises the INTERNET capability. With no active
 * network the capabilities are null and the result is false; any exception is printed and also
 * gives false.
 */
fun Context.isInternetConnected(): Boolean {
    try {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val caps = connectivityManager.getNetworkCapabilities(network)

        return caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (exception: Exception) {
        exception.printStackTrace()
    }
    return false
}

/**
 * Returns only the number, with no unit, scaled to megabytes above 1,048,576 bytes, kilobytes
 * above 1024 bytes, otherwise bytes, with at most two decimals. Example: 1,572,864 bytes gives
 * 1.5, while exactly 1024 bytes gives 1024. A directory or missing path throws
 * IllegalArgumentException.
 */
fun formatFileSize(file: File): String {
    val df: DecimalFormat = DecimalFormat("#.##")
    val sizeText: String

    if (!file.isFile) {
        throw IllegalArgumentException("Expected a file")
    }

    val length: Double = file.length().toDouble()

    if (length > (1024 * 1024)) {
        sizeText = df.format((length / (1024 * 1024)))
    } else if (length > 1024) {
        sizeText = df.format((length / 1024))
    } else {
        sizeText = df.format(length)
    }
    return sizeText
}

/**
 * Opens this app's system details page. A positive requestCode starts it for a result so
 * onActivityResult fires on return; zero or a negative value starts it plainly.
 */
fun Activity.openAppSettings(requestCode: Int = 0) {
    val intent = Intent()
    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    val uri = Uri.fromParts("package", packageName, null)
    intent.data = uri
    if (requestCode > 0) startActivityForResult(intent, requestCode) else startActivity(intent)
}

/**
 * Hides the soft keyboard for the window that owns view. A null activity makes the cast fail, and
 * that exception, like any other here, is only logged.
 */
fun hideKeyboard(activity: FragmentActivity?, view: View?) {
    try {
        val inputManager: InputMethodManager =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        inputManager.hideSoftInputFromWindow(view?.windowToken, 0)
    } catch (e: Exception) {
        AppLogger.log("KeyBoardUtil", e.toString())
    }
}

/**
 * There is no catch here, so a null activity throws from the cast. The call shows the keyboard if
 * it is hidden and hides it if it is shown.
 */
fun toggleKeyboard(activity: FragmentActivity?, view: View?) {
    val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE)
            as InputMethodManager

    inputManager.toggleSoftInputFromWindow(view?.windowToken, InputMethodManager.SHOW_FORCED, 0)
}

/**
 * Opens the store listing through the market scheme; if no app handles that scheme, it opens the
 * web listing URL instead.
 */
fun Context.openMarketPage() {
    // Play Store rating page
    val uri = (("market://details?id=" + packageName).toUri())
    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
    // To count with Play market backstack, After pressing back button,
    // to taken back to our application, we need to add following flags to intent.
    goToMarket.addFlags(
        Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
    )
    try {
        startActivity(goToMarket)
    } catch (e: ActivityNotFoundException) {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                (("http://play.google.com/store/apps/details?id=" + packageName).toUri())
            )
        )
    }
}

/**
 * Writes the default display size in pixels into the global AppConstants.screenWidth and
 * screenHeight, so it must run before code that reads those values.
 */
@TargetApi(13)
@Suppress("DEPRECATION")
fun Context.saveScreenSize() {
    val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = windowManager.defaultDisplay
    val size = Point()
    display.getSize(size)
    AppConstants.screenWidth = size.x
    AppConstants.screenHeight = size.y
}

/**
 * Sets mask in the window flags when on is true and otherwise clears it by ANDing with the
 * inverse. The attributes are then reassigned so the window applies the change.
 */
private fun setWindowFlag(activity: Activity, mask: Int, on: Boolean) {
    val win = activity.window
    val winParams = win.attributes
    if (on) winParams.flags = winParams.flags or mask else winParams.flags =
        winParams.flags and mask.inv()
    win.attributes = winParams
}

/**
 * Lets content draw behind a transparent status bar and moves tbMain down to make room.
 * FLAG_TRANSLUCENT_STATUS is cleared because it overrides statusBarColor. Whenever insets are
 * dispatched, the listener sets the toolbar's top margin to the top inset, for example 24 px, then
 * consumes the insets so children do not apply them again. The cast needs tbMain's layout params
 * to be margin params.
 */
fun setTransparentStatusBar(context: Activity, tbMain: Toolbar) {
    context.window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    setWindowFlag(context, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
    context.window.statusBarColor = Color.TRANSPARENT
    ViewCompat.setOnApplyWindowInsetsListener(tbMain) { v: View, insets: WindowInsetsCompat ->
        val systemBarInsets = insets.systemWindowInsetTop
        val params = v.layoutParams
        (params as ViewGroup.MarginLayoutParams).topMargin = systemBarInsets
        insets.consumeSystemWindowInsets()
    }
}

/**
 * Sends plain text made of shareText, a blank line and the Play Store link for this package,
 * through a chooser titled Share.
 */
fun Context.shareApp(shareText: String) {
    val sendIntent: Intent = Intent().apply {
        action = Intent.ACTION_SEND

        putExtra(
            Intent.EXTRA_TEXT,
            shareText + "\n\n" + "https://play.google.com/store/apps/details?id=" + packageName
        )
        type = "text/plain"
    }
    startActivity(Intent.createChooser(sendIntent, "Share"))
}

/**
 * Posts a notification under mNotificationId that opens intent when tapped and cancels itself; a
 * later call with the same id replaces it.
 */
fun Context.showNotification(
    channelId: String,
    mNotificationId: Int,
    title: String,
    message: String,
    intent: Intent
) {
    val mNoteMgr: NotificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val pendingIntent: PendingIntent
    // Android 12 and later require an explicit mutability flag, so immutable is used there, and
    // older versions use one-shot. With request code 0, intents that differ only in extras resolve
    // to the same PendingIntent, which keeps the extras it was first created with.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )
    } else {
        pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_ONE_SHOT
        )
    }


    val mDefaultSoundUri: Uri =
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    val color = ContextCompat.getColor(this, R.color.colorPrimary)

    // notification channels are required after Oreo
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val mChannel = NotificationChannel(
            channelId,
            getString(com.b01t.pdfeditor.R.string.scheduled_notification),
            importance
        )
        mChannel.description = getString(com.b01t.pdfeditor.R.string.scheduled_notification)
        mChannel.enableLights(true)
        mChannel.lightColor = Color.BLUE
        mChannel.enableVibration(true)
        mChannel.setShowBadge(true)

        mNoteMgr.createNotificationChannel(mChannel)
    }

    val builder: NotificationCompat.Builder = NotificationCompat.Builder(this, channelId)
    builder.setSmallIcon(com.b01t.pdfeditor.R.mipmap.ic_launcher_round)
    builder.setContentTitle(title).setContentText(message)
    builder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
    builder.setAutoCancel(true)
    builder.setSound(mDefaultSoundUri)
    // DEFAULT_ALL requests the default sound, vibration and lights on top of the explicit sound;
    // on Android 8 and later the channel settings control these instead.
    builder.setDefaults(NotificationCompat.DEFAULT_ALL)
    builder.setColor(color)
    builder.setContentIntent(pendingIntent)

    mNoteMgr.notify(mNotificationId, builder.build())
}

/**
 * True when the installer package name reported for this app contains any listed entry as a
 * substring, so a bare entry such as vivo matches any installer name that includes it. A null
 * package manager or a null installer name returns false.
 */
fun Context.isInstalledFromStore(): Boolean {
    // List of valid store installer packages
    val validInstallers: List<String> = listOf(
        "com.android.vending",                   // Google Play
        "com.google.android.feedback",           // Google
        "com.sec.android.app.samsungapps",       // Samsung Galaxy Store
        "com.realmestore.app",                   // Realme Store
        "com.amazon.venezia",                    // Amazon Appstore
        "vivo",                                  // Some vivo devices
        "xiaomi",                                // Some MIUI sources
        "com.heytap.market",                     // OPPO / Realme secondary stores
    )

    val installer = packageManager?.getInstallerPackageName(packageName) ?: return false
    return validInstallers.any { installer.contains(it) }
}
