package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

/**
 * A publisher login of the app, made from an entry of the configuration's "Pugpig
 * Authorisations" (in "Authorisation"): "Name" (an account provider's "Authorisation Provider"
 * names it), "Authorisation URL" (the base of the server's endpoints),
 * "User ID Parameter" and "Password Parameter" (the names the server takes the login fields by;
 * a missing one is not asked for) and "Parameter Formatting" (the input behaviour of the two
 * fields, "user:password", e.g. "E:P").
 */
public class PPPugpigAuthorisation extends PugpigAuthorisation
{
    public String userIDParameter;
    public String passwordParameter;
    public String parameterFormatting;

    private String _name;

    public PPPugpigAuthorisation initWithDictionary(Dictionary provider)
    {
        _name = provider.objectForKey("Name");
        setBaseURL(URLUtils.URLWithString((String)provider.objectForKey("Authorisation URL")));
        userIDParameter = provider.objectForKey("User ID Parameter");
        passwordParameter = provider.objectForKey("Password Parameter");
        parameterFormatting = provider.objectForKey("Parameter Formatting");
        return this;
    }

    public String name()
    {
        return _name;
    }

    @Override
    public String key()
    {
        return "PPPugpigAuthorisation:" + (_name != null ? _name : String.valueOf(_baseURL));
    }
}
