/*
 * Builds and shows the app's modal dialogs, each from its own layout, and gives every window the
 * same setup: transparent background, wrap-content height and a width of nine tenths of
 * AppConstants.screenWidth. The public builders bind texts and click handlers. Each click goes to
 * a small private function that either forwards the user's choice to a listener supplied by the
 * caller and then closes the dialog, or just closes it. The password and rename dialogs do not
 * close themselves on OK; instead they hand the typed text, the dialog and its error label to the
 * listener, which decides whether to dismiss or show the error. createLoaderDialog alone returns
 * its dialog without showing it, leaving show and dismiss to the caller.
 */
package app.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.dialogs.AppConstants.screenWidth
import interfaces.CancelPasswordDialogueListener
import interfaces.ChooseOptionListener
import interfaces.CompletionListener
import interfaces.CompletionListener2
import interfaces.DiscardFileListener
import com.b01t.pdfeditor.R

object DialogHelper {

/**
 * Shared close action for the ad-free dialog's button; the view argument only matches the shape of
 * the click-handler calls.
 */
private fun dismissDialog(dialog: Dialog, view: View) {
    dialog.dismiss()
}


/**
 * Extension on Context, so the same receiver both hosts the dialog and is passed to updateNowClick
 * for the store call.
 */
fun Context.showUpdateCheckDialog() {

    val updateDialog = Dialog(this)
    updateDialog.setContentView(R.layout.dialog_app_update_check)

    val lp = WindowManager.LayoutParams()
    val window: Window? = updateDialog.window

    if (window != null) {

        // Starts from the window's current attributes so that assigning lp back below changes only
        // the size fields set here.
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        // Integer arithmetic gives nine tenths of the screen, e.g. 1080 - 1080/10 = 1080 - 108 =
        // 972 px; this replaces the MATCH_PARENT width set just above. If screenWidth is still 0,
        // the width comes out as 0.
        lp.width = screenWidth - screenWidth / 10
        // lp is a separate object, so the window applies the new size only once it is assigned
        // back.
        window.attributes = lp
    }

    // Both views are used without null checks, so dialog_app_update_check must contain tvUpdateNow
    // and ivClose or the click setup throws.
    val textViewUpdateNow = updateDialog.findViewById<TextView>(R.id.tvUpdateNow)
    val imageViewCancel = updateDialog.findViewById<AppCompatImageView>(R.id.ivClose)


    textViewUpdateNow.setOnClickListener {
        updateNowClick(this, updateDialog, it)
    }


    imageViewCancel.setOnClickListener {
        cancelDialog(updateDialog, it)
    }

    // Only outside touches are blocked; setCancelable is left unchanged, so the back key can still
    // cancel this dialog.
    updateDialog.setCanceledOnTouchOutside(false)
    updateDialog.show()
}


/**
 * Runs the context's openMarketPage extension first, then uses cancel() rather than dismiss(), so
 * any cancel listener on the dialog also runs.
 */
private fun updateNowClick(context: Context, updateDialog: Dialog, view: View) {
    context.openMarketPage()
    updateDialog.cancel()
}


private fun cancelDialog(updateDialog: Dialog, view: View) {
    updateDialog.cancel()
}


/**
 * Confirmation dialog whose title, message and button labels all come from the caller. OK runs
 * onClickOkBtn and Cancel runs discardFileListener.onDiscard, and each then closes the dialog.
 */
fun showDeleteFileDialog(
    context: Context,
    title: String,
    msg: String,
    cancelBtnTxt: String,
    okBtnTxt: String,
    discardFileListener: DiscardFileListener,
    onClickOkBtn: View.OnClickListener
) {

    val deleteFileDialogue = Dialog(context)
    deleteFileDialogue.setContentView(R.layout.layout_delete_file_dialogue)

    val lp = WindowManager.LayoutParams()
    val window: Window? = deleteFileDialogue.window

    if (window != null) {

        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        lp.width = screenWidth - screenWidth / 10
        window.attributes = lp
    }

    // Blocks both the back key and outside touches, so the dialog ends only through OK or Cancel
    // and one of the two callbacks always fires.
    deleteFileDialogue.setCancelable(false)

    val tvDelete = deleteFileDialogue.findViewById<AppCompatTextView>(R.id.tvDelete)
    val tvMessage = deleteFileDialogue.findViewById<AppCompatTextView>(R.id.tvMessage)
    val tvOk = deleteFileDialogue.findViewById<AppCompatTextView>(R.id.tvOk)
    val tvCancel = deleteFileDialogue.findViewById<AppCompatTextView>(R.id.tvCancel)

    tvDelete.text = title
    tvMessage.text = msg
    tvOk.text = okBtnTxt
    tvCancel.text = cancelBtnTxt

    tvOk.setOnClickListener {
        deleteOkClick(onClickOkBtn, deleteFileDialogue, it)
    }
    tvCancel.setOnClickListener {
        deleteCancelClick(discardFileListener, deleteFileDialogue, it)
    }

    deleteFileDialogue.show()
}


/**
 * The caller's listener gets the tapped OK view and runs before dismiss(); if it throws, the
 * dialog stays open.
 */
private fun deleteOkClick(onClickOkBtn: View.OnClickListener, deleteFileDialogue: Dialog, view: View) {
    onClickOkBtn.onClick(view)
    deleteFileDialogue.dismiss()
}


/**
 * Reports the cancel through onDiscard first, then dismisses.
 */
private fun deleteCancelClick(discardFileListener: DiscardFileListener, deleteFileDialogue: Dialog, view: View) {
    discardFileListener.onDiscard()
    deleteFileDialogue.dismiss()
}


/**
 * Builds a progress-style dialog with the given message and returns it without calling show().
 * Because it is not cancelable, the user cannot close it, so the caller must both show it and
 * dismiss it when its work ends.
 */
fun createLoaderDialog(context: Context, message: String): Dialog {

    val loaderDialogue = Dialog(context)
    loaderDialogue.setContentView(R.layout.layout_loader_dialogue)

    val lp = WindowManager.LayoutParams()
    val window: Window? = loaderDialogue.window

    if (window != null) {

        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        lp.width = screenWidth - screenWidth / 10
        window.attributes = lp
    }

    loaderDialogue.setCancelable(false)

    val tvMessage = loaderDialogue.findViewById<AppCompatTextView>(R.id.tvMessage)
    tvMessage.text = message

    return loaderDialogue
}


/**
 * Information-only dialog with a single OK button: locked selects ic_lock_pdf, anything else
 * ic_pdf_for_filelist. Since it is not cancelable, OK is the only way to close it.
 */
fun showSinglePageValidationDialog(context: Context, message: String, locked: Boolean) {

    val pageValidationDialogue = Dialog(context)
    pageValidationDialogue.setContentView(R.layout.layout_single_page_validation_dialogue)

    val lp = WindowManager.LayoutParams()
    val window: Window? = pageValidationDialogue.window

    if (window != null) {

        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        lp.width = screenWidth - screenWidth / 10
        window.attributes = lp
    }

    pageValidationDialogue.setCancelable(false)

    val tvOk = pageValidationDialogue.findViewById<AppCompatTextView>(R.id.tvOk)
    val tvMessage = pageValidationDialogue.findViewById<AppCompatTextView>(R.id.tvMessage)
    val imageView = pageValidationDialogue.findViewById<AppCompatImageView>(R.id.ivPdf)

    tvMessage.text = message
    if (locked)
        imageView.setImageResource(R.drawable.ic_lock_pdf)
    else
        imageView.setImageResource(R.drawable.ic_pdf_for_filelist)

    tvOk.setOnClickListener {
        dismissValidationDialog(pageValidationDialogue, it)
    }

    pageValidationDialogue.show()
}


private fun dismissValidationDialog(pageValidationDialogue: Dialog, view: View) {
    pageValidationDialogue.dismiss()
}


/**
 * Left cancelable, so besides the close icon the back key can also dismiss it; nothing is reported
 * to the caller either way.
 */
fun Context.showNoInternetDialog() {

    val noInternetDialog = Dialog(this)
    noInternetDialog.setContentView(R.layout.dialog_internet_connection)

    val lp = WindowManager.LayoutParams()
    val window: Window? = noInternetDialog.window

    if (window != null) {

        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        lp.width = screenWidth - screenWidth / 10
        window.attributes = lp
    }

    noInternetDialog.findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
        dismissInternetDialog(noInternetDialog, it)
    }

