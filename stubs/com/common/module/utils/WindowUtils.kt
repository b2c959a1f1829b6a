/*
 * Stand-in for the window helpers of the maker's shared com.common.module library, which no
 * registry serves.
 */
package com.common.module.utils

import android.content.Context

var baseWindowWidth = 0
var baseWindowHeight = 0

/**
 * Keeps the display size in pixels for the common module's screens.
 */
fun setBaseWindowDimensions(context: Context) {
    val metrics = context.resources.displayMetrics
    baseWindowWidth = metrics.widthPixels
    baseWindowHeight = metrics.heightPixels
}
