package com.b01t.pdfeditor

import android.app.Activity
import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import ads.InterstitialAdActivity
import app.dialogs.AppConstants
import base.BaseActivity
import com.google.firebase.provider.FirebaseInitProvider
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/**
 * What the device does for the app under Robolectric: androidx.startup's provider, all-files
 * access, the network, the app's folders, the media index of PDF files, and PDF files to work on;
 * and the steps on the main looper, lists and dialogs that the screen tests share.
 */
object TestSupport {

    /**
     * Starts androidx.startup (WorkManager, ProcessLifecycleOwner) and Firebase, grants all-files access and
     * clears the background flag that an earlier test in this sandbox may have left set.
     */
    fun startHost() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.b01t.pdfeditor.androidx-startup")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.b01t.pdfeditor.firebaseinitprovider")
        // Environment.isExternalStorageManager() reads the first external storage volume.
        ShadowEnvironment.addExternalDir("external")
        setAllFilesAccess(true)
        BaseActivity.setFromBackground(false)
        File(AppConstants.pdfRootDir).mkdirs()
        MediaIndex.files.clear()
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
    }

    /** Grants or refuses all-files access (what Environment.isExternalStorageManager reads). */
    fun setAllFilesAccess(granted: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName,
            if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
        )
    }

    /** Sets whether the active network has internet (what isInternetConnected reads). */
    fun setOnline(online: Boolean) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Runs what is due on the main looper. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper, then sleeps 50 ms, until [condition] holds; fails after about 10 s. */
    fun waitUntil(condition: () -> Boolean) {
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not met in time")
    }

    /** The screen [activity] started last, past the interstitial ad started over it. */
    fun nextScreen(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity?.let {
        if (it.component?.className == InterstitialAdActivity::class.java.name) shadowOf(activity).nextStartedActivity else it
    }

    /** Measures and lays out [list] on a 1080 x 4000 screen, so that its rows exist. */
    fun laidOut(list: RecyclerView): RecyclerView = list.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
    }

    /** The file names (tvFileName) of the rows [list] shows, top to bottom. */
    fun rows(list: RecyclerView): List<String> = laidOut(list).run {
        (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.tvFileName).text.toString() }
    }

    /** Taps the options button of [row] in [list] and picks [option] in the options dialog. */
    fun chooseOption(list: RecyclerView, row: Int, option: Int) {
        laidOut(list).getChildAt(row).findViewById<View>(R.id.ivOptions).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
        idle()
    }

    /** Types [name] into the latest dialog's etFileName, taps tvOk and returns its tvErrorMessage. */
    fun enterName(name: String): TextView {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.etFileName).text = name
        dialog.findViewById<View>(R.id.tvOk).performClick()
        idle()
        return dialog.findViewById(R.id.tvErrorMessage)
    }

    /** Checks the screen sent a PDF through a chooser as a readable FileProvider URI; returns it. */
    fun sharedPdfUri(activity: Activity): Uri {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.b01t.pdfeditor.provider", uri.authority)
        return uri
    }

    /** Lists the files in the media index that loadPdfFiles reads. */
    fun indexPdfs(vararg files: File) {
        MediaIndex.files.addAll(files)
        Robolectric.setupContentProvider(MediaIndex::class.java, MediaStore.AUTHORITY)
    }

    /** Writes a PDF whose page n (1-based) shows "Page n"; with a password it is encrypted. */
    fun makePdf(file: File, pages: Int, password: String? = null): File {
        file.parentFile?.mkdirs()
        PDDocument().use { document ->
            for (n in 1..pages) {
                val page = PDPage()
                document.addPage(page)
                PDPageContentStream(document, page).use { stream ->
                    stream.beginText()
                    stream.setFont(PDType1Font.HELVETICA, 24f)
                    stream.newLineAtOffset(72f, 700f)
                    stream.showText("Page $n")
                    stream.endText()
                }
            }
            if (password != null) {
                document.protect(StandardProtectionPolicy(password, password, AccessPermission()))
            }
            document.save(file)
        }
        return file
    }

    /** The device's media index: one row per listed file, as MediaStore.Files reports it. */
    class MediaIndex : ContentProvider() {
        companion object {
            val files = ArrayList<File>()
        }

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
            val cursor = MatrixCursor(arrayOf(
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.SIZE
            ))
            for (file in files) {
                cursor.addRow(arrayOf(file.absolutePath, file.name, file.nameWithoutExtension, file.length()))
            }
            return cursor
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }
}
