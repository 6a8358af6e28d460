package com.altero.pugpig.container;

/**
 * An OPDS catalogue: an Atom feed whose entries are publications (the publisher's issues).
 */
public class OPDSFeed extends AtomFeed
{
}
