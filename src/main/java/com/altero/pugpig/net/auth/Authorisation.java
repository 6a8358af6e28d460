package com.altero.pugpig.net.auth;

/**
 * A provider of access to products (a document's product identifier is its uuid): the
 * publisher's login or a store. Documents ask the providers that DocumentManager holds.
 */
public interface Authorisation
{
    boolean hasPurchasedProductIdentifier(String identifier);

    /**
     * Asks for the credentials of the product; the handler gets them (or null ones when the
     * product needs none), the purchase behind them when a store has one, or the error.
     */
    void requestCredentialsForProductIdentifier(String identifier, AuthCompletionHandler authCompletionHandler);

    // The key under which the provider keeps its state.
    String key();
}
