// Stand-in for the in-app billing helper's inventory: SKU details and owned purchases (see IabHelper).
package com.zallavio.wordsinapic.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return details.get(sku); }
    public boolean hasPurchase(String sku) { return purchases.containsKey(sku); }
    public Purchase getPurchase(String sku) { return purchases.get(sku); }
}
