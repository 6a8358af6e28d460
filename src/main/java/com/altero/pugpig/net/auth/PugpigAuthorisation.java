package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A subscriber account on the publisher's server. The server's endpoints sit under a base URL and
 * answer in JSON:
 * <ul>
 * <li>sign_in?(the login fields): 200 {"userID", "token", "expires" (seconds since 1970),
 * "state", "message", "userInfo"}, or 401 {"error", "message"} for wrong credentials;</li>
 * <li>verify_subscription?token=T: 200 {"state" ("active", "inactive" or "expired"), "message",
 * "userInfo"}, or 401 when the token is not (or no longer) valid;</li>
 * <li>edition_credentials?token=T&amp;product_id=ID: 200 {"username", "password"}, the HTTP Basic
 * credentials of the files, 403 {"error": "expired" or "denied"}, or 401.</li>
 * </ul>
 * The token and the subscription state persist under key(); each change posts
 * KGAuthChangeNotification. The completion handlers run on the main thread.
 */
public abstract class PugpigAuthorisation implements Authorisation
{
    public static final String AuthChangeNotification = "KGAuthChangeNotification";

    public static abstract class PugpigAuthorisationLoginCompletionHandler
    {
        // The error is null on success.
        public abstract void run(AuthError error);
    }

    private static final String kTokenKey = "token";
    private static final String kUserIDKey = "userID";
    private static final String kExpiresKey = "expires";
    private static final String kStateKey = "state";
    private static final String kMessageKey = "message";
    private static final String kUserInfoKey = "userInfo";
    private static final String kActiveState = "active";
    private static final String kExpiredState = "expired";

    protected URL _baseURL;
    private Dictionary _account;

    // The server's answer: its status and JSON body, or the failure
    private interface ServerResponse
    {
        void run(int statusCode, JSONObject body, AuthError error);
    }

    protected void setBaseURL(URL baseURL)
    {
        _baseURL = baseURL;
    }

    private synchronized Dictionary account()
    {
        if (_account == null)
        {
            _account = new UserDefaults().dictionaryForKey(key());
            if (_account == null)
            {
                _account = new Dictionary();
            }
        }
        return _account;
    }

    private synchronized void setAccount(Dictionary account)
    {
        _account = account;
        UserDefaults defaults = new UserDefaults();
        if (account.count() > 0)
        {
            defaults.setObject(account, key());
        }
        else
        {
            defaults.remove(key());
        }
        defaults.synchronize();
        NotificationCenter.postNotification(AuthChangeNotification, this);
    }

    public boolean hasLoggedIn()
    {
        return account().objectForKey(kTokenKey) != null;
    }

    public boolean hasValidToken()
    {
        Object expires = account().objectForKey(kExpiresKey);
        return hasLoggedIn() && expires instanceof Number && System.currentTimeMillis() / 1000 < ((Number)expires).longValue();
    }

    public boolean hasPurchasedSubscription()
    {
        return hasValidToken() && kActiveState.equals(account().objectForKey(kStateKey));
    }

    // The server's word on the subscription, or null.
    public CharSequence subscriptionMessage()
    {
        return hasLoggedIn() ? (String)account().objectForKey(kMessageKey) : null;
    }

    // What the server tells of the subscriber (e.g. custom analytics properties), or null.
    public Dictionary userInfo()
    {
        return hasLoggedIn() ? (Dictionary)account().objectForKey(kUserInfoKey) : null;
    }

    // "user:password" for HTTP Basic authentication while the subscription is active, else null.
    public String credentials()
    {
        return hasPurchasedSubscription() ? account().objectForKey(kUserIDKey) + ":" + account().objectForKey(kTokenKey) : null;
    }

    /**
     * Signs in with the login fields (parameter name to value). A wrong user or password ends
     * with AuthError -7; an expired subscription signs in but ends with -4.
     */
    public void loginWithSubscriberData(Dictionary subscriberData, final PugpigAuthorisationLoginCompletionHandler completion)
    {
        request("sign_in", subscriberData, new ServerResponse()
        {
            @Override
            public void run(int statusCode, JSONObject body, AuthError error)
            {
                if (error == null && statusCode == 200 && body.optString(kTokenKey, null) != null)
                {
                    Dictionary account = new Dictionary();
                    account.setObject(body.optString(kTokenKey), kTokenKey);
                    account.setObject(body.optString(kUserIDKey), kUserIDKey);
                    account.setObject(body.optLong(kExpiresKey), kExpiresKey);
                    takeSubscription(account, body);
                    setAccount(account);
                    if (kExpiredState.equals(body.optString(kStateKey)))
                    {
                        error = new AuthError(AuthError.SubscriptionExpired, body.optString(kMessageKey, null), null);
                    }
                }
                else if (error == null)
                {
                    error = (statusCode == 401) ? new AuthError(AuthError.SignInFailed, body.optString(kMessageKey, null), null) : serverError(statusCode, body);
                }
                Helper.Log("PugpigAuthorisation %s: sign in: %s", key(), error != null ? error.getLocalizedMessage() : "signed in");
                completion.run(error);
            }
        });
    }

    public void logout()
    {
        setAccount(new Dictionary());
    }

    /**
     * Asks the server for the subscription's state when signed in and online. A token that the
     * server no longer takes signs out.
     */
    public void updateSubscriptionStateIfPossible()
    {
        final String token = account().objectForKey(kTokenKey);
        if (token == null || !NetworkReachability.isNetworkReachable())
        {
            return;
        }
        request("verify_subscription", Dictionary.withObject(token, kTokenKey), new ServerResponse()
        {
            @Override
            public void run(int statusCode, JSONObject body, AuthError error)
            {
                if (!token.equals(account().objectForKey(kTokenKey)))
                {
                    return;
                }
                if (error == null && statusCode == 200)
                {
                    Dictionary account = copy(account());
                    takeSubscription(account, body);
                    if (!sameAccount(account, account()))
                    {
                        setAccount(account);
                    }
                }
                else if (error == null && statusCode == 401)
                {
                    Helper.Log("PugpigAuthorisation %s: the token was refused, signing out", key());
                    logout();
                }
            }
        });
    }

