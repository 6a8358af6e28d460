package com.altero.pugpig.sharing;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Shares through the services added to it. It sets the image the services attach (the page's link
 * of a relation, else its snapshot when asked for), collects the intents of every service that can
 * share, each app once in the order the services were added, and shows them in a chooser with the
 * manager's title, each app granted read access to the shared image.
 */
public class ShareManager {
    private final String title;
    private final ArrayList<DocumentSharingDelegate> services = new ArrayList<>();
    private boolean attachSnapshot = true;
    private String attachLinkRelation = null;

    public ShareManager(String title) {
        this.title = title;
    }

    public void addSharingService(DocumentSharingDelegate service) {
        services.add(service);
    }

    /** The image of the page's link with this relation is attached, rather than a snapshot. */
    public void attachImageLinkWithRelation(String relation) {
        attachLinkRelation = relation;
    }

    public void setAttachSnapshot(boolean attachSnapshot) {
        this.attachSnapshot = attachSnapshot;
    }

    public void share() {
        Activity activity = Application.topActivity();
        if (activity == null)
            return;

        // The services read these when they build their intents
        DocumentSharingBase.resetCachedImage();
        DocumentSharingBase.attachLinkRelation = attachLinkRelation;
        DocumentSharingBase.attachSnapshot = attachSnapshot;

        ArrayList<Intent> intents = new ArrayList<>();
        HashSet<ComponentName> apps = new HashSet<>();
        for (DocumentSharingDelegate service : services) {
            if (!service.canShare())
                continue;
            for (Intent intent : service.getIntents()) {
                if (intent.getComponent() == null || apps.add(intent.getComponent())) {
                    grantReadPermission(activity, intent);
                    intents.add(intent);
                }
            }
        }

        if (intents.isEmpty()) {
            Toast.makeText(activity, StringUtils.getLocalizedString("pugpig_sharing_unavailable", "Could not share the message."), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent chooser = Intent.createChooser(intents.remove(0), title);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(chooser);
    }

    private static void grantReadPermission(Activity activity, Intent intent) {
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream == null)
            return;
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri(null, stream));
        if (intent.getPackage() != null)
            activity.grantUriPermission(intent.getPackage(), stream, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
