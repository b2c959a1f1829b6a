package base

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.dialogs.ActivityUtils
import app.dialogs.AppConstants
import app.dialogs.deleteTokenIfAdsRemoved
import app.dialogs.writeDataFile
import billing.BillingStandIn
import com.b01t.pdfeditor.R
import com.b01t.pdfeditor.datalayers.retrofit.ApiInterface
import com.b01t.pdfeditor.datalayers.serverad.OnAdLoaded
import com.common.module.model.AdDataResponse
import com.common.module.storage.AppPref
import com.google.gson.Gson
import consent.ConsentStandIn
import interfaces.ActivityCallbacks
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Base of every screen: screen starts, messages, the server ad data, the ad-free purchase and the
 * app-open ad shown once after the app returns from the background.
 */
abstract class BaseActivity : AppCompatActivity() {

    abstract fun getInteractor(): ActivityCallbacks?

    abstract fun getTitleResId(): Int?

    companion object {
        private var isFromBackground = false

        /**
         * Set by BaseApplication when the app goes to the background; a screen clears it when it
         * comes back from something it launched itself, so no app-open ad shows then.
         */
        fun setFromBackground(fromBackground: Boolean) {
            isFromBackground = fromBackground
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getTitleResId()?.let { setTitle(it) }
    }

    override fun onResume() {
        super.onResume()
        if (isFromBackground) {
            isFromBackground = false
            ActivityUtils.showAppOpenAd(this) { getInteractor()?.onComplete() }
        }
    }

    fun launchActivity(intent: Intent) {
        startActivity(intent)
    }

    /** Starts the screen, then the loaded interstitial over it. */
    fun startActivityWithInterstitial(intent: Intent) {
        launchActivity(intent)
        ActivityUtils.showInterstitial(this)
    }

    fun showMessage(message: String, isShort: Boolean) {
        Toast.makeText(this, message, if (isShort) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
    }

    /**
     * Fetches the ad data; a response with changeStatus is stored for DemoActivity and flagged
     * with isStatusChanged, then the listener hears whether anything was loaded.
     */
    fun requestAd(listener: OnAdLoaded) {
        val api = Retrofit.Builder()
            .baseUrl(getString(R.string.ad_base_url))
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor(ContextCompat.getMainExecutor(this))
            .build()
            .create(ApiInterface::class.java)
        api.getServerAdsUsingAppKey(getString(R.string.ad_app_key)).enqueue(object : Callback<AdDataResponse> {
            override fun onResponse(call: Call<AdDataResponse>, response: Response<AdDataResponse>) {
                val body = response.body()
                val hasData = response.isSuccessful && body?.changeStatus != null
                if (hasData) {
                    writeDataFile(this@BaseActivity, Gson().toJson(body))
                }
                AppPref.instance.sharedPreferences.edit().putBoolean("isStatusChanged", hasData).apply()
                listener.adLoad(hasData)
            }

            override fun onFailure(call: Call<AdDataResponse>, t: Throwable) {
                listener.adLoad(false)
            }
        })
    }

    fun purchaseRemoveAds() {
        BillingStandIn.purchase(this, "remove_ads") { purchased ->
            if (purchased) {
                AppPref.instance.sharedPreferences.edit().putBoolean("REMOVE_ADS_KEY", true)
                    .putBoolean("IS_PURCHASE_PENDING", false).apply()
                AppConstants.adFreePurchased = true
                deleteTokenIfAdsRemoved()
                getInteractor()?.onComplete()
            }
        }
    }

    fun showConsentForm() {
        ConsentStandIn.showConsentForm(this) { getInteractor()?.onComplete() }
    }
}
