package com.altero.pugpig.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.shopping.ProductVariant;
import com.altero.pugpig.shopping.ShoppingUtils;
import com.altero.pugpig.shopping.WishlistManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The shop of an issue: the products of the product JSON (the issue feed's link with rel
 * "related" and type "application/json"), kept in the document's cache. Each variant of a product
 * is a row with its title, variant, price and description, a button that adds it to or removes it
 * from the wishlist and one that shares it. A browseproductlist command may name a product
 * ("product" parameter), which the list starts at.
 */
public class ShoppingViewController extends ViewController
{
    public static final String ProductsRefreshedNotification = "PPProductsRefreshedNotification";
    private static final String kProductsQuery = "/atom:feed/atom:link[@rel='related' and @type='application/json']/@href";

    private static class Row
    {
        final JSONObject product;
        final String productId;
        final String variantId;

        Row(JSONObject product, String productId, String variantId)
        {
            this.product = product;
            this.productId = productId;
            this.variantId = variantId;
        }
    }

    private Document _document;
    private URL _productsURL;
    private String _initialProductId;
    private final ArrayList<Row> _rows = new ArrayList<>();
    private ListView _listView;
    private final RowsAdapter _adapter = new RowsAdapter();

    /**
     * The products URL the issue feed in the document's cache names, resolved against the feed's
     * own URL; null when there is none.
     */
    public static URL productURLFromDocument(Document document)
    {
        if (document == null || document.sourceURL == null || document.cache() == null)
        {
            return null;
        }
        AtomFeed feed = new AtomFeed().initWithContentsOfURL(document.cache().cacheURLForURL(document.sourceURL));
        String href = feed.stringFromQuery(kProductsQuery);
        return (href != null) ? URLUtils.URLWithString(href, document.sourceURL) : null;
    }

    // Downloads the products into the document's cache, then announces ProductsRefreshedNotification
    public static void refreshProductsForDocument(final Document document)
    {
        URL productsURL = productURLFromDocument(document);
        if (productsURL != null)
        {
            document.cache().downloadURL(productsURL, new RunnableWith<Boolean>()
            {
                @Override
                public void run(Boolean succeeded)
                {
                    NotificationCenter.postNotification(ProductsRefreshedNotification, document);
                }
            });
        }
    }

    public void init(Document document, URL productsURL, URL commandURL)
    {
        _document = document;
        _productsURL = productsURL;
        Dictionary parameters = (commandURL != null) ? URLUtils.URLQueryParameters(commandURL) : null;
        _initialProductId = (parameters != null) ? (String)parameters.objectForKey("product") : null;
    }

    @Override
    protected void loadView()
    {
        _listView = new ListView(this);
        _listView.setBackgroundColor(PPTheme.currentTheme().colorForKey("Wishlist.Products.List.BackgroundColor", Color.WHITE));
        _listView.setAdapter(_adapter);
        setContentView(_listView);
    }

    @Override
    public void viewDidLoad()
    {
        super.viewDidLoad();
        if (_document != null)
        {
            setTitle(_document.name());
        }
        NotificationCenter.addObserver(this, "productsRefreshed", ProductsRefreshedNotification, _document);
        NotificationCenter.addObserver(this, "wishlistChanged", WishlistManager.ChangedNotification, null);
        loadProducts();
        for (int i = 0; i < _rows.size(); i++)
        {
            if (_rows.get(i).productId.equals(_initialProductId))
            {
                _listView.setSelection(i);
                break;
            }
        }
    }

    @Override
    public void viewDidUnload()
    {
        NotificationCenter.removeObserver(this, ProductsRefreshedNotification, null);
        NotificationCenter.removeObserver(this, WishlistManager.ChangedNotification, null);
        super.viewDidUnload();
    }

    private void productsRefreshed()
    {
        loadProducts();
    }

    private void wishlistChanged()
    {
        _adapter.notifyDataSetChanged();
    }

