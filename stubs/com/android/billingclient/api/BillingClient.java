// Stand-in for the Play billing library (not available here), old API with int response codes: a
// store that sells nothing and holds no past purchase, unless a test's own call says otherwise.
// Answers come later, on the main looper, like the real client's.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingClient {
    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface BillingResponse {
        int OK = 0;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
    }

    // The store, shared by every client: products for sale (sku -> price) and past purchases.
    private static final Map<String, String> forSale = new LinkedHashMap<>();
    private static final List<Purchase> history = new ArrayList<>();
    private static int setupResponse = BillingResponse.OK;
    private static int consumeResponse = BillingResponse.OK;

    /** Test only: puts a product on sale; launchBillingFlow then buys it. */
    public static void offerProductForTest(String sku, String price) {
        forSale.put(sku, price);
    }

    /** Test only: records a past purchase of sku. */
    public static void addPastPurchaseForTest(String sku) {
        history.add(new Purchase(sku, UUID.randomUUID().toString()));
    }

    /** Test only: the code that setup and consumption answer (OK by default). */
    public static void setResponsesForTest(int setup, int consume) {
        setupResponse = setup;
        consumeResponse = consume;
    }

    /** Test only: back to a store that sells nothing and holds no purchase. */
    public static void resetForTest() {
        forSale.clear();
        history.clear();
        setResponsesForTest(BillingResponse.OK, BillingResponse.OK);
    }

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * The context is dropped and build() never checks its input, whereas the real builder keeps
     * the context and throws for a missing context or listener.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = setupResponse == BillingResponse.OK;
            listener.onBillingSetupFinished(setupResponse);
        });
    }

    /** OK with the products on sale among those asked for; ITEM_UNAVAILABLE and no list if none is. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (forSale.containsKey(sku)) found.add(new SkuDetails(sku, forSale.get(sku)));
        }
        boolean none = found.isEmpty();
        mainHandler.post(() -> listener.onSkuDetailsResponse(none ? BillingResponse.ITEM_UNAVAILABLE : BillingResponse.OK, none ? null : found));
    }

    /** Buys the product if it is on sale: the purchase listener gets it with a fresh token. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The product is bought at once, with no store screen, whereas the real client shows the
        // Play purchase dialog and the user decides.
        String sku = params.getSkuDetails().getSku();
        if (!forSale.containsKey(sku)) {
            mainHandler.post(() -> purchasesListener.onPurchasesUpdated(BillingResponse.ITEM_UNAVAILABLE, null));
            return BillingResponse.ITEM_UNAVAILABLE;
        }
        Purchase purchase = new Purchase(sku, UUID.randomUUID().toString());
        history.add(purchase);
        mainHandler.post(() -> purchasesListener.onPurchasesUpdated(BillingResponse.OK, new ArrayList<>(Collections.singletonList(purchase))));
        return BillingResponse.OK;
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        int code = consumeResponse;
        mainHandler.post(() -> listener.onConsumeResponse(code, purchaseToken));
    }

    /**
     * skuType is ignored and every recorded purchase is given back, whereas the real client
     * returns only purchases of the asked type.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<Purchase> answer = new ArrayList<>(history);
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(BillingResponse.OK, answer));
    }
}
