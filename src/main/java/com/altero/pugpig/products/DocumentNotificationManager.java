/*
 * Turns document download activity into system notifications, one per document. notify subscribes
 * this manager to a document's downloadProgress and state. Each change then reaches
 * observeValueForKeyPath, which builds a fresh notification for the current state and posts it
 * under an id taken from the uuid's hash, so it replaces the earlier one. documentUUIDs holds the
 * observed uuids so that each document is subscribed only once. cancel removes the subscription,
 * the notification and its id together.
 */
package com.altero.pugpig.products;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DocumentNotificationManager {

    /**
     * Created lazily on the first sharedManager call and kept from then on.
     */
    private static DocumentNotificationManager sharedInstance;

    /**
     * Looked up from the application context when first needed; it stays null while no context
     * exists, and callers then skip posting.
     */
    private NotificationManager notifyManager;
    // Indexed by document state
    private final static String[] stateTexts = {
            PPStringUtils.get(R.string.pugpig_download_notification_new),
            PPStringUtils.get(R.string.pugpig_download_notification_updated),
            PPStringUtils.get(R.string.pugpig_download_notification_authorising),
            PPStringUtils.get(R.string.pugpig_download_notification_downloading),
            PPStringUtils.get(R.string.pugpig_download_notification_processing),
            PPStringUtils.get(R.string.pugpig_download_notification_downloaded),
            PPStringUtils.get(R.string.pugpig_download_notification_clearing),
            PPStringUtils.get(R.string.pugpig_download_notification_requiresauthorisation),
    };
    /**
     * Uuids of the documents this manager is subscribed to; changes for a uuid not in here are
     * ignored.
     */
    private final Set<String> documentUUIDs = new HashSet<>();
    /**
     * Ids of notifications that currently show running work (downloading, authorising or
     * processing). Static and concurrent, unlike documentUUIDs.
     */
    private final static Set<Integer> notificationIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    public static DocumentNotificationManager sharedManager() {
        if (sharedInstance == null) {
            sharedInstance = new DocumentNotificationManager();
        }
        return sharedInstance;
    }

    /**
     * Both config flags must be on, or the document is never observed. This only subscribes:
     * nothing is posted until the document reports a change.
     */
    public void notify(@NonNull final Document document) {
        if (PPConfig.sharedConfig().enableDownloadNotifications() &&
                PPConfig.sharedConfig().enableDocPicker()) {
            addObservedDocument(document);
        }
    }

    /**
     * Without a notification manager nothing happens, not even the unsubscribe.
     */
    public void cancel(@NonNull final Document document) {
        NotificationManager notifyManager = notificationManager();
        if (notifyManager != null) {
            removeObservedDocument(document);
            int notId = documentNotificationId(document);
            notifyManager.cancel(notId);
            notificationIds.remove(notId);
        }
    }

    /**
     * State 3 is downloading; documents in other states are left alone.
     */
    public void notifyAllDownloading() {
        ArrayList<Document> docs = DocumentManager.sharedManager().documents();
        for (Document document : docs) {
            if (document.state() == 3) { // downloading
                notify(document);
            }
        }
    }

    /**
     * Receives changes for the keys subscribed in addObservedDocument; keyPath, change and context
     * are not read, so a progress tick and a state change take the same path.
     */
    @SuppressWarnings("unused")
    public void observeValueForKeyPath(String keyPath, Object observed,
                                       Dictionary change, Object context) {
        Document document = (Document)observed;
        NotificationManager manager = notificationManager();
        NotificationCompat.Builder builder = builder(document);
        if (documentUUIDs.contains(document.uuid()) && manager != null && builder != null) {
            boolean actionRunning = true;
            if (document.state() == 3) { // downloading
                float progress = document.downloadProgress();
                // Progress is clamped to 0..1 and scaled to a 0..100 bar, e.g. 0.426 gives 42 and
                // 1.2 gives 100.
                builder.setProgress(100, (int) (100 * Math.min(Math.max(0f, progress), 1f)), false);
                builder.setAutoCancel(false);
            }
            else if (document.state() == 2 || document.state() == 4) { // authorising or processing
                // Indeterminate bar, since authorising and processing report no fraction.
                builder.setProgress(0, 0, true);
                builder.setAutoCancel(false);
            }
            else {
                // Every other state (new, updated, downloaded, clearing, requires authorisation)
                // ends the activity: no bar, a static icon, and the notification can be dismissed.
                builder.setSmallIcon(R.drawable.download_anim0);
                builder.setProgress(0, 0, false);
                builder.setAutoCancel(true);
                actionRunning = false;
            }
            // A new document whose download failed gets the failed title instead of the text for
            // new.
            if(document.state() == 0 && PPDocumentUtils.downloadFailed(document)) { // new
                builder.setContentTitle(PPStringUtils.get(R.string.pugpig_download_notification_failed));
            } else {
                // stateTexts is ordered by state value, from 0 new to 7 requires authorisation, so
                // the state indexes it directly.
                builder.setContentTitle(PPStringUtils.userFormat("%s", stateTexts[document.state()]));
            }
            try {
                int notId = documentNotificationId(document);
                manager.notify(notId, builder.build());
                if (actionRunning) notificationIds.add(notId);
                else notificationIds.remove(notId);
                // The notification is posted first and then cancelled, so a clearing or cancelled
                // document ends with no notification and no subscription.
                if(document.state() == 6 || PPDocumentUtils.downloadCancelled(document)) { // clearing
                    cancel(document);
                }
            } catch (Exception e) {
                PPLog.Log("DocumentNotificationManager: Notification error: %s", e.getLocalizedMessage());
            }
        }
    }

    private int documentNotificationId(@NonNull Document document) {
        // The same uuid always gives the same id, so each post replaces the document's previous
        // notification.
        return document.uuid().hashCode();
    }

    private NotificationManager notificationManager() {
        if (notifyManager == null) {
            Context ctx = Application.context();
            if (ctx != null)
                notifyManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notifyManager;
    }

    private NotificationCompat.Builder builder(@NonNull Document document) {
        Context ctx = Application.context();
        if (ctx == null) return null;
        // A new builder is made for each change, so nothing from an earlier state carries over;
        // the title and icon set here are defaults that the caller overrides.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, PPAppUtils.getNotificationChannelId(ctx));
        Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(), PPAppUtils.applicationIcon());
        builder
            .setContentTitle(stateTexts[3])
            .setContentText(document.name())
            .setSmallIcon(R.drawable.downloading)
            .setLargeIcon(bm)
            .setColor(PPTheme.currentTheme().colorForKey("PrimaryColor", -1))
            .setGroup("DocumentNotification") // Group similar notifications
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setDefaults(0)
            .setContentIntent(PPAppUtils.deepLinkPendingIntent(PPStringUtils.machineFormat("pugpig://content?editionID=%s", document.uuid())));
        return builder;
    }

    private void addObservedDocument(@NonNull Document document) {
        if (!documentUUIDs.contains(document.uuid())) {
            // Both keys are registered before the uuid is recorded; a repeated call for the same
            // uuid does nothing.
            document.addObserver(this, "downloadProgress", 0, null);
            document.addObserver(this, "state", 0, null);
            documentUUIDs.add(document.uuid());
        }
    }

    private void removeObservedDocument(@NonNull Document document) {
        if (documentUUIDs.contains(document.uuid())) {
            document.removeObserver(this, "downloadProgress");
            document.removeObserver(this, "state");
            documentUUIDs.remove(document.uuid());
        }
    }
}
