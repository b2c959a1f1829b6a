/*
 * Stand-in for the app store's billing service, which no registry here serves. It never takes a
 * payment: every purchase answers unpaid, unless a test's own call sets answersPaid.
 */
package billing

import android.app.Activity

object BillingStandIn {
    /** Set by tests only. */
    var answersPaid = false

    fun purchase(activity: Activity, productId: String, onResult: (purchased: Boolean) -> Unit) {
        onResult(answersPaid)
    }
}
