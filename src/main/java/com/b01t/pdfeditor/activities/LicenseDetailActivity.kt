/*
 * Shows license and credit pages from the app's assets in a WebView, under a toolbar whose end
 * icon acts as back. init sets the WebView's side margins and the status bar color, then loads the
 * content.
 */
package com.b01t.pdfeditor.activities

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import base.BaseActivity
import com.b01t.pdfeditor.R
import com.common.module.databinding.CommanActivityWebviewAllBinding
import java.io.IOException

class LicenseDetailActivity : BaseActivity() {

    private lateinit var binding: CommanActivityWebviewAllBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CommanActivityWebviewAllBinding.inflate(layoutInflater)
        setContentView(binding.root)
        init()
    }

    private fun init() {
        setUpToolbar()
        val params = binding.wvAll.layoutParams as ViewGroup.MarginLayoutParams
        // setMargins takes pixels, so this inset varies in physical size with screen density.
        params.setMargins(20, 0, 20, 0)
        binding.wvAll.layoutParams = params

        window.statusBarColor = ContextCompat.getColor(this@LicenseDetailActivity, R.color.colorPrimary)
        loadUrl()
    }

    private fun loadUrl() {
        binding.wvAll.run {
            // Zoom and wide-viewport settings are applied before any page is loaded, so they take
            // effect for the first page shown.
            clearCache(true)
            settings.setBuiltInZoomControls(true)
            setInitialScale(2)
            settings.setLoadWithOverviewMode(true)
            settings.setUseWideViewPort(true)

            try {
                // Each asset under license that ends in .html is passed to loadUrl in turn, so
                // with several such files later loads replace earlier ones. A failure to list the
                // folder is only logged, leaving the WebView empty.
                val files = assets.list("license")!!
                for (i in files.indices) {
                    val strPath = files[i]
                    if (!TextUtils.isEmpty(strPath) && strPath.endsWith(".html")) {
                        loadUrl("file:///android_asset/license/${strPath}")
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun setUpToolbar() {
        binding.tvToolbarTitle.text = getString(R.string.license_credits)
        binding.ivEnd.visibility = View.VISIBLE
        binding.ivEnd.setOnClickListener {
            onBackPressed()
        }
    }

    override fun getTitleResId() = null

    override fun getInteractor() = null
}
