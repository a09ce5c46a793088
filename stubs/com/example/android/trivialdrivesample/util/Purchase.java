/*
 * Stand-in for an in-app billing purchase (see IabHelper): the bought product.
 */
package com.example.android.trivialdrivesample.util;

public class Purchase {
    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
