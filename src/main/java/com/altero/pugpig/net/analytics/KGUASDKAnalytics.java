/*
 * Forwards reader analytics to Urban Airship. Each tracked action first calls the base context,
 * then records a custom event named after the action. Most actions also add a tag to the device's
 * tag set and push the whole set. setCustomUserProperties maps custom-tag properties to tag groups
 * and the UserID property to the named user, but only when the properties differ from the stored
 * ones. The field initialisers call UAirship.shared(), so constructing this class already depends
 * on the Urban Airship singleton.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.util.Dictionary;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.CustomEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class KGUASDKAnalytics extends KGAnalyticsContext {

    /**
     * trackLogin adds this tag and trackLogout removes it, so the device's tags show the current
     * login state.
     */
    private final String mLoggedIn = "LoggedIn";

    /**
     * Tags build up from the device's tags of earlier runs. Each setTags call sends the whole set,
     * so tags from earlier events are sent again. Only trackLogout ever removes one.
     */
    private Set<String> mTags = new HashSet<String>(UAirship.shared().getPushManager().getTags());

    private final UAirship mUAirship = UAirship.shared();

    /**
     * Reduces a property value to one string. A non-empty ArrayList gives its first element, cast
     * to String. A String is returned as is. Anything else, including null or an empty list, gives
     * "".
     */
    private String getStringFromCustomProperty(Object customProperty) {
        String s = "";
        if (customProperty instanceof ArrayList) {
            if (((ArrayList)customProperty).size() > 0) {
                s = (String)((ArrayList)customProperty).get(0);
            }
        } else if (customProperty instanceof String) {
            s = (String)customProperty;
        }
        return s;
    }

    @Override
    public void setCustomUserProperties(Dictionary userProperties) {
        // A null argument becomes an empty Dictionary, so clearing the properties is compared and
        // stored like any other change.
        if (userProperties == null) {
            userProperties = new Dictionary();
        }
        // When the maps are equal the method does nothing, so tag groups and the named user are
        // not re-sent for unchanged properties.
        if (!userProperties.map().equals(customUserProperties().map())) {
            super.setCustomUserProperties(userProperties);

            // Loop through all the specified custom properties, and check the key.
            // The custom tags (keys under the custom_tags schema) are set as tag groups
            // on Urban Airship, and the custom analytics UserID is used as the Named User ID
            for (String customPropertyKey : customUserProperties().allKeys()) {

                if ( customPropertyKey.startsWith("http://schema.pugpig.com/custom_tags/")) {
                    // Example: key ".../custom_tags/region" with value "uk, eu" gives tag group
                    // "region" and, after the split and trim, the tags {"uk", "eu"}.
                    final String tagGroup = customPropertyKey.substring(("http://schema.pugpig.com/custom_tags/".length()));

                    String tagsString = getStringFromCustomProperty(customUserProperties().objectForKey(customPropertyKey));
                    // An empty value splits into one empty string, so that group is sent the set
                    // {""}.
                    String[] tags = tagsString.split(",");
                    for (int j = 0; j < tags.length; ++j) {
                        tags[j] = tags[j].trim();
                    }
                    // The group's tags are set to exactly this set on each change, not merged with
                    // earlier values.
                    UAirship.shared().getPushManager().editTagGroups()
                        .setTags(tagGroup, new HashSet<String>(Arrays.asList(tags)))
                        .apply();
                } else if (customPropertyKey.startsWith("http://schema.pugpig.com/custom_analytics/UserID")) {
                    // UserID is special. Use it as the Named User ID
                    final String userIDTag = getStringFromCustomProperty(customUserProperties().objectForKey(customPropertyKey));
                    // getStringFromCustomProperty returns "" rather than null, so an empty or
                    // non-string UserID value reaches setId as "". startsWith also matches keys
                    // that continue after "UserID".
                    if (userIDTag != null) {
                        UAirship.shared().getNamedUser().setId(userIDTag);
                    }
                }
            }
        }
    }

    // The events go straight to Urban Airship, so its own analytics follow the reader's opt-out.
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mUAirship.getAnalytics().setEnabled(enabled);
    }

    @Override
    public void trackDownloadEnd(Document document) {
        super.trackDownloadEnd(document);
        // The tag is the same as the event name. Because it contains the document uuid, each
        // downloaded document adds its own tag, and the tag is never removed.
        final String tag = "DownloadCompleted:" + document.uuid();
        CustomEvent.Builder eventBuilder = new CustomEvent.Builder(tag);
        mTags.add(tag);
        mUAirship.getAnalytics().addEvent(eventBuilder.create());
        mUAirship.getPushManager().setTags(mTags);
    }

    @Override
    public void trackDocumentOpen(Document document) {
        super.trackDocumentOpen(document);
        final String tag = "EditionOpened:" + document.uuid();
        CustomEvent.Builder eventBuilder = new CustomEvent.Builder(tag);
        mTags.add(tag);
        mUAirship.getAnalytics().addEvent(eventBuilder.create());
        mUAirship.getPushManager().setTags(mTags);
    }

    @Override
    public void trackSingleIssuePurchase(String productIdentifier, String currencyCode, double price, String contentId, String transactionId) {
        super.trackSingleIssuePurchase(productIdentifier, currencyCode, price, contentId, transactionId);

        // The price becomes the event value. The tag uses the "Purchased" form of the name, unlike
        // the event name.
        CustomEvent.Builder eventBuilder = new CustomEvent.Builder("SingleIssuePurchase:" + productIdentifier).setEventValue(price);
        mTags.add("SingleIssuePurchased:" + productIdentifier);
        mUAirship.getAnalytics().addEvent(eventBuilder.create());
        mUAirship.getPushManager().setTags(mTags);
    }

    @Override
    public void trackLogin() {
        super.trackLogin();
        CustomEvent.Builder eventBuilder = new CustomEvent.Builder("Login");
        mTags.add(mLoggedIn);
        mUAirship.getAnalytics().addEvent(eventBuilder.create());
        mUAirship.getPushManager().setTags(mTags);
    }

    @Override
    public void trackLoginFailedWithError(AuthError error) {
        super.trackLoginFailedWithError(error);
        CustomEvent.Builder eventBuilder = new CustomEvent.Builder("LoginFailed");
        // Failures record an event only. The tag set is neither changed nor re-pushed.
        mUAirship.getAnalytics().addEvent(eventBuilder.create());
    }

    @Override
    public void trackSubscriptionPurchase(String productIdentifier, String currencyCode, double price, String contentId, String transactionId) {
        super.trackSubscriptionPurchase(productIdentifier, currencyCode, price, contentId, transactionId);
        CustomEvent.Builder eventBuilder = new CustomEvent.Builder("SubscriptionPurchase:" + productIdentifier).setEventValue(price);
        mUAirship.getAnalytics().addEvent(eventBuilder.create());
        // Unlike single-issue purchases, this tag has no product identifier, so every subscription
        // product gives the same tag.
        mTags.add("SubscriptionPurchased");
        mUAirship.getPushManager().setTags(mTags);
    }

    @Override
    public void trackDownloadFailed(Document document) {
        super.trackDownloadFailed(document);
        CustomEvent.Builder eventBuilder = new CustomEvent.Builder("DownloadFailed:" + document.uuid());
        mUAirship.getAnalytics().addEvent(eventBuilder.create());
    }

    @Override
    public void trackLogout() {
        super.trackLogout();
        CustomEvent.Builder eventBuilder = new CustomEvent.Builder("Logout");
        // Removing the tag and then pushing the whole set drops LoggedIn from the device. The
        // event-only methods push nothing, so they cannot undo this.
        mTags.remove(mLoggedIn);
        mUAirship.getAnalytics().addEvent(eventBuilder.create());
        mUAirship.getPushManager().setTags(mTags);
    }
}
