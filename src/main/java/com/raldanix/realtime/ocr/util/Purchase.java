package com.raldanix.realtime.ocr.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from the JSON purchase data that the store hands back.
 */
public class Purchase {
    String mSku;
    String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }
}
