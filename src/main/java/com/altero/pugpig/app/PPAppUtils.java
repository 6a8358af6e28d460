/*
 * Static helpers built around the shared Application object: reading package info and manifest
 * metadata, presenting view controllers, posting status notifications, and queuing work for
 * AppService. To present a view controller, a ViewLauncher is turned into an Intent by
 * getViewControllerIntent, then handed to the private startViewController(Intent), which calls
 * ViewControllerHelper.presentViewController using the top activity or the application context.
 * The static ParcelableIntentExtra hashMap and intentStack are shared state: hasInvalidIntent
 * reports them and resetParcelableIntentExtra empties them. The resolved launcher icon is cached
 * in a static field after its first successful lookup.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.AppReceiver;
import com.altero.pugpig.products.AppService;
import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class PPAppUtils {

    /**
     * Any exception in the lookup is swallowed, including a null Application.context(), so callers
     * always get a non-null string.
     */
    public static String packageName() {
        String packageName = "Unspecified Package";
        try {
            packageName = Application.context().getPackageManager().getPackageInfo(
                    Application.context().getPackageName(), 0).packageName;
        }
        catch (Exception e) {}

        return packageName;
    }


    /**
     * Uses the same lookup as packageName(), falling back to "Unspecified Version" on any
     * exception.
     */
    public static String versionName() {
        String versionName = "Unspecified Version";
        try {
            versionName = Application.context().getPackageManager().getPackageInfo(
                    Application.context().getPackageName(), 0).versionName;
        }
        catch (Exception e) {}

        return versionName;
    }


    public static void registerProtocolHandler(String protocol) {
        Application.registerProtocolHandler(protocol, PugpigStreamHandler.class);
    }


    public static void startViewController(Class<? extends ViewController> clss) {
        startViewController(clss, null, null);
    }


    /**
     * The same callback runs whether the controller is newly launched or is already on top.
     */
    public static void startViewController(Class<? extends ViewController> clss, RunnableWith<? extends ViewController> runnableOnLoad) {
        startViewController(clss, runnableOnLoad, runnableOnLoad);
    }


    /**
     * Handles three cases. With no top controller, it launches if a context exists and otherwise
     * ends the process. While ViewControllerHelper.isPresenting is set, it retries later.
     * Otherwise it launches only if the top controller's exact class differs, so a subclass counts
     * as different. If the class matches, it re-runs viewWillAppear and runnableIfLoaded instead
     * of stacking a duplicate.
     */
    public static void startViewController(final Class<? extends ViewController> clss, final RunnableWith<? extends ViewController> runnableOnLoad, final RunnableWith<? extends ViewController> runnableIfLoaded) {
        ViewController topViewController = Application.topViewController();
        if (topViewController == null) {
            if (Application.context() != null) {
                ViewLauncher launcher = ViewLauncher.launcherForClass(clss);
                if (runnableOnLoad != null) {
                    launcher.onLoad(runnableOnLoad);
                }
                startViewController(launcher);
            }
            else {
                PPLog.Log("Could not present activity %s as no context was available. Terminating.", clss.toString());
                // With neither a top controller nor a context there is nowhere to start an
                // activity, so the process exits.
                System.exit(0);
            }
        }
        else if (!ViewControllerHelper.isPresenting) {
            if (topViewController.getClass() != clss) {
                ViewLauncher launcher = ViewLauncher.launcherForClass(clss);
                if (runnableOnLoad != null) {
                    launcher.onLoad(runnableOnLoad);
                }
                startViewController(launcher);
            }
            else {
                topViewController.viewWillAppear();
                if (runnableIfLoaded != null) {
                    ((RunnableWith) runnableIfLoaded).run(topViewController);
                }
            }
        }
        else {
            // A brief delay to allow the current view controller to be presented, then re-call this method.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    startViewController(clss, runnableOnLoad, runnableIfLoaded);
                }
            }, 10);
        }
    }

    public static void startViewController(ViewLauncher launcher) {
        startViewController(getViewControllerIntent(launcher));
    }

    /**
     * Prefers the top activity as the launch context; the fallback to the application context is
     * logged along with the intent extras.
     */
    private static void startViewController(Intent intent) {
        Context context = Application.topActivity();
        if (context == null) {
            context = Application.context();
            PPLog.Log("PPAppUtils: startViewController: context %s %s", context, (intent != null ? intent.getExtras() : null));
        }
        ViewControllerHelper.presentViewController(context, intent);
    }


    /**
     * Returns false when the intent has no "initMethod" extra or it holds no Method. On a
     * mismatch, such as an init method declared in com.x.Foo on an intent aimed at com.x.Bar, a
     * developer analytics event records the context, the ParcelableIntentExtra stacks and the
     * activity stack.
     */
    static boolean hasInvalidIntent(Context context, Intent intent) {

        // The intent is invalid when its init method is declared by a class other than the destination component.

        boolean invalidIntent = false;

        ComponentName componentName = intent.getComponent();


        ParcelableIntentExtra initMethodExtra = ViewControllerHelper.getIntentExtra(intent, "initMethod");

        Method initMethod = initMethodExtra != null && initMethodExtra.object() != null? (Method)initMethodExtra.object() : null;

        if (initMethod != null && !initMethod.getDeclaringClass().getCanonicalName().equals(componentName.getClassName())) {
            invalidIntent = true;
            KGAnalyticsManager.sharedInstance().trackDeveloperEvent(
                PPStringUtils.machineFormat("INVALID INTENT: context: %s\nintentStack: %s\nintentMap: %s\nactivityStack: %s\nExpected receiver of type %s, but got %s",
                    context,
                    ParcelableIntentExtra.intentStack, ParcelableIntentExtra.hashMap, getActivityStackString(), initMethod, componentName.getClassName())
            );
        }
        return invalidIntent;
    }

    /**
     * Produces a bracketed, comma-separated list, such as "[A, B]" for two live activities. A null
     * reference prints "(null)", while a cleared weak reference prints "null" through string
     * concatenation.
     */
    private static String getActivityStackString() {
        String activityStackString = "";
        for (WeakReference<Activity> activityRef : ((AppDelegate) Application.delegate()).activityStack) {
            if (activityStackString.equals("")) {
                activityStackString += "";
            } else {
                activityStackString += ", ";
            }

            activityStackString += activityRef != null ? activityRef.get() : "(null)";
        }

        activityStackString = "[" + activityStackString + "]";
        return activityStackString;
    }

    /**
     * With no controller on top, the delegate is first sent back to the document picker, and the
     * intent is started from the callback it runs.
     */
    public static void addViewController(final Intent intent) {
        ViewController topViewController = Application.topViewController();
        if (topViewController != null) {
            startViewController(intent);
        }
        else {
            ((AppDelegate)Application.delegate()).returnToDocumentPicker(new RunnableWith<ViewController>() {
                public void run(ViewController viewController) {
                    startViewController(intent);
                }
            });
        }
    }


    /**
     * Built against the application context, so the new-task flag below is needed whenever that
     * context is not an Activity, otherwise starting the activity would fail.
     */
    public static Intent getViewControllerIntent(ViewLauncher launcher) {
        Context context = Application.context();
        Intent intent = ViewControllerHelper.getIntent(launcher, context);

        // If this was not started within an activity context, add a flag to allow it to start from scratch.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }


    /**
     * The URL becomes the intent data, which PendingIntent matching compares, so different URLs
     * yield distinct pending intents despite the shared request code 0. FLAG_ONE_SHOT lets each
     * one be sent only once.
     */
    public static PendingIntent deepLinkPendingIntent(String url) {
        Intent intent = new Intent(Application.context(), AppViewController.class);
        intent.setData(Uri.parse(url));

        return PendingIntent.getActivity(Application.context(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
    }


    /**
     * Null until a lookup with a context completes, after which every call reuses the cached id.
     */
    private static Integer applicationIcon = null;

    public static int applicationIcon() {
        if (applicationIcon == null) {
            Context context = Application.context();
            if (context == null) {
                // Without a context, the default is returned but not cached, so a later call can
                // still resolve the real icon.
                return R.mipmap.ic_launcher;
            }
            try {
                PackageManager packageManager = context.getPackageManager();
                String packageName = context.getPackageName();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                applicationIcon = applicationInfo.icon;
            }
            catch (PackageManager.NameNotFoundException e) {
                applicationIcon = R.mipmap.ic_launcher;
            }
        }

        return applicationIcon;
    }

    /**
     * Returns a notification channel ID for displaying notifications.
     * Creates an appropriate notification channel on all supported devices first.
     * @return A notification channel ID that may be passed to the `NotificationCompat.Builder` constructor.
     */
    public static String getNotificationChannelId(Context context) {
        // Notification channels exist only from API 26. On older devices the ID is returned but
        // never registered. Re-creating an existing channel ID on each call does not reset its
        // importance or the user's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                String channelName = PPStringUtils.get(R.string.pugpig_notification_channel_name_status_updates);
                // Guards against an empty string resource, since a channel needs a visible name.
                if (TextUtils.isEmpty(channelName)) {
                    channelName = "Status updates";
                }

                NotificationChannel chan = new NotificationChannel(
                        "status_updates",
                        channelName, NotificationManager.IMPORTANCE_LOW);
                chan.setDescription(PPStringUtils.get(R.string.pugpig_notification_channel_description_status_updates));
                notificationManager.createNotificationChannel(chan);
            }
        }

        return "status_updates";
    }


    /**
     * Builds a notification whose tap broadcasts the data Uri to AppReceiver, and does nothing
     * without a context. Posting with an id already shown replaces that notification.
     */
    public static void showNotification(int notificationId, String title, String message, String summary, Uri data) {
        PPLog.Log("PPAppUtils: showNotification: %s | %s | %s | %s | %s", notificationId, title, message, summary, data);

        Context context = Application.context();
        if (context != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PPAppUtils.getNotificationChannelId(context));

            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), applicationIcon());

            Intent intent = new Intent(context, AppReceiver.class);
            intent.setData(data);
            // Request code 0 with no flags means an identical intent (same Uri) reuses any
            // existing pending intent, while a different Uri creates a new one because the data
            // takes part in matching.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(Application.context(), 0, intent, 0);

            builder.setContentTitle(title)
                   .setContentText(message)
                   .setSmallIcon(R.drawable.notificationicon)
                   .setLargeIcon(bm)
                   .setColor(PPTheme.currentTheme().colorForKey("PrimaryColor", Color.WHITE))
                   .setCategory(NotificationCompat.CATEGORY_SERVICE)
                   .setDefaults(0)
                   .setAutoCancel(true)
                   .setContentIntent(pendingIntent);

            // A non-empty summary becomes the expanded big-text body; otherwise only the one-line
            // message is shown.
            if (summary != null && !summary.isEmpty()) {
                builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(summary));
            }

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(notificationId, builder.build());
            }
        }
    }

    public static void startAppService(Uri uri) {
        PPLog.Log("PPAppUtils: startAppService: %s", uri);
        Intent intent = new Intent(Application.context(), AppService.class);
        intent.setData(uri);
        // Work is queued through AppService's enqueueWork rather than started directly, with the
        // Uri carried as intent data.
        AppService.enqueueWork(Application.context(), intent);
    }


    // If we've restarted, then activities will have null init methods, so we start the splash screen again
    // to correct that.
    public static void handleRestartingFromCrash() {
        Activity activity = Application.topActivity();
        if (activity != null) {
            ParcelableIntentExtra initMethodExtra = ViewControllerHelper.getIntentExtra(activity.getIntent(), "initMethod");
            // An extra that is present but resolves to no object marks a restarted process; an
            // intent lacking the extra entirely does not trigger the splash screen.
            if (initMethodExtra != null && initMethodExtra.object() == null) {
                ((AppDelegate)Application.delegate()).showSplashScreen();
            }
        }
    }

    /**
     * Clears the static stores that hasInvalidIntent includes in its diagnostic report.
     */
    public static void resetParcelableIntentExtra(){
        ParcelableIntentExtra.hashMap.clear();
        ParcelableIntentExtra.intentStack.clear();
    }

    /**
     * Reads an application-level meta-data string from the manifest. It returns null when the app
     * has no meta-data, the key is absent or the package lookup fails. Bundle.getString also
     * returns null when the stored value is not a String.
     */
    public static String getApplicationMetaData(String key) {

        String value = null;

        try {
            PackageManager packageManager = Application.context().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(Application.context().getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                value = applicationInfo.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return value;
    }
}
