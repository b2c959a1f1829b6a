/*
 * Displays a static info screen whose only behaviour is a toolbar with a title and a back arrow.
 * The activity acts as its own ActivityCallbacks interactor, with an empty onComplete.
 */
package com.b01t.pdfeditor.activities

import android.os.Bundle
import android.view.View
import base.BaseActivity
import com.b01t.pdfeditor.R
import databinding.ActivityInfoScreenBinding
import interfaces.ActivityCallbacks
import app.dialogs.setTransparentStatusBar

class InfoScreenActivity : BaseActivity(), ActivityCallbacks, View.OnClickListener {
    private lateinit var binding: ActivityInfoScreenBinding

    override fun getInteractor(): ActivityCallbacks? = this

    override fun getTitleResId(): Int? = null

    override fun onComplete() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInfoScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        init()
    }

    private fun init() {
        setUpToolbar()
        setUpClickListeners()
    }

    /**
     * Makes the status bar transparent behind the custom toolbar and shows its title text.
     */
    private fun setUpToolbar() {
        val toolbar = binding.tbCustom.tbCustom
        setTransparentStatusBar(this, toolbar)
        binding.tbCustom.tvToolbarTitle.visibility = View.VISIBLE

        binding.tbCustom.tvToolbarTitle.text = getString(R.string.info_screen)
    }

    private fun setUpClickListeners() {
       binding.tbCustom.ivBackArrow.setOnClickListener(this)
    }

    /**
     * The back arrow is the only view given this listener, so it is the only id handled.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBackArrow -> onBackPressed()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
