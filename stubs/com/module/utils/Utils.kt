/*
 * Stand-in for the dialogs of the maker's shared com.module library, which no registry serves:
 * only the two extension functions the app calls, each a plain dialog (module_dialog_*.xml) with a
 * close icon and one button that hands its click back to the caller.
 */
package com.module.utils

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.Window
import com.module.R

/** The rate dialog; its button hands the click to onRate (which opens the store page). */
fun Activity.showRateAppDialog(onRate: (View) -> Unit) {
    showActionDialog(R.layout.module_dialog_rate_app, R.id.tvRateNow, onRate)
}

/** The buy-ad-free dialog; its button hands the click to onBuy (which starts the purchase). */
fun Activity.showDialogBuyAdFree(onBuy: (View) -> Unit) {
    showActionDialog(R.layout.module_dialog_buy_ad_free, R.id.tvBuyAdFree, onBuy)
}

private fun Activity.showActionDialog(layoutResId: Int, buttonId: Int, onAction: (View) -> Unit) {
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(layoutResId)
    dialog.findViewById<View>(R.id.ivClose).setOnClickListener { dialog.dismiss() }
    dialog.findViewById<View>(buttonId).setOnClickListener {
        dialog.dismiss()
        onAction(it)
    }
    dialog.show()
}
