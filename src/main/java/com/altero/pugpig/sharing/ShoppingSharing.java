/*
 * Builds SEND intents that carry one product's subject and body text, filled in from the templates
 * when sharing. canShare must run first, because it sets the intent list that getIntents fills.
 * Each intent gets the same strings, since format reads only the templates and fields set at
 * construction.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.shopping.ShoppingUtils;
import com.altero.pugpig.util.URLUtils;

import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares a product of the shop, in any app taking text/plain SEND intents. The title and text
 * templates may use "%title%", "%variant%", "%price%", "%description%" (each may carry a ":n"
 * limit) and "%url%"; the product's url is resolved against the products' base URL.
 */
public class ShoppingSharing extends DocumentSharingBase implements DocumentSharingDelegate {
    private List<Intent> resolvedPackages; // Set if can share
    private String titleFormat, textFormat;
    private final JSONObject product;
    private final String variant;
    private final URL baseUrl;

    public ShoppingSharing(JSONObject product, String variant, URL baseUrl) {
        this.product = product;
        this.variant = variant;
        this.baseUrl = baseUrl;
        // Defaults: the subject is the product title, and the body is title, description and
        // resolved URL on three lines.
        titleFormat = "%title%";
        textFormat = "%title%\n%description%\n%url%";
    }

    public boolean canShare() {
        resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain");
        return resolvedPackages.size() > 0;
    }

    public List<Intent> getIntents() {
        List<Intent> intents = new ArrayList<Intent>();
        for (Intent intent : resolvedPackages) {
            // The templates are formatted again for each intent, so setTitleFormat and
            // setTextFormat take effect if called before getIntents.
            intent.putExtra(Intent.EXTRA_SUBJECT, format(titleFormat));
            intent.putExtra(Intent.EXTRA_TEXT, format(textFormat));
            intents.add(intent);
        }
        return intents;
    }

    public void setTitleFormat(String titleFormat) {
        this.titleFormat = titleFormat;
    }

    public void setTextFormat(String textFormat) {
        this.textFormat = textFormat;
    }

    private String format(String format) {
        String s = stringReplaceWithSizeLimit(format, "title", ShoppingUtils.getProductItem(product, "title"), 0);
        s = stringReplaceWithSizeLimit(s, "variant", ShoppingUtils.getProductVariantItem(product, variant, "title"), 0);
        s = stringReplaceWithSizeLimit(s, "price", ShoppingUtils.getProductVariantItem(product, variant, "price"), 0);
        // Description is the only field given a nonzero limit here.
        s = stringReplaceWithSizeLimit(s, "description", ShoppingUtils.getProductItem(product, "description"), 1024);
        String href = ShoppingUtils.getProductItem(product, "url");
        // A relative href such as products/mug is resolved against baseUrl; an empty href, or a
        // null result from URLWithString, leaves %url% replaced by an empty string.
        URL url = href.isEmpty() ? null : URLUtils.URLWithString(href, baseUrl);
        // A plain replace of every %url%, run after the other fields, so a %url% inside an
        // inserted title or description is filled in too.
        return s.replace("%url%", url != null ? url.toString() : "");
    }
}
