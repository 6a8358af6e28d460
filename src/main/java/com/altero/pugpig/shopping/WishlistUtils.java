/*
 * Turns the shared wishlist into a plain-text email and asks the user to confirm before emptying
 * the wishlist. Both methods act on the single WishlistManager instance, and the dialog is
 * attached to the application's top activity.
 */
package com.altero.pugpig.shopping;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPSharingUtils;
import com.altero.pugpig.util.PPStringUtils;

import org.json.JSONObject;

public class WishlistUtils {

    /**
     * Builds one block per wishlist entry. A line is left out when its value is empty, and every
     * block ends with a quantity of 1. For title "Shirt", variant "Blue", id "A1" and price "10",
     * the block is a dashed line, then "<name label>: Shirt (Blue)", "<SKU label>: A1", "<price
     * label>: 10", and "<quantity label>:1". The labels come from string resources.
     */
    public static void shareListByEmail() {
        // Analytics receives the wishlist entries joined with ", ", using each entry's toString().
        KGAnalyticsManager.sharedInstance().trackWishlistShare(TextUtils.join(", ", WishlistManager.sharedManager().wishlist()));
        String titleString = PPStringUtils.get(R.string.pugpig_wishlist_share_title);
        String productNameString = PPStringUtils.get(R.string.pugpig_wishlist_share_productname);
        String productSKUString = PPStringUtils.get(R.string.pugpig_wishlist_share_sku);
        String productPriceString = PPStringUtils.get(R.string.pugpig_wishlist_share_price);
        String productStringQuantity = PPStringUtils.get(R.string.pugpig_wishlist_share_quantity);

        // The header is the title resource followed by a blank line.
        StringBuilder shareString = new StringBuilder( PPStringUtils.userFormat("%s\n\n", titleString ) );
        for (ProductVariant item : WishlistManager.sharedManager().wishlist()) {
            String title = (item.title != null) ? item.title : "";
            String productID = item.productID;
            String price = (item.price != null) ? item.price : "";
            // The variant description is appended in brackets before the "name" label is added, so
            // it appears on the same line as the title.
            if (item.variantDescription != null && !item.variantDescription.isEmpty())
                title = PPStringUtils.userFormat("%s (%s)", title, item.variantDescription);

            if (!title.isEmpty())
                title = PPStringUtils.userFormat("%s: %s\n", productNameString, title);
            if (!productID.isEmpty())
                productID = PPStringUtils.userFormat("%s: %s\n", productSKUString, productID);
            if (!price.isEmpty())
                price = PPStringUtils.userFormat("%s: %s\n", productPriceString, price);
            shareString.append( PPStringUtils.userFormat("-----------------------------\n%s%s%s%s:1\n", title, productID, price, productStringQuantity) );
        }

        // Fetch Share subject and recipient details
        String subject = PPStringUtils.get(R.string.pugpig_wishlist_share_subject);
        // Without metadata the recipient list is empty and the subject is the string resource. The
        // metadata "ProductEmail" object can override either value on its own.
        String recipients = "";
        JSONObject metaData = WishlistManager.sharedManager().metaData();
        if ( metaData.has("ProductEmail") ) {
            try {
                // If reading fails partway, any subject already read is kept. The remaining values
                // stay at their defaults and the failure is only logged.
                JSONObject productEmail = metaData.getJSONObject("ProductEmail");
                if (productEmail.has("subject")) {
                    subject = productEmail.getString("subject");
                }
                if (productEmail.has("address")) {
                    recipients = productEmail.getString("address");
                }
            } catch (Exception e) {
                PPLog.Log( "WishlistUtils: Failed to read ProductEmail" );
            }
        }
        // Addresses are split on commas without trimming, so a space after a comma stays at the
        // start of the next address.
        PPSharingUtils.composeEmail(recipients.split(","), subject, shareString.toString());
    }

    /**
     * The dialog cannot be dismissed with back or an outside tap, so the user must press one of
     * the two buttons. Only the positive button clears the wishlist.
     */
    public static void confirmClearAll() {
        AlertDialog.Builder db = new AlertDialog.Builder(Application.topActivity())
                .setTitle(PPStringUtils.get(R.string.pugpig_wishlist_clear_title))
                .setMessage(PPStringUtils.get(R.string.pugpig_wishlist_clear_message))
                .setCancelable(false)
                .setPositiveButton(PPStringUtils.get(R.string.pugpig_wishlist_clear_clearbutton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        WishlistManager.sharedManager().clearAll();
                    }
                })
                .setNegativeButton(PPStringUtils.get(R.string.pugpig_button_cancel), new DialogInterface.OnClickListener() {
                    // Nothing to do here because AlertDialog dismisses itself when a button is
                    // pressed.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = db.create();
        alertDialog.show();
    }

}
