// Stands in for Google Play billing: one purchase and the JSON the store gave for it.
package com.galvitec.followers.util;

public class Purchase {
    private final String sku;
    private final String originalJson;

    public Purchase(String sku, String originalJson) {
        this.sku = sku;
        this.originalJson = originalJson;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
