package com.altero.pugpig.sharing;

import android.content.Intent;

import java.util.List;

/**
 * A way of sharing that ShareManager offers in its chooser.
 */
public interface DocumentSharingDelegate
{
    // Whether any app installed can share this way; call before getIntents()
    boolean canShare();

    // One intent for each app that shares this way, with the content filled in
    List<Intent> getIntents();
}
