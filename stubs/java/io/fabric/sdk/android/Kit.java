// Stand-in for the Fabric SDK (the real SDK is not available here): see the class comment.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's Kit: a component that Fabric.with starts.
 */
public abstract class Kit
{
    protected abstract void onStart(Context context);
}
