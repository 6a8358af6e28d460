/*
 * Keeps the reader's wishlist in memory and in a JSON file. The shared manager reads the file
 * once, when it is first asked for. Each add, remove or clear then writes the list and metadata
 * back and posts ChangedNotification with the manager as its object. Variants are matched by
 * productID, and analytics hear of every add, remove and clear.
 */
package com.altero.pugpig.shopping;

import android.text.TextUtils;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader's wishlist of product variants, kept in wishlist.json in the app's files with the
 * shop's metadata (e.g. "ProductEmail": the subject and address of the wishlist email). Each
 * change is tracked and announced with ChangedNotification.
 */
public class WishlistManager {
    public static final String ChangedNotification = "PPWishlistChangedNotification";
    private static final String fileName = "wishlist.json";

    private static WishlistManager sharedManager;

    private final ArrayList<ProductVariant> wishlist = new ArrayList<>();
    /**
     * Never null: it starts empty, setMetaData swaps null for an empty object, and load only
     * assigns an object it found.
     */
    private JSONObject metaData = new JSONObject();

    public static synchronized WishlistManager sharedManager() {
        if (sharedManager == null) {
            sharedManager = new WishlistManager();
            // Loading inside the synchronized creation means every caller gets a manager whose
            // list has already been read from disk.
            sharedManager.load();
        }
        return sharedManager;
    }

    /**
     * This is the live list, not a copy. Changes made through it are not saved and post no
     * notification.
     */
    public List<ProductVariant> wishlist() {
        return wishlist;
    }

    public JSONObject metaData() {
        return metaData;
    }

    public void setMetaData(JSONObject metaData) {
        this.metaData = (metaData != null) ? metaData : new JSONObject();
        // Writes the file but posts no ChangedNotification.
        save();
    }

    public boolean containsVariant(String productID) {
        return indexOfVariant(productID) != -1;
    }

    // A variant already in the list is not added again
    public void addVariant(ProductVariant variant) {
        if (containsVariant(variant.productID))
            return;
        wishlist.add(variant);
        KGAnalyticsManager.sharedInstance().trackWishlistAdd(variant.productID);
        changed();
    }

    public void removeVariant(String productID) {
        int index = indexOfVariant(productID);
        if (index == -1)
            return;
        wishlist.remove(index);
        KGAnalyticsManager.sharedInstance().trackWishlistRemove(productID);
        changed();
    }

    public void clearAll() {
        // The ids are joined through ProductVariant.toString, e.g. "A1, B2". This happens before
        // the clear, and it still happens on an empty list.
        KGAnalyticsManager.sharedInstance().trackWishlistClear(TextUtils.join(", ", wishlist));
        wishlist.clear();
        changed();
    }

    private int indexOfVariant(String productID) {
        for (int i = 0; i < wishlist.size(); i++) {
            // A variant loaded from the file always has a non-null id, because fromJSON reads it
            // with optString.
            if (wishlist.get(i).productID.equals(productID))
                return i;
        }
        return -1;
    }

    private void changed() {
        // The file is saved before the notification goes out, so observers already see the saved
        // state.
        save();
        NotificationCenter.postNotification(ChangedNotification, this);
    }

    private String path() {
        return StringUtils.stringByAppendingPathComponent(FileManager.bundlePath(), fileName);
    }

    private void load() {
        // With no file, the list stays empty and the metadata stays an empty object.
        byte[] data = DataUtils.dataWithContentsOfFile(path());
        if (data == null)
            return;
        try {
            JSONObject saved = new JSONObject(new String(data, StandardCharsets.UTF_8));
            JSONArray items = saved.optJSONArray("wishlist");
            for (int i = 0; items != null && i < items.length(); i++)
                wishlist.add(ProductVariant.fromJSON(items.getJSONObject(i)));
            JSONObject savedMetaData = saved.optJSONObject("metaData");
            if (savedMetaData != null)
                metaData = savedMetaData;
        } catch (JSONException e) {
            PPLog.Log("WishlistManager: unreadable %s: %s", fileName, e.getMessage());
        }
    }

    private void save() {
        // Rewrites the whole file each time. On failure the change stays in memory only.
        try (FileOutputStream out = new FileOutputStream(path())) {
            JSONArray items = new JSONArray();
            for (ProductVariant variant : wishlist)
                items.put(variant.toJSON());
            JSONObject saved = new JSONObject().put("wishlist", items).put("metaData", metaData);
            out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            PPLog.Log("WishlistManager: cannot save %s: %s", fileName, e.getMessage());
        }
    }
}
