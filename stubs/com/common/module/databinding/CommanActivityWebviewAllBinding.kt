/*
 * Stand-in for the web-screen view binding of the maker's shared com.common.module library,
 * which no registry serves (hand-written, like the app's own bindings).
 */
package com.common.module.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.module.R

/**
 * Hand-written view binding of comman_activity_webview_all.xml, the web screen layout shared by
 * the licence and privacy policy screens.
 */
class CommanActivityWebviewAllBinding(val root: View) {
    val tvToolbarTitle: AppCompatTextView = root.findViewById(R.id.tvToolbarTitle)
    val ivEnd: AppCompatImageView = root.findViewById(R.id.ivEnd)
    val wvAll: WebView = root.findViewById(R.id.wvAll)

    companion object {
        fun inflate(inflater: LayoutInflater): CommanActivityWebviewAllBinding =
            CommanActivityWebviewAllBinding(inflater.inflate(R.layout.comman_activity_webview_all, null, false))
    }
}
