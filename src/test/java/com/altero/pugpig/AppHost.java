package com.altero.pugpig;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part of running the app under Robolectric, for the launcher and the tests: starts the
 * activities and services that the app asks for, pauses and resumes them as Android would, runs
 * the main looper (its clock too) while background threads work, and reads the screen on top.
 */
public class AppHost
{
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    // Activities started for a result: the activity that asked, and its request code
    private final Map<Activity, Object[]> resultRequests = new java.util.HashMap<>();

    /** The intents the app started for other apps' screens (a mail app, a chooser), in order. */
    public final List<Intent> otherApps = new ArrayList<>();

    // Work enqueued with JobScheduler (JobIntentService.enqueueWork), by job id; see JobSchedulerShadow.
    private static final Map<Integer, Job> jobs = new LinkedHashMap<>();

    /**
     * The app's shared instances that hold one process's data (documents, notifications, stores,
     * promos, string overrides). Robolectric keeps the app's statics from one test to the next
     * (one sandbox serves every test class); a new process starts without them.
     */
    private static final String[][] processState = {
        {"com.altero.pugpig.net.DocumentManager", "_sharedManager"},
        {"com.altero.pugpig.products.DocumentNotificationManager", "sharedInstance"},
        {"com.altero.pugpig.net.auth.PPPurchasesManager", "sharedManager"},
        {"com.altero.pugpig.promoslots.PromoSlotsManager", "_sharedInstance"},
        {"com.altero.pugpig.shopping.WishlistManager", "sharedManager"},
        {"com.altero.pugpig.net.newsstand.Library", "_sharedLibrary"},
        {"com.altero.pugpig.util.StringUtils", "localizedOverrides"},
        {"com.altero.pugpig.net.analytics.KGAnalyticsManager", "sharedInstance"},
        {"com.altero.pugpig.net.analytics.KGAnalyticsHelper", "sharedInstance"},
        {"com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation", "storeToBuyFrom"},
    };

