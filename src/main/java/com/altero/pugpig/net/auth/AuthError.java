package com.altero.pugpig.net.auth;

/**
 * The failure of an authorisation: its code (AuthHelper turns the codes below into messages), an
 * optional message of the provider and the exception behind it, and whether it should be shown
 * to the user at all.
 */
public class AuthError extends Exception
{
    public static final int Unknown = -1;
    public static final int NetworkFailure = -2;
    public static final int NotSignedIn = -3;
    public static final int SubscriptionExpired = -4;
    public static final int ProductUnavailable = -5;
    public static final int ProductAccessExpired = -6;
    public static final int SignInFailed = -7;
    public static final int PurchasingDisabled = -8;
    public static final int NoInternetConnection = -9;

    private final int _code;
    private final String _customMessage;
    private final Exception _originalError;
    private final boolean _suppressDisplay;

    public AuthError(int code)
    {
        this(code, null, null, false);
    }

    public AuthError(int code, String customMessage, Exception originalError)
    {
        this(code, customMessage, originalError, false);
    }

    public AuthError(int code, String customMessage, Exception originalError, boolean suppressDisplay)
    {
        super(customMessage != null ? customMessage : (originalError != null ? originalError.getLocalizedMessage() : "Authorisation error " + code), originalError);
        _code = code;
        _customMessage = customMessage;
        _originalError = originalError;
        _suppressDisplay = suppressDisplay;
    }

    public int code()
    {
        return _code;
    }

    public String customMessage()
    {
        return _customMessage;
    }

    public Exception originalError()
    {
        return _originalError;
    }

    public boolean shouldSuppressDisplay()
    {
        return _suppressDisplay;
    }
}