    noInternetDialog.show()
}


private fun dismissInternetDialog(dialog: Dialog, view: View) {
    dialog.dismiss()
}


/**
 * Menu of three file actions. Each row passes a fixed code to onOptionSelected together with the
 * filePath, fileName, position and listType given here, then closes the menu. The codes are 0 for
 * rename, 1 for share and 2 for delete. listType defaults to an empty string when omitted.
 */
fun Context.showChooseOptionDialog(context: Context, filePath: String, fileName: String, chooseOptionListener: ChooseOptionListener, position: Int, listType: String = "") {

    val chooseOptionDialogue = Dialog(context)
    chooseOptionDialogue.setContentView(R.layout.layout_choose_option_dialogue)

    val lp = WindowManager.LayoutParams()
    val window: Window? = chooseOptionDialogue.window

    if (window != null) {

        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        lp.width = screenWidth - screenWidth / 10
        window.attributes = lp
    }

    val clRename = chooseOptionDialogue.findViewById<ConstraintLayout>(R.id.clRename)
    val clShare = chooseOptionDialogue.findViewById<ConstraintLayout>(R.id.clShare)
    val clDelete = chooseOptionDialogue.findViewById<ConstraintLayout>(R.id.clDelete)

    clRename.setOnClickListener {
        renameOptionClick(chooseOptionListener, filePath, fileName, position, listType, chooseOptionDialogue, it)
    }

    clShare.setOnClickListener {
        shareOptionClick(chooseOptionListener, filePath, fileName, position, listType, chooseOptionDialogue, it)
    }

    clDelete.setOnClickListener {
        deleteOptionClick(chooseOptionListener, filePath, fileName, position, listType, chooseOptionDialogue, it)
    }

    // Cancelable, so closing the menu with back or an outside touch reports no option to the
    // listener.
    chooseOptionDialogue.setCancelable(true)
    chooseOptionDialogue.show()
}


