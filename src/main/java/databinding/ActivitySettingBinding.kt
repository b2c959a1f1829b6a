/*
 * Binds the settings screen: seven LinearLayout rows, a toolbar binding and a banner binding, each
 * found once when the binding is created.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of activity_setting.xml.
 */
class ActivitySettingBinding(val root: View) {
    val tbCustom = LayoutToolbarBinding(root.findViewById(R.id.tbCustom))
    /**
     * Each row is held as a LinearLayout; a row whose view in the layout is another type fails the
     * cast as soon as the binding is built.
     */
    val llCheckUpdate: LinearLayout = root.findViewById(R.id.llCheckUpdate)
    val llLicenses: LinearLayout = root.findViewById(R.id.llLicenses)
    val llPrivacy: LinearLayout = root.findViewById(R.id.llPrivacy)
    val llConsent: LinearLayout = root.findViewById(R.id.llConsent)
    val llRateApp: LinearLayout = root.findViewById(R.id.llRateApp)
    val llShareApp: LinearLayout = root.findViewById(R.id.llShareApp)
    val llInApp: LinearLayout = root.findViewById(R.id.llInApp)
    val bannerLayout = LayoutBannerBinding(root.findViewById(R.id.bannerLayout))

    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySettingBinding =
            ActivitySettingBinding(inflater.inflate(R.layout.activity_setting, null, false))
    }
}
