/*
 * Shows the pro upgrade screen and runs a one-product in-app purchase through the Play Billing
 * client. initViews builds the billing client first. Once it connects, the purchase history
 * decides whether the buy button becomes a restore action or shows the product price. A tap routed
 * to onLoadProductsClicked fetches product details and launches the billing flow. The client then
 * reports back through onPurchasesUpdated, which consumes the purchase, sets the premium flag in
 * AppPreferences and shows a confirmation dialog; every billing call shares the billingClient and
 * params built in setupBillingClient.
 */
package com.obletia.satpointer.activities

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.obletia.satpointer.R
import com.obletia.satpointer.adapter.FeatureAdapter
import com.obletia.satpointer.base.BaseActivity
import com.obletia.satpointer.utils.AppPreferences
import com.obletia.satpointer.utils.GeoUtils
import com.obletia.satpointer.utils.RecyclerItemClickListener

/**
 * The activity registers itself as its own billing client's purchase listener, so purchase results
 * arrive in onPurchasesUpdated rather than onActivityResult.
 */
class InAppPurchaseActivity : BaseActivity(), PurchasesUpdatedListener {

    lateinit var mProFeatureAdapter: FeatureAdapter
    lateinit var mPreference: AppPreferences

    /**
     * Parallel with mFeatureDrawableList: entry i of the labels goes with entry i of the icons,
     * six of each, and FeatureAdapter receives both together.
     */
    private lateinit var mFeatureLabelList: Array<String>
    private lateinit var mFeatureDrawableList: Array<Drawable>

    private lateinit var billingClient: BillingClient
    private lateinit var params: SkuDetailsParams
    /**
     * Lists only the companion's productId, so every SKU query asks for that single product.
     */
    private val skuIds: List<String> = listOf(productId)
    /**
     * Read from the launching intent's "source" extra; showMessage compares it with "satlist",
     * ignoring case, to decide whether to open DishChooserActivity after a successful purchase or
     * restore.
     */
    private lateinit var mSource: String


    companion object {
        /**
         * Used as the log tag when the purchase history query fails.
         */
        private val title = "In-App Purchases"
        private val productId = "satellite_pointer_pro"
        private const val PURCHASE_REQUEST_CODE = 10001

        fun getTitle(): String{
            return title
        }
        fun getProductId():String{
            return productId
        }
    }

    /**
     * setupBillingClient runs here before any click can reach onLoadProductsClicked, which reads
     * billingClient and params. All setup sits in one try block, so a step that throws skips every
     * step after it.
     */
    override fun initViews() {
        try {
            // The status bar colour is set through window APIs that exist from Lollipop on, hence
            // the version check.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.statusBarColor = resources.getColor(R.color.colorPrimary)
            }

            mPreference = AppPreferences(this)
            mSource = intent.getStringExtra("source")!!
            setupBillingClient()

            // The flyer image spans the full width, takes its height from
            // GeoUtils.getScreenRatio(1.78f) and sits below the app bar.
            val screenRatio = GeoUtils.getScreenRatio(1.78f)
            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, screenRatio)
            layoutParams.addRule(RelativeLayout.BELOW, R.id.appbar)

            val imageView = findViewById<ImageView>(R.id.pro_flayer)
            imageView.setLayoutParams(layoutParams)

            setupFeatureList()

            val featureRecycler = findViewById<RecyclerView>(R.id.feature_recycler)
            featureRecycler.addOnItemTouchListener(
                    RecyclerItemClickListener(applicationContext, findViewById(R.id.feature_recycler), object : RecyclerItemClickListener.OnItemClickListener {

                        // Tapping a feature row stores that row's position as
                        // satelliteDisplayLabel and redraws the whole list.
                        override fun onItemClick(view: View, position: Int) {
                            mPreference.satelliteDisplayLabel = position
                            mProFeatureAdapter.notifyDataSetChanged()
                        }

                        override fun onItemLongPress(view: View, position: Int) {}
                    })
            )