/**
 * Code 1 is share; the codes must stay in step with whatever onOptionSelected implementations
 * switch on.
 */
private fun shareOptionClick(chooseOptionListener: ChooseOptionListener, filePath: String, fileName: String, position: Int, listType: String, chooseOptionDialogue: Dialog, view: View) {
    chooseOptionListener.onOptionSelected(1, filePath, fileName, position, listType)
    chooseOptionDialogue.dismiss()
}

private fun deleteOptionClick(chooseOptionListener: ChooseOptionListener, filePath: String, fileName: String, position: Int, listType: String, chooseOptionDialogue: Dialog, view: View) {
    chooseOptionListener.onOptionSelected(2, filePath, fileName, position, listType)
    chooseOptionDialogue.dismiss()
}

private fun renameOptionClick(chooseOptionListener: ChooseOptionListener, filePath: String, fileName: String, position: Int, listType: String, chooseOptionDialogue: Dialog, view: View) {
    chooseOptionListener.onOptionSelected(0, filePath, fileName, position, listType)
    chooseOptionDialogue.dismiss()
}


/**
 * Non-cancelable password prompt. OK leaves the dialog open and passes the typed text, the dialog
 * and the error label to onPasswordEntered, so the listener must dismiss on success or make
 * tvErrorMessage visible on failure. Cancel hands the dialog to onCancel, which is likewise
 * responsible for closing it.
 */
fun showPasswordDialog(context: Context, title: String, cancelBtnTxt: String, okBtnTxt: String,
                       passwordListener: CompletionListener, cancelPasswordListener: CancelPasswordDialogueListener) {

    val passwordDialogue = Dialog(context)
    passwordDialogue.setContentView(R.layout.layout_password_checking_pdf_dialogue)

    val lp = WindowManager.LayoutParams()
    val window: Window? = passwordDialogue.window

    if (window != null) {

        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        lp.width = screenWidth - screenWidth / 10
        window.attributes = lp
    }

    passwordDialogue.setCancelable(false)

    val tvTitle = passwordDialogue.findViewById<AppCompatTextView>(R.id.tvTitle)
    val tvOk = passwordDialogue.findViewById<AppCompatTextView>(R.id.tvOk)
    val tvCancel = passwordDialogue.findViewById<AppCompatTextView>(R.id.tvCancel)
    val etFileName = passwordDialogue.findViewById<AppCompatEditText>(R.id.etFileName)
    val tvErrorMessage = passwordDialogue.findViewById<AppCompatTextView>(R.id.tvErrorMessage)

    tvTitle.text = title
    tvOk.text = okBtnTxt
    tvCancel.text = cancelBtnTxt


    etFileName.addTextChangedListener(object : TextWatcher {

        override fun afterTextChanged(editable: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        // Any edit hides the error label, so the message from a failed attempt disappears as soon
        // as the user starts retyping.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            tvErrorMessage.visibility = View.GONE
        }
    })

    tvOk.setOnClickListener {
        passwordOkClick(passwordListener, etFileName, passwordDialogue, tvErrorMessage, it)
    }

    tvCancel.setOnClickListener {
        passwordCancelClick(cancelPasswordListener, passwordDialogue, it)
    }

    passwordDialogue.show()
}