    /** A host for a new process of the app: work and shared instances of earlier tests are dropped. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public AppHost()
    {
        synchronized (jobs)
        {
            jobs.clear();
        }
        for (String[] field : processState)
        {
            try
            {
                java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
                f.setAccessible(true);
                // An enum goes back to its UNDEFINED
                f.set(null, f.getType().isEnum() ? Enum.valueOf((Class) f.getType(), "UNDEFINED") : null);
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        }
        forgetEarlierObservers();
    }

    /**
     * The screens of earlier tests (never destroyed there) and the shared instances dropped above
     * stop hearing the app's notifications, as they would in a new process.
     */
    private static void forgetEarlierObservers()
    {
        try
        {
            java.lang.reflect.Field f = com.altero.pugpig.util.NotificationCenter.class.getDeclaredField("_observations");
            f.setAccessible(true);
            List<?> observations = (List<?>) f.get(null);
            synchronized (observations)
            {
                java.util.Iterator<?> it = observations.iterator();
                while (it.hasNext())
                {
                    Object observation = it.next();
                    java.lang.reflect.Field observerField = observation.getClass().getDeclaredField("observer");
                    observerField.setAccessible(true);
                    Object observer = ((java.lang.ref.Reference<?>) observerField.get(observation)).get();
                    boolean dropped = observer instanceof Activity || observer instanceof View;
                    for (String[] field : processState)
                    {
                        dropped |= observer != null && observer.getClass().getName().equals(field[0]);
                    }
                    if (dropped)
                    {
                        it.remove();
                    }
                }
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the content server stand-in in-process, unless one already serves its ports. */
    public static void startContentServer()
    {
        try
        {
            ContentServer.start(new File("stubs/content"));
        }
        catch (BindException e)
        {
            // One already runs on this machine (the README's start)
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public Application application()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity and lets the app settle. */
    public Activity launch()
    {
        Intent intent = application().getPackageManager().getLaunchIntentForPackage(application().getPackageName());
        start(intent);
        settle();
        return top();
    }

    /** Delivers an intent as Android would: to the activity that the manifest resolves it to. */
    public void start(Intent intent)
    {
        ComponentName component = intent.getComponent();
        if (component == null)
        {
            ResolveInfo info = application().getPackageManager().resolveActivity(intent, 0);
            component = (info != null) ? new ComponentName(info.activityInfo.packageName, info.activityInfo.name) : null;
        }
        if (component == null || !component.getPackageName().equals(application().getPackageName()))
        {
            // Another app's screen (a mail app, the system's chooser): it is not run here
            otherApps.add(intent);
            return;
        }
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && top.get().getClass().getName().equals(component.getClassName())
                && (intent.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0)
        {
            top.newIntent(intent);
            return;
        }
        try
        {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            if (top != null)
            {
                top.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent.setComponent(component));
            stack.add(controller);
            controller.setup();
            if (top != null && !top.get().isFinishing())
            {
                top.stop();
            }
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the app until nothing has happened on the main thread for a while (background work
     * included), or the time is up: delayed work runs as its time comes.
     */
    public void settle()
    {
        settle(20000);
    }

    public void settle(long maxMillis)
    {
        long end = System.currentTimeMillis() + maxMillis;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < Long.getLong("host.quiet", 1500))
        {
            if (step())
            {
                quietSince = System.currentTimeMillis();
            }
            sleep(20);
        }
    }

    /**
     * Runs the app until the condition holds (work on background threads, e.g. downloads, gives
     * the main thread nothing to do meanwhile), or the time is up; then lets it settle. Returns
     * whether the condition holds.
     */
    public boolean settleUntil(java.util.function.BooleanSupplier condition, long maxMillis)
    {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            step();
            sleep(20);
        }
        settle();
        return condition.getAsBoolean();
    }

    private boolean step()
    {
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowApplication app = shadowOf(application());
        Intent next;
        List<ShadowActivity.IntentForResult> forResults = new ArrayList<>();
        while ((next = app.getNextStartedActivity()) != null)
        {
            Activity caller = top();
            ShadowActivity.IntentForResult request;
            while (caller != null && (request = shadowOf(caller).getNextStartedActivityForResult()) != null)
            {
                if (request.requestCode >= 0)
                {
                    forResults.add(request);
                }
            }
            start(next);
            for (ShadowActivity.IntentForResult forResult : forResults)
            {
                if (forResult.intent.filterEquals(next))
                {
                    forResults.remove(forResult);
                    if (caller != null && top() != caller)
                    {
                        resultRequests.put(top(), new Object[] { caller, forResult.requestCode });
                    }
                    break;
                }
            }
            busy = true;
        }
        while ((next = app.getNextStartedService()) != null)
        {
            runService(next);
            busy = true;
        }
        busy |= runJobs();
        for (int i = stack.size() - 1; i >= 0; i--)
        {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing())
            {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (wasTop && !stack.isEmpty())
                {
                    controller.pause();
                    ActivityController<? extends Activity> below = stack.get(stack.size() - 1).restart();
                    // The activity that started this one for a result gets it, before it resumes
                    Object[] asked = resultRequests.remove(controller.get());
                    if (asked != null && asked[0] == below.get())
                    {
                        shadowOf(below.get()).internalCallDispatchActivityResult(null, (Integer)asked[1],
                                shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
                    }
                    below.resume();
                }
                controller.pause().stop().destroy();
                busy = true;
            }
        }
        return busy;
    }

    private void runService(Intent intent)
    {
        try
        {
            ServiceController<?> service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent);
            service.create().startCommand(0, 1);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs enqueued job work as Android's job scheduler would: binds the job's service, starts the
     * job through the service's job binder, hands the work over as the service dequeues it, and
     * unbinds and destroys the service once it finds no more. True while any job runs.
     */
    private boolean runJobs()
    {
        List<Job> toStart = new ArrayList<>();
        List<ServiceController<? extends Service>> toDestroy = new ArrayList<>();
        boolean running = false;
        synchronized (jobs)
        {
            for (Job job : jobs.values())
            {
                toDestroy.addAll(job.finished);
                job.finished.clear();
                if (!job.running && !job.work.isEmpty())
                {
                    job.running = true;
                    toStart.add(job);
                }
                running |= job.running;
            }
        }
        for (ServiceController<? extends Service> controller : toDestroy)
        {
            controller.get().onUnbind(controller.getIntent());
            controller.destroy();
        }
        for (Job job : toStart)
        {
            job.start();
        }
        return running || !toDestroy.isEmpty();
    }

    /** Keeps the work items that the app enqueues for its job services (Robolectric drops them). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobSchedulerShadow extends ShadowJobScheduler.ShadowJobSchedulerImpl
    {
        @Implementation
        @Override
        public int enqueue(JobInfo info, JobWorkItem work)
        {
            int result = super.enqueue(info, work);
            if (result == JobScheduler.RESULT_SUCCESS)
            {
                synchronized (jobs)
                {
                    Job job = jobs.get(info.getId());
                    if (job == null)
                    {
                        job = new Job(info);
                        jobs.put(info.getId(), job);
                    }
                    job.work.add(work);
                }
            }
            return result;
        }
    }

    /**
     * Robolectric's web views keep no frame (they hand it to a web engine that is not there): here
     * a web view takes the frame it is laid out in, as on a device, so that it can be drawn.
     */
    @Implements(android.webkit.WebView.class)
    public static class WebViewShadow extends ShadowWebView
    {
        @RealObject
        private android.webkit.WebView webView;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom)
        {
            return reflector(ViewFrame.class, webView).setFrame(left, top, right, bottom);
        }
    }

    /** Robolectric's package manager lists no content providers; as on a device, it lists the app's. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class PackageManagerShadow extends ShadowApplicationPackageManager
    {
        @Implementation
        @Override
        protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags)
        {
            try
            {
                PackageInfo app = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(processName, PackageManager.GET_PROVIDERS | flags);
                return app.providers != null ? java.util.Arrays.asList(app.providers) : new ArrayList<ProviderInfo>();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return new ArrayList<>();
            }
        }
    }

    @ForType(View.class)
    interface ViewFrame
    {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /** One job id's queue of work, and the job service's callback into the scheduler. */
    private static class Job extends IJobCallback.Stub
    {
        final JobInfo info;
        final ArrayDeque<JobWorkItem> work = new ArrayDeque<>();
        final List<ServiceController<? extends Service>> finished = new ArrayList<>();
        ServiceController<? extends Service> controller;
        boolean running;

        Job(JobInfo info)
        {
            this.info = info;
        }

        void start()
        {
            try
            {
                Intent intent = new Intent().setComponent(info.getService());
                controller = Robolectric.buildService(Class.forName(info.getService().getClassName()).asSubclass(Service.class), intent).create();
                IBinder binder = controller.get().onBind(intent);
                IJobService.Stub.asInterface(binder).startJob(new JobParameters(this, null, info.getId(), info.getExtras(), null, null, 0, false, false, false, null, null, null));
            }
            catch (ClassNotFoundException | RemoteException e)
            {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public JobWorkItem dequeueWork(int jobId)
        {
            synchronized (jobs)
            {
                JobWorkItem item = work.poll();
                if (item == null)
                {
                    // No more work: the scheduler ends the job and unbinds its service.
                    end();
                }
                return item;
            }
        }

        private void end()
        {
            if (running)
            {
                running = false;
                finished.add(controller);
                controller = null;
            }
        }

        @Override
        public boolean completeWork(int jobId, int workId)
        {
            return true;
        }

        @Override
        public void jobFinished(int jobId, boolean reschedule)
        {
            synchronized (jobs)
            {
                end();
            }
        }

        @Override
        public void acknowledgeStartMessage(int jobId, boolean ongoing)
        {
        }

        @Override
        public void acknowledgeStopMessage(int jobId, boolean reschedule)
        {
        }

        @Override
        public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long bytes)
        {
        }

        @Override
        public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long bytes)
        {
        }

        @Override
        public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long download, long upload)
        {
        }

        @Override
        public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long download, long upload)
        {
        }

        @Override
        public void setNotification(int jobId, int notificationId, android.app.Notification notification, int policy)
        {
        }
    }

    /** The user leaves the app (home): the screen on top is paused and stopped, then the app settles. */
    public void background()
    {
        stack.get(stack.size() - 1).pause().stop();
        settle();
    }

    /** The user comes back to the app: the screen on top is restarted and resumed, then the app settles. */
    public void foreground()
    {
        stack.get(stack.size() - 1).restart().resume();
        settle();
    }

    /** The screen on top is destroyed and made again from its saved state (e.g. the device turned), then the app settles. */
    public void recreate()
    {
        stack.get(stack.size() - 1).recreate();
        settle();
    }

    public Activity top()
    {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The texts of the visible text views on the screen on top, in view order. */
    public List<String> texts()
    {
        List<String> texts = new ArrayList<>();
        if (top() != null)
        {
            collectTexts(top().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Clicks the first visible view whose text is the given one, then lets the app settle. */
    public void tap(String text)
    {
        View view = find(top().getWindow().getDecorView(), text);
        if (view == null)
        {
            throw new IllegalStateException("Nothing shows \"" + text + "\" in " + texts());
        }
        while (!view.isClickable() && view.getParent() instanceof View)
        {
            if (view.getParent() instanceof android.widget.AdapterView)
            {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** The first visible view on the screen on top whose text is the given one, or null. */
    public View visibleView(String text)
    {
        return find(top().getWindow().getDecorView(), text);
    }

    private static View find(View view, String text)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
        {
            return view;
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                View found = find(group.getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The web views' part, which Robolectric's web views leave out: each web view on the screen on
     * top finishes loading what it was last given, as often as asked, letting the app settle
     * after each round (a page control loads its next page to snapshot once one has loaded).
     */
    public void finishPageLoads(int rounds)
    {
        for (int i = 0; i < rounds && top() != null; i++)
        {
            finishPageLoads(top().getWindow().getDecorView());
            settle();
        }
    }

    private static void finishPageLoads(View view)
    {
        if (view instanceof android.webkit.WebView && shadowOf((android.webkit.WebView) view).getWebViewClient() != null)
        {
            android.webkit.WebView webView = (android.webkit.WebView) view;
            shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            finishPageLoads(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The pixels that the view draws other than its first one (drawn only under GraphicsMode NATIVE). */
    public static int drawnPixels(View view)
    {
        Bitmap bitmap = drawing(view);
        int drawn = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
        {
            for (int y = 0; y < bitmap.getHeight(); y++)
            {
                drawn += (bitmap.getPixel(x, y) != bitmap.getPixel(0, 0)) ? 1 : 0;
            }
        }
        return drawn;
    }

    /** Saves a PNG of the screen on top (drawn only under GraphicsMode NATIVE). */
    public void screenshot(File file) throws Exception
    {
        Bitmap bitmap = drawing(top().getWindow().getDecorView());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Bitmap drawing(View view)
    {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Lets animations that advance as the screen is drawn (a drawer sliding open or shut) play out:
     * draws the screen on top frame by frame as the clock runs on, then settles.
     */
    public void animate()
    {
        for (int i = 0; i < 50 && top() != null; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            top().getWindow().getDecorView().draw(new Canvas());
        }
        settle();
    }

    /**
     * Changes the app's configuration as a configuration bundle does, before the app has
     * downloaded one: the bundle's Config.plist is the app's own with the given keys' values
     * replaced (plist XML, e.g. "Development Mode", "<true/>"), and PPConfig reads it from now on.
     * Without arguments the app's own Config.plist is read again.
     */
    public static void configure(String... keysAndValues)
    {
        bundleCopy("Config.plist", keysAndValues);
        com.altero.pugpig.ui.PPConfig.reloadConfig();
    }

    /** Changes the app's theme (Theme.plist) the same way; without arguments the app's own is read again. */
    public static void theme(String... keysAndValues)
    {
        bundleCopy("Theme.plist", keysAndValues);
        com.altero.pugpig.ui.PPTheme.reloadTheme();
    }

    private static void bundleCopy(String asset, String... keysAndValues)
    {
        try
        {
            com.altero.pugpig.net.PPDynamicBundleManager.loadDynamicBundle();
            File file = new File(com.altero.pugpig.util.FileManager.cachesDirectoryPath(), "PPAppBundles/Bundles/0/assets/" + asset);
            file.delete();
            if (keysAndValues.length > 0)
            {
                String plist;
                try (java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset))
                {
                    plist = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                }
                for (int i = 0; i < keysAndValues.length; i += 2)
                {
                    java.util.regex.Matcher value = java.util.regex.Pattern.compile("<key>" + java.util.regex.Pattern.quote(keysAndValues[i])
                            + "</key>\\s*(<\\w+/>|<(\\w+)>[^<]*</\\2>)").matcher(plist);
                    if (!value.find())
                    {
                        throw new IllegalArgumentException(asset + " has no simple value for " + keysAndValues[i]);
                    }
                    plist = plist.substring(0, value.start(1)) + keysAndValues[i + 1] + plist.substring(value.end(1));
                }
                file.getParentFile().mkdirs();
                java.nio.file.Files.write(file.toPath(), plist.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
