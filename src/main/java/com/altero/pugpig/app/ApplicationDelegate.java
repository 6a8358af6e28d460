package com.altero.pugpig.app;

/**
 * The app's delegate: Application creates it and tells it when the app has launched and when it
 * moves between the foreground and the background.
 */
public interface ApplicationDelegate
{
    void didFinishLaunching();

    void didBecomeActive();

    void willResignActive();

    void didEnterBackground();

    void willEnterForeground();
}
