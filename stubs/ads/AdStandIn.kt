/*
 * Stand-in for the mobile ad SDK, which no registry here serves: each ad slot gets a plain labelled
 * placeholder instead of a real ad. Nothing is fetched.
 */
package ads

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

object AdStandIn {

    /** Puts a grey placeholder with the given label into the container and shows it. */
    fun fill(container: ViewGroup, label: String) {
        val placeholder = TextView(container.context)
        placeholder.text = label
        placeholder.gravity = Gravity.CENTER
        placeholder.setTextColor(Color.BLACK)
        placeholder.setBackgroundColor(Color.LTGRAY)
        container.removeAllViews()
        container.addView(
            placeholder,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        container.visibility = android.view.View.VISIBLE
    }

    /** The interstitial: a full-screen screen of its own, started over whatever the app shows next. */
    fun showInterstitial(activity: Activity) {
        activity.startActivity(Intent(activity, InterstitialAdActivity::class.java))
    }

    /** A full-screen placeholder (app-open); a tap closes it, then onClosed runs. */
    fun showFullScreen(activity: Activity, label: String, onClosed: () -> Unit) {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(fullScreenLabel(activity, label) { dialog.dismiss() })
        dialog.setOnDismissListener { onClosed() }
        dialog.show()
    }

    /** The white label a full-screen placeholder shows on its black theme; a tap runs onTap. */
    fun fullScreenLabel(context: Context, label: String, onTap: () -> Unit): TextView {
        val text = TextView(context)
        text.text = label
        text.gravity = Gravity.CENTER
        text.setTextColor(Color.WHITE)
        text.setOnClickListener { onTap() }
        return text
    }
}

/** The interstitial's screen: its label on black; a tap closes it. */
class InterstitialAdActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AdStandIn.fullScreenLabel(this, "Interstitial ad") { finish() })
    }
}
