package com.altero.pugpig.util;

/**
 * An error with a domain, a code and details (the framework's NSError), e.g. domain "HTTP" with
 * the status code, or "KGDocumentErrorDomain" with the document's "KGDocumentUUID".
 */
public class DomainError extends Exception
{
    private final String _domain;
    private final int _code;
    private final Dictionary _userInfo;

    public DomainError(String domain, int code, Dictionary userInfo)
    {
        super(domain + " error " + code);
        _domain = domain;
        _code = code;
        _userInfo = userInfo;
    }

    public String domain()
    {
        return _domain;
    }

    public int code()
    {
        return _code;
    }

    public Dictionary userInfo()
    {
        return _userInfo;
    }
}
