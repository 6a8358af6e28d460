package com.altero.pugpig.net.auth;

/**
 * The answer of an Authorisation to a request for a product's credentials: the product
 * identifier, the user name and password (null when none are needed), the store's purchase
 * record (when it has one), and the error (null on success).
 */
public abstract class AuthCompletionHandler
{
    public abstract void run(String productIdentifier, Object userName, Object password, Object purchase, AuthError error);
}
