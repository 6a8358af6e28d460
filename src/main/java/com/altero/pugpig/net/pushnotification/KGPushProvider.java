package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

/**
 * A push notification service. The configuration's push provider dictionary names the class
 * ("Class"); init gets the rest of the dictionary and returns the provider.
 */
public interface KGPushProvider
{
    Object init(Dictionary options);
}
