// Stand-in for the Play billing library (not available here, old int-response API): purchase outcomes.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
