package com.b01t.pdfeditor

/**
 * Written by hand: without the Android Gradle plugin nothing generates it.
 */
object BuildConfig {
    const val APPLICATION_ID = "com.b01t.pdfeditor"
}
