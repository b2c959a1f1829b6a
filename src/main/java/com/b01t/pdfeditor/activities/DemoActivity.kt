/*
 * Shows a promotional screen built from a JSON data file read at startup. Gson parses the file
 * into an AdDataResponse, whose changeStatus supplies the logo, the description and the button
 * text. The navigate button opens changeStatus's URL with a view intent. Skip starts MainActivity
 * with a flag and closes this screen. Back leaves the whole task instead of returning to a
 * previous screen.
 */
package com.b01t.pdfeditor.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import base.BaseActivity
import com.b01t.pdfeditor.R
import com.bumptech.glide.Glide
import com.common.module.model.AdDataResponse
import com.google.gson.Gson
import databinding.ActivityDemoBinding
import interfaces.ActivityCallbacks
import app.dialogs.readDataFile

class DemoActivity : BaseActivity(), View.OnClickListener {

    private lateinit var binding: ActivityDemoBinding
    /**
     * Assigned in init and read again in onClick, so clicks rely on init having parsed the file.
     */
    private lateinit var adDataResponse: AdDataResponse

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDemoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        init()
    }

    private fun init() {
        val dataResponse = readDataFile(this)
        adDataResponse = Gson().fromJson(dataResponse, AdDataResponse::class.java)

        with(adDataResponse.changeStatus) {
            // Errors while loading the logo are caught and logged, so the text fields below are
            // still filled.
            try {
                Glide.with(this@DemoActivity).load(this?.appLogo).into(binding.ivAppLogo)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            binding.tvDescription.text = this?.description
            // Button text may carry a heading and a button label separated by "##"
            val btnTitleArray =
                this?.buttonText?.split("##".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()

            // Only an exact two-part split fills both views. "Try it##Open" gives the heading "Try
            // it" and the button "Open". Text with no separator, or with more than one, goes
            // entirely to the button.
            if (btnTitleArray != null && btnTitleArray.size == 2) {
                binding.tvHeading.text = btnTitleArray[0]
                binding.tvNavigate.text = btnTitleArray[1]
            } else {
                binding.tvNavigate.text = this?.buttonText
            }
        }
        setUpClickListeners()
    }

    private fun setUpClickListeners() {
        binding.tvNavigate.setOnClickListener(this)
        binding.tvSkip.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvNavigate -> {
                openPlayStore(adDataResponse.changeStatus?.playStoreUrl)
            }
            R.id.tvSkip -> {
                navigateToMain()
            }
        }
    }

    private fun openPlayStore(playStoreUrl: String?) {
        // Does nothing when the URL is null.
        playStoreUrl?.let {
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(playStoreUrl)
                startActivity(this)
            }
        }
    }

    private fun navigateToMain() {
        Intent(this@DemoActivity, MainActivity::class.java).apply {
            // The extra tells MainActivity that it was launched from this screen.
            putExtra("comeFromDemo", true)
            startActivity(this)
        }
        finish()
    }

    override fun onBackPressed() {
        // finishAffinity closes this activity together with those below it in the same task.
        finishAffinity()
    }

    override fun getInteractor(): ActivityCallbacks? = null

    override fun getTitleResId(): Int? = null
}
