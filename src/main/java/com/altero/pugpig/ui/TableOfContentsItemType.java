package com.altero.pugpig.ui;

/**
 * The kinds of row in the table of contents.
 */
public enum TableOfContentsItemType
{
    Section,
    Article
}