    // A subscriber has every product.
    @Override
    public boolean hasPurchasedProductIdentifier(String identifier)
    {
        return hasPurchasedSubscription();
    }

    @Override
    public void requestCredentialsForProductIdentifier(final String identifier, final AuthCompletionHandler authCompletionHandler)
    {
        final String token = account().objectForKey(kTokenKey);
        if (token == null)
        {
            // Nobody is signed in with this provider: nothing to tell the user
            authCompletionHandler.run(identifier, null, null, null, new AuthError(AuthError.NotSignedIn, null, null, true));
            return;
        }
        if (!hasValidToken())
        {
            authCompletionHandler.run(identifier, null, null, null, new AuthError(AuthError.SignInFailed));
            return;
        }
        request("edition_credentials", Dictionary.withObjectsAndKeys(token, kTokenKey, identifier, "product_id"), new ServerResponse()
        {
            @Override
            public void run(int statusCode, JSONObject body, AuthError error)
            {
                if (error == null && statusCode == 200)
                {
                    authCompletionHandler.run(identifier, body.optString("username"), body.optString("password"), null, null);
                    return;
                }
                if (error == null && statusCode == 401)
                {
                    logout();
                    error = new AuthError(AuthError.SignInFailed);
                }
                else if (error == null && statusCode == 403)
                {
                    error = new AuthError(kExpiredState.equals(body.optString("error")) ? AuthError.SubscriptionExpired : AuthError.ProductAccessExpired);
                }
                else if (error == null)
                {
                    error = serverError(statusCode, body);
                }
                authCompletionHandler.run(identifier, null, null, null, error);
            }
        });
    }

    private static void takeSubscription(Dictionary account, JSONObject body)
    {
        account.setObject(body.optString(kStateKey, null), kStateKey);
        account.setObject(body.optString(kMessageKey, null), kMessageKey);
        Dictionary userInfo = new Dictionary();
        JSONObject info = body.optJSONObject(kUserInfoKey);
        if (info != null)
        {
            for (Iterator<String> keys = info.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                userInfo.setObject(info.optString(key), key);
            }
        }
        account.setObject(userInfo.count() > 0 ? userInfo : null, kUserInfoKey);
    }

    private static Dictionary copy(Dictionary dictionary)
    {
        Dictionary copy = new Dictionary();
        for (String key : dictionary.allKeys())
        {
            copy.setObject(dictionary.objectForKey(key), key);
        }
        return copy;
    }

    // Nested dictionaries are compared by their entries, numbers by their value.
    private static boolean sameAccount(Dictionary a, Dictionary b)
    {
        if (!new HashSet<>(a.allKeys()).equals(new HashSet<>(b.allKeys())))
        {
            return false;
        }
        for (String key : a.allKeys())
        {
            if (!comparable(a.objectForKey(key)).equals(comparable(b.objectForKey(key))))
            {
                return false;
            }
        }
        return true;
    }

    private static Object comparable(Object value)
    {
        if (value instanceof Dictionary)
        {
            return ((Dictionary)value).map();
        }
        return (value instanceof Number) ? (Object)((Number)value).longValue() : value;
    }

    private static AuthError serverError(int statusCode, JSONObject body)
    {
        String message = body.optString(kMessageKey, null);
        return new AuthError(AuthError.Unknown, null, new IOException("HTTP " + statusCode + (message != null ? ": " + message : "")));
    }

    /**
     * GETs the endpoint with the parameters; the response arrives on the main thread. Offline it
     * ends with AuthError -9, a failed connection with -2.
     */
    private void request(String endpoint, Dictionary parameters, final ServerResponse response)
    {
        if (!NetworkReachability.isNetworkReachable())
        {
            Dispatch.mainQueue().post(() -> response.run(0, null, new AuthError(AuthError.NoInternetConnection)));
            return;
        }
        StringBuilder query = new StringBuilder();
        try
        {
            for (String name : parameters.allKeys())
            {
                query.append(query.length() > 0 ? "&" : "?")
                        .append(URLEncoder.encode(name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf((Object)parameters.objectForKey(name)), "UTF-8"));
            }
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
        URL url = (_baseURL != null) ? URLUtils.URLWithString(endpoint + query, _baseURL) : null;
        if (url == null)
        {
            Dispatch.mainQueue().post(() -> response.run(0, null, new AuthError(AuthError.Unknown, "No authorisation server is configured", null)));
            return;
        }
        new AsynchronousDownloader().initWithRequest(new URLRequest(url), null, new AsynchronousDownloadCompletionHandler()
        {
            @Override
            public void run(URLResponse urlResponse, byte[] data, Exception error)
            {
                int statusCode = (urlResponse != null) ? urlResponse.statusCode() : 0;
                JSONObject body = new JSONObject();
                AuthError authError = null;
                if (error != null || urlResponse == null)
                {
                    authError = new AuthError(AuthError.NetworkFailure, null, error);
                }
                else if (data != null && data.length > 0)
                {
                    try
                    {
                        body = new JSONObject(StringUtils.stringWithData(data, "UTF-8"));
                    }
                    catch (JSONException e)
                    {
                        authError = new AuthError(AuthError.Unknown, null, e);
                    }
                }
                final int status = statusCode;
                final JSONObject json = body;
                final AuthError failure = authError;
                Dispatch.mainQueue().post(() -> response.run(status, json, failure));
            }
        });
    }
}
