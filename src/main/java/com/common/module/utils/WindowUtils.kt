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
