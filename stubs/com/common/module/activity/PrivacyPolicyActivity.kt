/*
 * Stand-in for the privacy-policy screen of the maker's shared com.common.module library, which
 * no registry serves: a WebView that loads the "url" extra.
 */
package com.common.module.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.module.R
import com.common.module.databinding.CommanActivityWebviewAllBinding

/**
 * Shows the privacy policy page whose address comes in the "url" extra; back or the end icon
 * leaves.
 */
class PrivacyPolicyActivity : AppCompatActivity() {

    private lateinit var binding: CommanActivityWebviewAllBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CommanActivityWebviewAllBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvToolbarTitle.text = getString(R.string.privacy_policy)
        binding.ivEnd.visibility = View.VISIBLE
        binding.ivEnd.setOnClickListener { finish() }
        // Links open inside this screen rather than in a browser.
        binding.wvAll.webViewClient = WebViewClient()
        intent.getStringExtra("url")?.let { binding.wvAll.loadUrl(it) }
    }
}
