/*
 * Holds app-wide values in one singleton. The screen size and purchase flag can be reassigned at
 * runtime. The output folder paths all nest under one root on external storage. It also holds key
 * strings and Android storage permission arrays.
 */
package app.dialogs

import android.Manifest
import android.os.Environment
import java.io.File

object AppConstants {
/**
 * Both start at 0 and the dialog builders read screenWidth to size their windows, so it must hold
 * the real width before any dialog is built.
 */
var screenHeight: Int = 0
var screenWidth: Int = 0
val adDataFileName = "adDataFile"
val notifLaunchKey = "launchedFromNotif"

var adFreePurchased = false

/**
 * Computed once, when the object is first accessed, from the external storage root plus a fixed
 * folder name; every directory below appends one more segment to it.
 */
val pdfRootDir = Environment.getExternalStorageDirectory().toString() + File.separator + "Pdf Reader Editor"
val photoBlenderDir = pdfRootDir + File.separator + "Photo Blender Images"
val tempDir = pdfRootDir + File.separator + ".temp"

val editPdfDir = pdfRootDir + File.separator + "editPdf"
val mergePdfDir = pdfRootDir + File.separator + "mergePdf"
val splitPdfDir = pdfRootDir + File.separator + "splitPdf"
val removePagesDir = pdfRootDir + File.separator + "removePagesFromPdf"
val textToPdfDir = pdfRootDir + File.separator + "textToPdf"

val notificationWindowStartHour = 9

val storagePermissions = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE
)

val legacyStoragePermissions = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE
)


val readStoragePermissions = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE
)
}
