package com.altero.pugpig.ui;

/**
 * The table of contents for the toc_style type "stacked": section rows stacked above the article
 * rows of their pages, which is the standard provider's list.
 */
public class StackedTableOfContentsProvider extends PPStandardTableOfContentsProvider
{
}
