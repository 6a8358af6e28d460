/*
 * Reads single string values out of a product's JSON description and opens a share sheet for one
 * product. Each getter returns the requested string, or an empty string when the key, the variant
 * or the array index is absent or the value is not a string, so callers never get null or an
 * exception. Failures are written to the log with the item name.
 */
package com.altero.pugpig.shopping;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.sharing.ShareManager;
import com.altero.pugpig.sharing.ShoppingSharing;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingUtils {

    /**
     * The cast fails with ClassCastException for numbers, booleans or nested objects, and
     * JSONObject.get throws JSONException for a missing key. Both cases return "".
     */
    public static String getProductItem( JSONObject product, String item ) {
        String itemValue;
        try {
            itemValue = (String)product.get( item );
        } catch (JSONException e) {
            itemValue = "";
                PPLog.Log( "Product share exception: %s -> %s", item, e.getMessage() );
        } catch (ClassCastException e) {
            itemValue = "";
                PPLog.Log( "Product share exception: %s -> %s", item, e.getMessage() );
        }
        return itemValue;
    }

    /**
     * Looks up product["variants"][variant][item]. A null or empty variant returns "" without
     * logging, while a missing "variants" key or variant key is logged through JSONException.
     */
    public static String getProductVariantItem( JSONObject product, String variant, String item ) {
        try {
            if (variant != null && !variant.isEmpty()) {
                JSONObject variants = (JSONObject) product.get("variants");
                if (variants != null) {
                    JSONObject variantDetails = (JSONObject) variants.get(variant);
                    if (variantDetails != null) {
                        return (String) variantDetails.get(item);
                    }
                }
            }
        } catch (JSONException e) {
            PPLog.Log("Product share exception: %s -> %s", item, e.getMessage());
        } catch (ClassCastException e) {
            PPLog.Log("Product share exception: %s -> %s", item, e.getMessage());
        }
        return "";
    }

    /**
     * Reads product[item][idx]. An index outside the array makes JSONArray.get throw
     * JSONException, so the result is "".
     */
    public static String getProductArrayItem( JSONObject product, String item, int idx ) {
        String itemValue;
        try {
            JSONArray arrayItem = product.getJSONArray( item );
            itemValue = (String)arrayItem.get( idx );
        } catch (JSONException e) {
            itemValue = "";
            PPLog.Log( "Product share exception: %s -> %s", item, e.getMessage() );
        } catch (ClassCastException e) {
            itemValue = "";
            PPLog.Log( "Product share exception: %s -> %s", item, e.getMessage() );
        }
        return itemValue;
    }

    /**
     * The product share is recorded in analytics only after share() returns, and it is recorded
     * whether or not the user completes a share.
     */
    public static void shareProduct( String id, String variant, JSONObject product, URL baseUrl ) {
        ShareManager share = new ShareManager( "Share via" );
        ShoppingSharing shopShare = new ShoppingSharing( product, variant, baseUrl );
        shopShare.setTitleFormat( PPStringUtils.get(R.string.pugpig_sharing_shopping_titleformat) );
        shopShare.setTextFormat( PPStringUtils.get(R.string.pugpig_sharing_shopping_textformat) );
        share.addSharingService( shopShare );
        share.share();
        KGAnalyticsManager.sharedInstance().trackProductShared(id);
    }
}
