/*
 * Stand-in for the app store's billing service, which no registry here serves. It never takes a
 * payment: every purchase answers unpaid.
 */
package billing

import android.app.Activity

object BillingStandIn {
    fun purchase(activity: Activity, productId: String, onResult: (purchased: Boolean) -> Unit) {
        onResult(false)
    }
}