/**
 * Reads the field at click time and forwards it unchecked; rules such as rejecting empty input are
 * left to the listener.
 */
private fun passwordOkClick(passwordListener: CompletionListener, etFileName: AppCompatEditText, passwordDialogue: Dialog, tvErrorMessage: AppCompatTextView, view: View) {
    passwordListener.onPasswordEntered(etFileName.text.toString(), passwordDialogue, tvErrorMessage)
}


/**
 * Does not dismiss here; the listener receives the dialog so it can close it.
 */
private fun passwordCancelClick(cancelPasswordListener: CancelPasswordDialogueListener, passwordDialogue: Dialog, view: View) {
    cancelPasswordListener.onCancel(passwordDialogue)
}


/**
 * Same flow as the password prompt, but the field starts with the current fileName. OK goes to
 * onRenameEntered with the dialog and error label. Cancel dismisses directly without notifying any
 * listener.
 */
fun showRenameDialog(context: Context, title: String, fileName: String, cancelBtnTxt: String, okBtnTxt: String, renameListener: CompletionListener2) {

    val renameDialogue = Dialog(context)
    renameDialogue.setContentView(R.layout.layout_rename_pdf_dialogue)

    val lp = WindowManager.LayoutParams()
    val window: Window? = renameDialogue.window

    if (window != null) {

        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        lp.width = screenWidth - screenWidth / 10
        window.attributes = lp
    }

    renameDialogue.setCancelable(false)

    val tvTitle = renameDialogue.findViewById<AppCompatTextView>(R.id.tvTitle)
    val tvOk = renameDialogue.findViewById<AppCompatTextView>(R.id.tvOk)
    val tvCancel = renameDialogue.findViewById<AppCompatTextView>(R.id.tvCancel)
    val etFileName = renameDialogue.findViewById<AppCompatEditText>(R.id.etFileName)
    val tvErrorMessage = renameDialogue.findViewById<AppCompatTextView>(R.id.tvErrorMessage)

    // The field is prefilled before the TextWatcher is attached, so the prefill does not fire the
    // error-hiding callback.
    etFileName.setText(fileName)
    tvTitle.text = title
    tvOk.text = okBtnTxt
    tvCancel.text = cancelBtnTxt

    etFileName.addTextChangedListener(object : TextWatcher {

        override fun afterTextChanged(editable: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        // Hides any error the listener showed once the user edits the name.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            tvErrorMessage.visibility = View.GONE
        }
    })

    tvOk.setOnClickListener {
        renameOkClick(renameListener, etFileName, renameDialogue, tvErrorMessage, it)
    }

    tvCancel.setOnClickListener {
        renameCancelClick(renameDialogue, it)
    }

    renameDialogue.show()
}


/**
 * Leaves both the dismissal and the error display to onRenameEntered, which gets the dialog and
 * the label for that purpose.
 */
private fun renameOkClick(renameListener: CompletionListener2, etName: AppCompatEditText,
                          renameDialogue: Dialog, tvErrorMessage: AppCompatTextView, view: View) {
    renameListener.onRenameEntered(etName.text.toString(), renameDialogue, tvErrorMessage)
}

private fun renameCancelClick(renameDialogue: Dialog, view: View) {
    renameDialogue.dismiss()
}


/**
 * Non-cancelable notice whose only button, tvBuy, closes it through dismissDialog; it calls no
 * listener and changes no state.
 */
fun showBuyAdFreeDialog(context: Context) {

    val adFreeDialog = Dialog(context)
    adFreeDialog.setContentView(R.layout.dialog_buy_adfree_pending)

    val lp = WindowManager.LayoutParams()
    val window: Window? = adFreeDialog.window

    if (window != null) {

        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        lp.width = screenWidth - screenWidth / 10
        window.attributes = lp
    }

    adFreeDialog.setCancelable(false)

    val tvBuy = adFreeDialog.findViewById<AppCompatTextView>(R.id.tvBuy)

    tvBuy.setOnClickListener {
        dismissDialog(adFreeDialog, it)
    }

    adFreeDialog.show()
}
}
