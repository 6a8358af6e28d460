package com.altero.pugpig.ui;

import java.net.URL;

/**
 * Hears from a paged document control about the links tapped in its pages. A link to the app's
 * own command scheme is a command; any other link is offered to documentDidClickLink first, and
 * the control follows it only when that returns false.
 */
public interface PagedDocControlDelegate
{
    boolean documentDidClickLink(PagedDocControl doc, URL url);

    void documentDidExecuteCommand(PagedDocControl doc, URL command);
}
