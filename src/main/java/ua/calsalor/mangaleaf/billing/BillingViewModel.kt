/*
 * Tracks whether the user owns the remove-ads subscription, through a Play Billing client that
 * starts connecting when the view model is created. Once the connection is set up, the
 * subscriptions the user already owns go to onPurchasesUpdated. New purchases started by
 * makePurchase reach the same method through the client's listener. Either path sets the flag that
 * isSubscribed reads and turns ads off in AdvertisePreferences. onCleared ends the connection.
 */
package ua.calsalor.mangaleaf.billing

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import ua.calsalor.mangaleaf.model.preference.AdvertisePreferences

/**
 * The remove-ads subscription. Owning it turns ads off through AdvertisePreferences.
 */
class BillingViewModel(application: Application) : AndroidViewModel(application), PurchasesUpdatedListener {

    /**
     * Starts false and becomes true only when an OK result lists a purchase of REMOVE_ADS_SKU.
     */
    private var subscribed = false

    /**
     * setListener(this) makes the client hand the results of launchBillingFlow to
     * onPurchasesUpdated.
     */
    private val billingClient = BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Owned subscriptions are queried only after an OK setup result; a failed
                    // setup leaves the flag false.
                    val result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                    onPurchasesUpdated(result.billingResult, result.purchasesList)
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d("MangaReader", "Billing service disconnected")
            }
        })
    }

    fun isSubscribed() = subscribed

    /**
     * Returns nothing; the outcome of the flow arrives later through onPurchasesUpdated.
     */
    fun makePurchase(activity: Activity) {
        val params = BillingFlowParams.newBuilder()
            .setSku(REMOVE_ADS_SKU)
            .setType(BillingClient.SkuType.SUBS)
            .build()
        billingClient.launchBillingFlow(activity, params)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
        // A null list counts as empty; a list without the SKU leaves both the flag and the
        // preference unchanged.
        if (purchases.orEmpty().any { it.sku == REMOVE_ADS_SKU }) {
            subscribed = true
            AdvertisePreferences(getApplication()).isAdsEnabled = false
        }
    }

    override fun onCleared() {
        billingClient.endConnection()
    }

    companion object {
        const val REMOVE_ADS_SKU = "remove_ads"
    }
}
