// Stand-in for the Crashlytics SDK (the real SDK is not available here): see the class comment.
package com.crashlytics.android.core;

/**
 * Stand-in for Crashlytics' listener: told when the previous run of the app crashed.
 */
public abstract class CrashlyticsListener
{
    public void crashlyticsDidDetectCrashDuringPreviousExecution()
    {
    }
}
