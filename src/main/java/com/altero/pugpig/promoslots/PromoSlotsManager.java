package com.altero.pugpig.promoslots;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Holds the app's promo slots. They are read from the plist that the configuration's
 * "Promo Slots URL" names, when the app starts and each time the feed of issues changes: an
 * array of dictionaries with Identifier, Placement ("banner", "hero", "tocHero", or none for a
 * promo in the grid of covers), Type (All, Subscribers or NonSubscribers), FilterKeys, Spacing,
 * LayoutWidth, LayoutHeight, Link (absolute), and Images (dictionaries with URL, Width and
 * Height; image URLs may be relative to the plist). Screens that show promos push themselves as
 * delegates: all of them hear of changes, the last one pushed hears of clicks.
 */
public class PromoSlotsManager
{
    private static PromoSlotsManager _sharedInstance;

    private final ArrayList<PromoSlot> _promos = new ArrayList<PromoSlot>();
    private final ArrayList<PromoSlotsManagerDelegate> _delegates = new ArrayList<PromoSlotsManagerDelegate>();
    private final Map<String, byte[]> _imageData = new HashMap<String, byte[]>();
    private final ExecutorService _loader = Executors.newSingleThreadExecutor(new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable runnable)
        {
            // A daemon, so that an idle loader never keeps the process alive.
            Thread thread = new Thread(runnable, "PromoSlotsManager");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private Object _definitions;

    public static synchronized PromoSlotsManager sharedInstance()
    {
        if (_sharedInstance == null)
        {
            _sharedInstance = new PromoSlotsManager();
        }
        return _sharedInstance;
    }

    private PromoSlotsManager()
    {
        NotificationCenter.addObserver(this, "feedChanged", DocumentManager.OPDSChangedNotification, null);
        loadPromos();
    }

    private void feedChanged()
    {
        loadPromos();
    }

    private void loadPromos()
    {
        String location = PPConfig.sharedConfig().stringForKey("Promo Slots URL");
        final URL promosURL = (location != null && location.length() > 0) ? URLUtils.URLWithString(location) : null;
        if (promosURL == null)
        {
            return;
        }
        _loader.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final Object definitions = PropertyList.withContentsOfURL(promosURL);
                _mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setDefinitions(definitions, promosURL);
                    }
                });
            }
        });
    }

    /**
     * Builds new promos only when the plist differs from the one last read. A failed read keeps
     * the promos there are.
     */
    private void setDefinitions(Object definitions, URL promosURL)
    {
        if (!(definitions instanceof List))
        {
            PPLog.Log("PromoSlotsManager: no promos could be read from %s", promosURL);
            return;
        }
        if (sameValues(definitions, _definitions))
        {
            return;
        }
        _definitions = definitions;

        _promos.clear();
        for (Object definition : (List)definitions)
        {
            if (definition instanceof Dictionary)
            {
                PromoSlot promo = promoWithDictionary((Dictionary)definition, promosURL);
                if (promo != null)
                {
                    _promos.add(promo);
                }
            }
        }
        promoSlotsChanged();
    }

    private PromoSlot promoWithDictionary(Dictionary definition, URL promosURL)
    {
        ArrayList<URL> imageUrls = new ArrayList<URL>();
        ArrayList<Size> imageDimensions = new ArrayList<Size>();
        List images = definition.objectForKey("Images");
        if (images != null)
        {
            for (Object image : images)
            {
                Dictionary imageDefinition = (Dictionary)image;
                String imageLocation = imageDefinition.objectForKey("URL");
                URL imageURL = (imageLocation != null) ? URLUtils.URLWithString(imageLocation, promosURL) : null;
                if (imageURL != null)
                {
                    imageUrls.add(imageURL);
                    imageDimensions.add(new Size(intForKey(imageDefinition, "Width"), intForKey(imageDefinition, "Height")));
                }
            }
        }
        // A promo is an image, so one without any is left out.
        if (imageUrls.isEmpty())
        {
            PPLog.Log("PromoSlotsManager: promo %s has no images", (Object)definition.objectForKey("Identifier"));
            return null;
        }

        final PromoSlot promo = new PromoSlot(Application.context());
        promo.setIdentifier((String)definition.objectForKey("Identifier"));
        promo.setPlacement((String)definition.objectForKey("Placement"));
        promo.setType(typeWithName((String)definition.objectForKey("Type")));
        promo.filterKeys = definition.objectForKey("FilterKeys");
        promo.setSpacing(intForKey(definition, "Spacing"));
        promo.setLayoutWidth(intForKey(definition, "LayoutWidth"));
        promo.setLayoutHeight(intForKey(definition, "LayoutHeight"));
        String link = definition.objectForKey("Link");
        promo.setLink((link != null) ? URLUtils.URLWithString(link) : null);
        promo.setImageUrls(imageUrls);
        promo.setImageDimensions(imageDimensions);
        promo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                promoClicked(promo);
            }
        });
        return promo;
    }

    private static int intForKey(Dictionary dictionary, String key)
    {
        Number value = dictionary.objectForKey(key);
        return (value != null) ? value.intValue() : 0;
    }

    private static PromoSlotTypes typeWithName(String name)
    {
        for (PromoSlotTypes type : PromoSlotTypes.values())
        {
            if (type.name().equalsIgnoreCase(name))
            {
                return type;
            }
        }
        return PromoSlotTypes.All;
    }

    /**
     * Compares plist values: dictionaries by their entries, lists by their items in order.
     */
    private static boolean sameValues(Object a, Object b)
    {
        if (a instanceof Dictionary && b instanceof Dictionary)
        {
            Map<String, Object> mapA = ((Dictionary)a).map();
            Map<String, Object> mapB = ((Dictionary)b).map();
            if (!mapA.keySet().equals(mapB.keySet()))
            {
                return false;
            }
            for (String key : mapA.keySet())
            {
                if (!sameValues(mapA.get(key), mapB.get(key)))
                {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof List && b instanceof List)
        {
            List listA = (List)a;
            List listB = (List)b;
            if (listA.size() != listB.size())
            {
                return false;
            }
            for (int i = 0; i < listA.size(); i++)
            {
                if (!sameValues(listA.get(i), listB.get(i)))
                {
                    return false;
                }
            }
            return true;
        }
        return (a == null) ? (b == null) : a.equals(b);
    }

    private void promoSlotsChanged()
    {
        for (PromoSlotsManagerDelegate delegate : new ArrayList<PromoSlotsManagerDelegate>(_delegates))
        {
            delegate.promoSlotsChanged();
        }
    }

    /**
     * A web link goes to the top delegate, and opens in the browser when the delegate agrees; any
     * other link is a command for the top delegate to carry out.
     */
    private void promoClicked(PromoSlot promo)
    {
        URL link = promo.link();
        if (link == null || _delegates.isEmpty())
        {
            return;
        }
        PromoSlotsManagerDelegate delegate = _delegates.get(_delegates.size() - 1);
        String scheme = link.getProtocol();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
        {
            if (delegate.promoSlotDidClickLink(promo, link))
            {
                PPBrowserHelper.openURL(link);
            }
        }
        else
        {
            delegate.promoSlotDidExecuteCommand(promo, link);
        }
    }

    public void pushDelegate(PromoSlotsManagerDelegate delegate)
    {
        _delegates.remove(delegate);
        _delegates.add(delegate);
    }

    public void popDelegate(PromoSlotsManagerDelegate delegate)
    {
        _delegates.remove(delegate);
    }

    /**
     * The promos whose placement equals the given one, in the plist's order.
     */
    public ArrayList<PromoSlot> promosWithPlacement(final String placement)
    {
        return promosWithBlock(new Predicate<PromoSlot>()
        {
            @Override
            public boolean test(PromoSlot promo)
            {
                return (placement == null) ? (promo.placement() == null) : placement.equals(promo.placement());
            }
        });
    }

    public ArrayList<PromoSlot> promosWithBlock(Predicate<PromoSlot> predicate)
    {
        ArrayList<PromoSlot> promos = new ArrayList<PromoSlot>();
        for (PromoSlot promo : _promos)
        {
            if (predicate.test(promo))
            {
                promos.add(promo);
            }
        }
        return promos;
    }

    /**
     * Whether the promo is meant for the reader, going by its type and the reader's subscription.
     */
    public boolean shouldShowPromo(PromoSlot promo)
    {
        if (promo.type() == PromoSlotTypes.Subscribers)
        {
            return PPPurchasesManager.sharedManager().isSubscriber();
        }
        if (promo.type() == PromoSlotTypes.NonSubscribers)
        {
            return !PPPurchasesManager.sharedManager().isSubscriber();
        }
        return true;
    }

    /**
     * Whether the document carries one of the filter-group categories in the promo's filter keys.
     */
    public boolean shouldShowFilteredPromoForDocument(PromoSlot promo, Document document)
    {
        return promo.filterKeys() == null || PPGroupedDocumentFilter.documentMatchesFilterNames(document, promo.filterKeys());
    }

    /**
     * Hands the bytes at the URL, or null when they could not be read, to the handler on the main
     * thread. Bytes read once are kept for later calls.
     */
    public void fetchDataForURL(final URL url, final RunnableWith<byte[]> handler)
    {
        final String key = url.toExternalForm();
        byte[] cached;
        synchronized (_imageData)
        {
            cached = _imageData.get(key);
        }
        if (cached != null)
        {
            final byte[] data = cached;
            _mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    handler.run(data);
                }
            });
            return;
        }
        _loader.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final byte[] data = DataUtils.dataWithContentsOfURL(url);
                if (data != null)
                {
                    synchronized (_imageData)
                    {
                        _imageData.put(key, data);
                    }
                }
                _mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handler.run(data);
                    }
                });
            }
        });
    }

    /**
     * Forgets every promo and the plist they came from, so that the next read builds them anew.
     */
    public void removeAllPromos()
    {
        _promos.clear();
        _definitions = null;
        synchronized (_imageData)
        {
            _imageData.clear();
        }
        promoSlotsChanged();
    }
}
