// Stand-in for the Crashlytics SDK (the real SDK is not available here): see the class comment.
package com.crashlytics.android;

import android.content.Context;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics kit: once Fabric starts it, it is the instance that getInstance
 * returns, and its core records crashes (see CrashlyticsCore). Keys set with setString go into
 * the record of a crash.
 */
public class Crashlytics extends Kit
{
    public static final String VERSION = "stand-in";

    private static Crashlytics instance;

    private final CrashlyticsCore _core;

    private Crashlytics(CrashlyticsCore core)
    {
        _core = core;
    }

    // Null until Fabric has started a Crashlytics kit.
    public static synchronized Crashlytics getInstance()
    {
        return instance;
    }

    public static void setString(String key, String value)
    {
        Crashlytics crashlytics = getInstance();
        if (crashlytics != null)
        {
            crashlytics._core.setString(key, value);
        }
    }

    public String getVersion()
    {
        return VERSION;
    }

    @Override
    protected void onStart(Context context)
    {
        synchronized (Crashlytics.class)
        {
            instance = this;
        }
        _core.start(context);
    }

    public static class Builder
    {
        private CrashlyticsCore _core;

        public Builder core(CrashlyticsCore core)
        {
            _core = core;
            return this;
        }

        public Crashlytics build()
        {
            return new Crashlytics(_core != null ? _core : new CrashlyticsCore.Builder().build());
        }
    }
}
