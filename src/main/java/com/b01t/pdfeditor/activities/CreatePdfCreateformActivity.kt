/*
 * Collects a title, a description and a title alignment from a form and passes them to
 * PdfGeneratePreviewActivity. init wires the toolbar and the click listeners once. Tapping the
 * preview label runs validation, which either shows an inline error or builds an Intent with four
 * string extras. A text watcher hides the title error as soon as the title is edited, so the error
 * only reflects the last validation attempt. The toolbar back arrow goes through onBackPressed, so
 * the keyboard is hidden before leaving.
 */
package com.b01t.pdfeditor.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import base.BaseActivity
import com.b01t.pdfeditor.R
import com.b01t.pdfeditor.datalayers.serverad.OnAdLoaded
import databinding.ActivityCreatePdfBinding
import interfaces.ActivityCallbacks
import app.dialogs.hideKeyboard
import app.dialogs.setTransparentStatusBar
import app.dialogs.toggleKeyboard

class CreatePdfCreateformActivity : BaseActivity(), ActivityCallbacks, OnAdLoaded,
    View.OnClickListener {

    override fun getTitleResId() = null

    override fun getInteractor(): ActivityCallbacks? {
        return this
    }

    /**
     * Set in onCreate before init runs, and every other method reads views through it, so none of
     * them may run before onCreate.
     */
    private lateinit var binding: ActivityCreatePdfBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreatePdfBinding.inflate(layoutInflater)
        setContentView(binding.root)
        init()
    }

    private fun init() {
        setUpClickListeners()
        setUpToolbar()
        // The watcher clears the title error on any change, including deleting text, so a shown
        // error disappears until the next preview attempt.
        setUpTitleWatcher()
    }

    private fun setUpClickListeners() {
        binding.tbCustom.ivBackArrow.setOnClickListener(this)
        binding.tbCustom.tvPreview.setOnClickListener(this)
        binding.rlDescription.setOnClickListener(this)
    }

    private fun setUpToolbar() {
        val toolbar = binding.tbCustom.tbCustom
        setTransparentStatusBar(this, toolbar)
        binding.tbCustom.tvToolbarTitle.visibility = View.VISIBLE

        binding.tbCustom.tvToolbarTitle.text = getString(R.string.create_pdf_)

        binding.tbCustom.tvPreview.text = getString(R.string.preview)
        binding.tbCustom.tvPreview.visibility = View.VISIBLE
    }

    private fun setUpTitleWatcher() {
        binding.edtTitle.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.tvTitleError.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Checks run in order and stop at the first failure. A blank or whitespace-only title shows
     * tvTitleError. Otherwise a blank description sets an error on its field. The preview opens
     * only when both are non-blank.
     */
    private fun validateAndProceed() {
        when {
            binding.edtTitle.text.toString().trim().isEmpty() -> {
                binding.tvTitleError.visibility = View.VISIBLE
                binding.tvTitleError.text = getString(R.string.please_enter_title)
            }
            TextUtils.isEmpty(binding.edtDescription.text.toString().trim()) -> {
                binding.edtDescription.setError(getString(R.string.please_enter_desc))
            }
            else -> {
                // When no radio button is checked (id -1) or the id is unrecognised, the center
                // position is used.
                val titlePosition = when (binding.rgTitlePosition.checkedRadioButtonId) {
                    R.id.rbCenter -> getString(R.string.center_pos)
                    R.id.rbEnd -> getString(R.string.end_pos)
                    R.id.rbStart -> getString(R.string.start_pos)
                    else -> getString(R.string.center_pos)
                }
                openPreview(titlePosition)
            }
        }
    }

    private fun openPreview(titlePosition: String) {
        val intent = Intent(this, PdfGeneratePreviewActivity::class.java)
        // Both texts are trimmed, so "  My Doc " arrives as "My Doc". These extra keys are what
        // the preview screen receives.
        intent.putExtra("descriptionOfPdf", binding.edtDescription.text.toString().trim())
        intent.putExtra("titleOfPdf", binding.edtTitle.text.toString().trim())
        intent.putExtra("typeOfPdf", getString(R.string.txt_to_pdf))
        intent.putExtra("titlePositionOfPdf", titlePosition)
        launchActivity(intent)
    }

    override fun adLoad(mLoadAd: Boolean) {
    }

    override fun onBackPressed() {
        hideKeyboard(this, binding.edtDescription)
        super.onBackPressed()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvPreview -> {
                validateAndProceed()
            }
            R.id.ivBackArrow -> {
                onBackPressed()
            }
            // Tapping anywhere in the description container focuses the field and toggles the
            // keyboard.
            R.id.rlDescription -> {
                binding.edtDescription.requestFocus()
                toggleKeyboard(this, binding.edtDescription)
            }
        }
    }

    override fun onComplete() {}
}
