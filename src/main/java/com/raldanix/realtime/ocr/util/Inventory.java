package com.raldanix.realtime.ocr.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The items that the user owns, by SKU.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