            val closeButton = findViewById<ImageView>(R.id.close)
            closeButton.setOnClickListener {
                finish()
            }

        } catch (e: Exception) {
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_inapppurchase
    }

    private fun setupFeatureList() {
        mFeatureLabelList = arrayOf(
                resources.getString(R.string.align_your_tv_dish_in_4_easy_steps),
                resources.getString(R.string.lock_satellites_of_interest),
                resources.getString(R.string.visual_indication_for_angles),
                resources.getString(R.string.premium_support),
                resources.getString(R.string.add_custom_satellites),
                resources.getString(R.string.remove_ads))

        // The themed getDrawable overload exists from Lollipop on, and older devices use the
        // unthemed one. Both branches must keep the same count and order as the label array.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mFeatureDrawableList = arrayOf(resources.getDrawable(R.mipmap.ic_purchase_4steps, applicationContext.theme),
                    resources.getDrawable(R.mipmap.ic_purchase_lock, applicationContext.theme),
                    resources.getDrawable(R.mipmap.ic_purchase_visual_indicator, applicationContext.theme),
                    resources.getDrawable(R.mipmap.ic_purchase_support, applicationContext.theme),
                    resources.getDrawable(R.mipmap.ic_purchase_add, applicationContext.theme),
                    resources.getDrawable(R.mipmap.ic_purchase_noads, applicationContext.theme)
            )
        }else{
            mFeatureDrawableList = arrayOf(resources.getDrawable(R.mipmap.ic_purchase_4steps),
                    resources.getDrawable(R.mipmap.ic_purchase_lock),
                    resources.getDrawable(R.mipmap.ic_purchase_visual_indicator),
                    resources.getDrawable(R.mipmap.ic_purchase_support),
                    resources.getDrawable(R.mipmap.ic_purchase_add),
                    resources.getDrawable(R.mipmap.ic_purchase_noads))
        }

        val recyclerView = findViewById<RecyclerView>(R.id.feature_recycler)
        mProFeatureAdapter = FeatureAdapter(applicationContext, mFeatureLabelList, mFeatureDrawableList)
        recyclerView.setAdapter(mProFeatureAdapter)
    }

    /**
     * The OK button closes the screen only for the two exact success strings passed by
     * handlePurchases and the restore click; any other message just dismisses the dialog. If the
     * dialog cannot be created or shown, the same text appears as a long toast instead.
     */
    fun showMessage(message: String) {
        val alertDialogBuilder = AlertDialog.Builder(this@InAppPurchaseActivity)
        alertDialogBuilder.setMessage("$message ")
        alertDialogBuilder.setPositiveButton(resources.getString(android.R.string.ok)) { dialogInterface, i ->
            if (message == "Purchase restored" || message =="Thank you for upgrading to premium!") {
                finish()
                // This starts after finish(), so the chooser takes this screen's place when the
                // user came from the satellite list.
                if(mSource.equals("satlist", true)){
                    startActivity(Intent(this@InAppPurchaseActivity, DishChooserActivity::class.java))
                }
            } else {
                dialogInterface.dismiss()
            }
        }

        try {
            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
        } catch (e: Exception) {
            Toast.makeText(getApplicationContext(), message + " ", Toast.LENGTH_LONG).show()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * The result code is only logged, and the list is passed on whatever the code. handlePurchases
     * does nothing when the list is null or empty.
     */
    override fun onPurchasesUpdated(billingResult: Int, purchases: MutableList<Purchase>?) {
        Log.i("onPurchasesUpdated:", billingResult.toString())
        handlePurchases(purchases)
    }

    /**
     * It takes a View parameter, so it can serve as a click handler. Before the client has
     * connected it only logs. A response code of zero counts as success and hands the details list
     * to launchBillingFlow.
     */
    fun onLoadProductsClicked(view: View) {
        if (billingClient.isReady()) {
            billingClient.querySkuDetailsAsync(params, object: SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(billingResult: Int, skuDetailsList: MutableList<SkuDetails>?) {
                    if (billingResult == 0) {
                        Log.i("querySkuDetailsAsync", billingResult.toString())
                        launchBillingFlow(skuDetailsList!!)
                    } else {
                        Log.i("querySkuDetailsAsyncE", billingResult.toString())

                    }
                }
            })
        } else {
            Log.i("Billing Client", "Billing Client not ready")
        }
    }

    /**
     * Only the first details entry is bought, and since params names a single SKU that is the
     * product. An empty list makes get(0) throw.
     */
    private fun launchBillingFlow(skuDetailsList: MutableList<SkuDetails>) {
        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build()
        billingClient.launchBillingFlow(this, flowParams)
    }

    // Consumes the first purchase and unlocks premium once the consumption succeeds
    private fun handlePurchases(purchases: MutableList<Purchase>?) {

        // Only the first purchase is handled; any later entries in the list are ignored.
        var purchase: Purchase?
        purchase = if(purchases != null){
            purchases.firstOrNull()
        }else
            null

        if(purchase != null) {
            // Consuming the purchase lets the same product be bought again. Premium is granted
            // only inside this callback, after the consume reports code zero and returns a token.
            billingClient.consumeAsync(purchase!!.purchaseToken, object : ConsumeResponseListener {
                    override fun onConsumeResponse(billingResult: Int, outToken: String?) {
                        if (billingResult == 0 && outToken != null) {
                            mPreference.isPremium = true
                            showMessage("Thank you for upgrading to premium!")
                        }
                        else{
                            Log.i("allowMultiplePurchasesE", billingResult.toString())
                        }
                    }
                })
        }
    }

    /**
     * This must finish before billingClient or params are read anywhere else. params asks for
     * in-app product details, not subscription details, for skuIds.
     */
    private fun setupBillingClient() {

        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .build()

        params = SkuDetailsParams.newBuilder()
                .setSkusList(skuIds)
                .setType(BillingClient.SkuType.INAPP)
                .build()

        // The connection is asynchronous, and history is queried only after setup reports code
        // zero. A disconnect is logged and nothing else happens.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Log.i("BILLING", " DISCONNECTED")
            }

            override fun onBillingSetupFinished(billingResult: Int) {
                if (billingResult == 0) {
                    queryExistingPurchases()
                } else {
                    Log.i("BILLING", "RESULT: " + billingResult)
                }
            }
        })

    }

    /**
     * Only the first history record is examined. If its sku matches the product, the button reads
     * "Restore Purchase" and its click sets premium and shows the restore message, which
     * showMessage treats as a success. A record with any other sku leaves the button unchanged. An
     * empty history instead fetches product details to label the button with the buy-now text and
     * the first entry's price.
     */
    private fun queryExistingPurchases() {

        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, object : PurchaseHistoryResponseListener {
            override fun onPurchaseHistoryResponse(billingResult: Int, purchases: MutableList<Purchase>?) {
                if (billingResult == 0) {
                    if (purchases!!.size > 0 ) {
                        val activeProduct = purchases.get(0)
                        var productId = activeProduct.sku
                        if (productId == getProductId()) {
                            // The text change is posted with runOnUiThread because views must be
                            // updated on the main thread, and this callback comes from the billing
                            // client.
                            runOnUiThread {
                                val btn = findViewById<Button>(R.id.get_pro_btn)
                                btn.setText("Restore Purchase")
                            }
                            findViewById<Button>(R.id.get_pro_btn).setOnClickListener {

                                mPreference.isPremium = true
                                showMessage("Purchase restored")

                            }
                        }
                    } else {
                        billingClient.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
                            override fun onSkuDetailsResponse(billingResult: Int, skuDetailsList: MutableList<SkuDetails>?) {
                                if (billingResult == 0) {
                                    runOnUiThread {
                                        val btn = findViewById<Button>(R.id.get_pro_btn)
                                        btn.setText(resources.getString(R.string.buy_now_default)+ " - "+ skuDetailsList!!.get(0).price.toString())
                                    }
                                } else {
                                    Log.i("querySkuDetailsAsyncE", billingResult.toString())

                                }
                            }
                        })
                    }
                } else {
                    Log.e(InAppPurchaseActivity.getTitle(), "Failed to query existing purchases. Response Code = " + billingResult)
                }
            }
        })
    }
}
