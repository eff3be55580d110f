// Stand-in for Google Analytics v2's com.google.analytics.tracking.android.Transaction (with its Builder,
// Item and Item.Builder): the builders only accept the values the app sets; nothing is sent.
package com.google.analytics.tracking.android;

public class Transaction {
    public static class Builder {
        public Builder(String orderId, long totalCostInMicros) {
        }

        public Builder setAffiliation(String affiliation) {
            return this;
        }

        public Builder setTotalTaxInMicros(long totalTaxInMicros) {
            return this;
        }

        public Builder setShippingCostInMicros(long shippingCostInMicros) {
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            return this;
        }

        public Transaction build() {
            return new Transaction();
        }
    }

    public static class Item {
        public static class Builder {
            public Builder(String sku, String name, long priceInMicros, long quantity) {
            }

            public Builder setProductCategory(String category) {
                return this;
            }

            public Item build() {
                return new Item();
            }
        }
    }

    public void addItem(Item item) {
    }
}