    /**
     * Reads the products from the cache. The products JSON's other keys (e.g. "ProductEmail")
     * become the wishlist's metadata.
     */
    private void loadProducts()
    {
        _rows.clear();
        byte[] data = (_document != null && _productsURL != null) ? _document.cache().dataForURL(_productsURL) : null;
        if (data != null)
        {
            try
            {
                JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
                JSONObject metaData = new JSONObject(root.toString());
                metaData.remove("products");
                WishlistManager.sharedManager().setMetaData(metaData);

                JSONArray products = root.optJSONArray("products");
                for (int i = 0; products != null && i < products.length(); i++)
                {
                    JSONObject product = products.getJSONObject(i);
                    JSONObject variants = product.optJSONObject("variants");
                    for (Iterator<String> ids = (variants != null) ? variants.keys() : null; ids != null && ids.hasNext(); )
                    {
                        _rows.add(new Row(product, product.optString("id"), ids.next()));
                    }
                }
            }
            catch (JSONException e)
            {
                PPLog.Log("ShoppingViewController: unreadable products %s: %s", _productsURL, e.getMessage());
            }
        }
        _adapter.notifyDataSetChanged();
    }

    private ProductVariant variantForRow(Row row)
    {
        return new ProductVariant(row.variantId, ShoppingUtils.getProductItem(row.product, "title"),
                ShoppingUtils.getProductVariantItem(row.product, row.variantId, "title"),
                ShoppingUtils.getProductVariantItem(row.product, row.variantId, "price"));
    }

    private class RowsAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return _rows.size();
        }

        @Override
        public Object getItem(int position)
        {
            return _rows.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LinearLayout view = (LinearLayout)convertView;
            if (view == null)
            {
                view = new LinearLayout(parent.getContext());
                view.setOrientation(LinearLayout.VERTICAL);
                int padding = Math.round(16 * getResources().getDisplayMetrics().density);
                view.setPadding(padding, padding, padding, padding);
                TextView title = new TextView(parent.getContext());
                title.setTypeface(Typeface.DEFAULT_BOLD);
                view.addView(title);
                view.addView(new TextView(parent.getContext()));
                LinearLayout buttons = new LinearLayout(parent.getContext());
                buttons.setGravity(Gravity.END);
                buttons.addView(new Button(parent.getContext()));
                buttons.addView(new Button(parent.getContext()));
                view.addView(buttons);
            }

            final Row row = _rows.get(position);
            final ProductVariant variant = variantForRow(row);
            String title = variant.title;
            if (!variant.variantDescription.isEmpty())
            {
                title = String.format("%s (%s)", title, variant.variantDescription);
            }
            ((TextView)view.getChildAt(0)).setText(title);
            String details = variant.price.isEmpty() ? "" : variant.price + "\n";
            ((TextView)view.getChildAt(1)).setText(details + ShoppingUtils.getProductItem(row.product, "description"));

            LinearLayout buttons = (LinearLayout)view.getChildAt(2);
            final boolean inWishlist = WishlistManager.sharedManager().containsVariant(variant.productID);
            Button wishlist = (Button)buttons.getChildAt(0);
            wishlist.setText(inWishlist ? StringUtils.getLocalizedString("pugpig_shop_wishlist_remove", "Remove from wishlist")
                    : StringUtils.getLocalizedString("pugpig_shop_wishlist_add", "Add to wishlist"));
            wishlist.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (inWishlist)
                    {
                        WishlistManager.sharedManager().removeVariant(variant.productID);
                    }
                    else
                    {
                        WishlistManager.sharedManager().addVariant(variant);
                    }
                }
            });
            Button share = (Button)buttons.getChildAt(1);
            share.setText(StringUtils.getLocalizedString("pugpig_shop_share", "Share"));
            share.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ShoppingUtils.shareProduct(row.productId, row.variantId, row.product, _productsURL);
                }
            });
            return view;
        }
    }
}
