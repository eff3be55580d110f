// Stand-in for the in-app billing helper's record of one purchase (see IabHelper).
package com.zallavio.wordsinapic.util;

public class Purchase {
    private final String sku;
    private final String orderId;

    Purchase(String sku, String orderId) {
        this.sku = sku;
        this.orderId = orderId;
    }

    public String getSku() { return sku; }
    public String getOrderId() { return orderId; }
}
