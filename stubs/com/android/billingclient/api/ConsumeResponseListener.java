// Stand-in for the Play billing library (not available here, old int-response API): consumption answer.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
