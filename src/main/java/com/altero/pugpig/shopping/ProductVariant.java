package com.altero.pugpig.shopping;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variant of a shop product, as the wishlist keeps it: the variant's id (the SKU), the
 * product's title, the variant's own description (e.g. a colour) and its price.
 */
public class ProductVariant {
    public String productID;
    public String title;
    public String variantDescription;
    public String price;

    public ProductVariant(String productID, String title, String variantDescription, String price) {
        this.productID = productID;
        this.title = title;
        this.variantDescription = variantDescription;
        this.price = price;
    }

    JSONObject toJSON() throws JSONException {
        return new JSONObject().put("productID", productID).put("title", title)
                .put("variantDescription", variantDescription).put("price", price);
    }

    static ProductVariant fromJSON(JSONObject json) {
        return new ProductVariant(json.optString("productID"), json.optString("title", null),
                json.optString("variantDescription", null), json.optString("price", null));
    }

    // The id, as the wishlist's analytics name its items
    @Override
    public String toString() {
        return productID;
    }
}
