/*
 * Finds and creates the app's PDF folders, builds URIs other apps can open for files, and keeps
 * one text file in the app's private data directory. readDataFile, writeDataFile and
 * deleteDataFile all build the same path from dataDir and AppConstants.adDataFileName, so they act
 * on one file. BaseActivity.requestAd writes the JSON of a fetched ad response into it through
 * writeDataFile.
 */
package app.dialogs

import android.content.Context
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import com.b01t.pdfeditor.BuildConfig

import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException

/**
 * Above Q the path is returned without creating it. mkdir creates only one level, so the parent
 * must already exist.
 */
fun Context.getMainFolder(): String {
    // The check is strictly greater, so Q itself (API 29) still takes the creating branch.
    val strReturnPath = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
        AppConstants.pdfRootDir
    } else {
        val fileEdit = File(AppConstants.pdfRootDir)
        if (!fileEdit.exists()) {
            fileEdit.mkdir()
        }
        fileEdit.absolutePath
    }
    return strReturnPath
}

fun Context.getEditPdfFolder(path: String): String {
    // Called first so the root folder exists before the subfolder's single-level mkdir, on Q and
    // below.
    getMainFolder()
    val fileEdit = File(path)
    if (!fileEdit.exists()) {
        fileEdit.mkdir()
    }
    return fileEdit.absolutePath
}

fun deleteDataFile(context: Context) {
    val removeDataFile = File(context.applicationInfo.dataDir + "/" + AppConstants.adDataFileName)
    if (removeDataFile.exists()) removeDataFile.delete()
}

/**
 * From API 24 the URI goes through the FileProvider whose authority is the application id plus
 * ".provider", so a provider with that authority must be declared for the app; older versions get
 * a plain file URI.
 */
fun getUriForFile2(file: File, context: Context): Uri {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        FileProvider.getUriForFile(
            context, BuildConfig.APPLICATION_ID + ".provider",
            file
        )
    } else {
        Uri.fromFile(file)
    }
}

/**
 * Returns "" on any IO failure, including a missing file.
 */
fun readDataFile(context: Context): String {
    try {
        val filePath = context.applicationInfo.dataDir + "/" + AppConstants.adDataFileName
        val file = File(filePath)
        val fileInputStream = FileInputStream(file)
        fileInputStream.use {
            val fileRead = ByteArray(fileInputStream.available())
            fileInputStream.read(fileRead)
            return String(fileRead, Charsets.UTF_8)
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return ""
}

fun writeDataFile(context: Context, mJsonResponse: String) {
    val file: FileWriter
    try {
        val filePath = context.applicationInfo.dataDir + "/" + AppConstants.adDataFileName
        // FileWriter truncates an existing file, so each call replaces the whole content. use
        // closes the writer even when write throws.
        file = FileWriter(filePath)
        file.use {
            file.write(mJsonResponse)
            file.flush()
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
}
