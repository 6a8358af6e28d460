/*
 * Static helpers that drive a Document from the user interface: status checks, the download,
 * purchase and preview entry points, archiving, cancelling, an action menu and opening. The
 * download and purchase paths first pick at most one analytics event from the requester and the
 * document state. They then start either a plain or an authorised download and notify
 * DocumentNotificationManager. The action dialog builds its options from the document state and
 * sends each choice back into these same entry points, so the dialog, open and preview all end in
 * download, purchase, archive or cancel.
 */
package com.altero.pugpig.net;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentNotificationManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public class PPDocumentUtils {

    /**
     * Who asked for the action. It only affects which analytics call, if any, is made.
     */
    public enum RequestedBy {
        System, User, Push
    }

    /**
     * A null document counts as failed, whereas downloadCancelled returns false for null.
     */
    public static boolean downloadFailed(Document document) {
        return document == null || document.downloadFailed();
    }

    public static boolean downloadCancelled(Document document) {
        return document != null && document.downloadFailed() && document.downloadFailureCause() == Document.DownloadCancelledCause;
    }

    public static void setDataSourceCache(Document document, DocumentDataSource dataSource) {
        document.setDataSourceCache(dataSource);
    }

    // Returns true if the document links include a sample acquisition of the document's source type.

    public static boolean hasPreview(Document document) {
        // Each link is cast to a Dictionary. A match needs rel equal to the OPDS sample
        // acquisition relation and type equal to the document's source type, both compared
        // ignoring case.
        if (document != null && document.links() != null) {
            for (Object aMetaDataArray : document.links()) {
                Dictionary dictionary = (Dictionary) aMetaDataArray;
                if (dictionary != null &&
                        "http://opds-spec.org/acquisition/sample".equalsIgnoreCase((String)dictionary.objectForKey("rel")) &&
                        document.sourceType().equalsIgnoreCase((String)dictionary.objectForKey("type"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static ArrayList authProviders() {
        return DocumentManager.sharedManager().authProviders();
    }

    /**
     * Null when the document or its source type delegate is null; otherwise the delegate builds
     * the data source.
     */
    public static DocumentDataSource dataSource(Document document) {
        DocumentDataSource dataSource = null;
        if (document != null) {
            DocumentTypeDelegate typeDelegate = document.sourceTypeDelegate();
            if (typeDelegate != null) {
                dataSource = typeDelegate.dataSourceForDocument(document);
            }
        }
        return dataSource;
    }

    public static boolean hasCustomDataSource(Document document) {
        return document != null && document.sourceTypeDelegate() != null && PPDataSourceUtils.isCustomDataSource(document.dataSource());
    }

    /**
     * True only for states 5 and 1, the same pair archiveDialog requires before showing.
     */
    public static boolean isDownloaded(Document document) {
        return document != null && (document.state() == 5 || document.state() == 1);
    }

    public static void setState(Document document, int state) {
        if (document != null) {
            document.setState(state);
        }
    }

    // MARK: Download versions

    // To be downloaded directly if one if the following is true:
    // 1. Free and not downloaded yet.
    // 2. Paid and we already own (including subscription).
    // 3. A preview is available.

    public static boolean canDownloadAutomatically(Document document) {
        // Never true in state 5. Otherwise any one of the four conditions is enough, so an unowned
        // paid document still qualifies when it offers a preview.
        return document != null &&
                document.state() != 5 &&
                (
                        !document.requiresAuthorisation() ||                 // Either not authorisation required (i.e. is free and not downloaded) OR
                                document.isPurchased() ||                           // Has been purchased OR
                                PPPurchasesManager.sharedManager().isSubscriber() ||
                                hasPreview(document)
                );
    }

    /**
     * A paid, unpurchased document is acted on only when it has a preview; without one nothing
     * happens. Any other document gets at most one analytics event: Push first, then state 1 as an
     * update, then a user download. A System request in another state tracks nothing.
     */
    public static void download(Document document, @NonNull final RequestedBy action) {
        if ( document != null) {

            if (document.requiresAuthorisation() && !document.isPurchased()) {
                if (PPDocumentUtils.hasPreview(document)) {
                    document.setRequiresAuthorisation(false);       // Temporarily mark as if it's a free document.
                    if (action == RequestedBy.Push) {
                        KGAnalyticsHelper.sharedInstance().markAutomaticDocumentDownload(document);
                    } else if (action == RequestedBy.User) {
                        KGAnalyticsManager.sharedInstance().trackPreviewAction(document);
                    }
                    // download() runs while the flag is cleared, so the preview is fetched as for
                    // a free document. The flag is restored as soon as the call returns.
                    document.download();
                    DocumentNotificationManager.sharedManager().notify(document);
                    document.setRequiresAuthorisation(true);        // Re-apply
                }
            } else {
                // Automatic downloads are marked instead of tracked as a user action.
                if (action == RequestedBy.Push) {
                    KGAnalyticsHelper.sharedInstance().markAutomaticDocumentDownload(document);
                } else if (document.state() == 1) {
                    KGAnalyticsManager.sharedInstance().trackUpdateAction(document);
                } else if ( action == RequestedBy.User ) {
                    KGAnalyticsManager.sharedInstance().trackDownloadAction(document);
                }

                // Purchased paid documents go through authorisation; free ones download directly.
                if (document.requiresAuthorisation())
                    document.authoriseAndDownload();
                else
                    document.download();
                DocumentNotificationManager.sharedManager().notify(document);
            }
        }
    }

    /**
     * Takes one of two paths. A state-5 document with a preview is re-authorised without
     * downloading: its state field is set to 1 directly, then restored to 5 through setState when
     * the callback runs, whatever Boolean it receives. Otherwise one analytics event is chosen
     * (update, then buy, then user download) and authoriseAndDownload starts.
     */
    public static void purchase(Document document, @NonNull final RequestedBy action) {
        if (document != null) {
            boolean isNotPurchased = document.requiresAuthorisation() && !document.isPurchased();
            if (document.state() == 5 && PPDocumentUtils.hasPreview(document)) {
                if ( isNotPurchased ) {// Seeing the preview
                    KGAnalyticsManager.sharedInstance().trackBuyAction(document);
                }

                document.state = 1;       // to avoid actually redownloading
                document.authoriseWithClass(null, new RunnableWith<Boolean>() {
                    public void run(Boolean obj) {
                        document.setState(5);
                    }
                });

            } else {
                if (document.state() == 1) {       // Getting just new content
                    KGAnalyticsManager.sharedInstance().trackUpdateAction(document);
                } else if (isNotPurchased) {          // Buying existing or free
                    KGAnalyticsManager.sharedInstance().trackBuyAction(document);
                } else if ( action == RequestedBy.User ) {
                    // Downloading an already purchased or free document.
                    KGAnalyticsManager.sharedInstance().trackDownloadAction(document);
                }

                document.authoriseAndDownload();
                DocumentNotificationManager.sharedManager().notify(document);
            }
        }
    }

    public static void preview(Document document, RequestedBy action) {
        // Subscribers and owners go through purchase. Everyone else goes through download, which
        // for an unowned paid document fetches only a preview, if there is one.
        if (PPPurchasesManager.sharedManager().isSubscriber() || document.isPurchased()) {
            purchase(document, action);
        } else {
            download(document, action);
        }
    }

    public static AlertDialog confirmArchive(Document document, final Runnable archiveAction) {
        return archiveDialog(document, archiveAction);
    }

    /**
     * Content is cleared before the archive is tracked. No confirmation is asked here;
     * confirmArchive does that.
     */
    public static void archive(Document document) {
        // trigger the archive.
        document.clearContent();
        KGAnalyticsManager.sharedInstance().trackArchive(document);
    }

    private static AlertDialog archiveDialog(Document document, final Runnable archiveAction) {
        AlertDialog alert = null;

        // Returns null and shows nothing unless the state is 5 or 1. The positive button
        // dismisses, then runs archiveAction; cancel or back just close the dialog.
        if (document.state() != 5 && document.state() != 1) {
            return alert;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    Application.topActivity())
                    .setTitle(PPStringUtils.get(R.string.pugpig_alert_title_archive))
                    .setMessage(PPStringUtils.get(R.string.pugpig_alert_message_archive))
                    .setCancelable(true)
                    .setPositiveButton(PPStringUtils.get(R.string.pugpig_alert_button_archive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            dlg.dismiss();
                            if (archiveAction != null) {
                                archiveAction.run();
                            }
                        }
                    })
                    .setNegativeButton(PPStringUtils.get(R.string.pugpig_button_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                        }
                    });
            alert = builder.create();
            alert.show();
        }
        return alert;
    }

    public static void cancelDownloading(Document document) {
        AppDelegate ad = (AppDelegate)Application.delegate();
        // While cancelDownload and the tracking call run, the app delegate's
        // documentBeingCancelled refers to this document. Afterwards it is reset to an empty
        // reference, not to null.
        ad.documentBeingCancelled = new WeakReference<>(document);
        document.cancelDownload();
        KGAnalyticsManager.sharedInstance().trackDownloadCancelled(document);
        ad.documentBeingCancelled = new WeakReference<>(null);
    }

    // onClick is called with the document once it has been archived.

    public static boolean actionsDialog(final Document doc, final RunnableWith<Document> onClick) {

        // Returns false and shows nothing when the state yields no entry. That happens in any
        // state other than 0, 1, 3 and 5, or in state 0 with nothing allowed.
        boolean result = true;

        AlertDialog.Builder alert=new AlertDialog.Builder( Application.topViewController().getContext());

        String contextMenuTitle = PPStringUtils.get(R.string.pugpig_title_docpicker_contextmenu);
        alert.setTitle(PPStringUtils.userFormat(contextMenuTitle, doc.name()));

        // Both lists are filled in step, so the tapped item index selects the matching action.
        final ArrayList<CharSequence> options = new ArrayList();
        final ArrayList<RunnableWith<Document>> actions = new ArrayList();

        switch (doc.state()) {
            case 0: {

                boolean bFree = !doc.requiresAuthorisation();
                boolean bAuthorised = doc.hasAuthorisation() || doc.isPurchased();

                // State 0 offers a download to free or authorised documents. Others get preview,
                // buy and login entries, each only when available.
                if (bFree || bAuthorised) {
                    options.add(PPStringUtils.get(R.string.pugpig_button_docview_new));
                    actions.add(new RunnableWith<Document>() {
                        public void run(Document document) {
                            download(document, PPDocumentUtils.RequestedBy.User);
                        }
                    });
                } else {

                    if (hasPreview(doc)) {
                        options.add(PPStringUtils.get(R.string.pugpig_button_docview_preview));
                        actions.add(new RunnableWith<Document>() {
                            public void run(Document document) {
                                preview(document, RequestedBy.User);
                            }
                        });
                    }
                    if (PPPurchasesManager.sharedManager().canBuySingleDocument(doc)) {
                        options.add(PPStringUtils.get(R.string.pugpig_button_docview_requiresauthorisation));
                        actions.add(new RunnableWith<Document>() {
                            public void run(Document document) {
                                purchase(document, PPDocumentUtils.RequestedBy.User);
                            }
                        });
                    }
                    if (PPPurchasesManager.sharedManager().canLogin()) {
                        options.add(PPStringUtils.get(R.string.pugpig_button_docview_login));
                        actions.add(new RunnableWith<Document>() {
                            public void run(Document document) {
                                 ((AppDelegate)Application.delegate()).routeInternalAppURL(URLUtils.URLWithString("pugpig://login"));
                            }
                        });
                    }
                }
                break;
            }
            // State 1 adds an update entry that runs purchase, then falls through to add the
            // archive entry. Its menu is therefore update then archive, and tapping index 1
            // archives.
            case 1: {
                options.add(PPStringUtils.get(R.string.pugpig_button_docview_updated));
                actions.add(new RunnableWith<Document>() {
                    public void run(Document document) {
                        purchase(document, PPDocumentUtils.RequestedBy.User);
                    }
                });
                // No break - fall through.
            }
            // Archiving asks for confirmation first. Only on confirmation does it clear the
            // content and call onClick with the document.
            case 5: {
                options.add(PPStringUtils.get(R.string.pugpig_button_docview_archive));
                actions.add(new RunnableWith<Document>() {
                    public void run(Document document) {
                        confirmArchive(document, new Runnable() {
                            public void run() {
                                archive(document);
                                onClick.run(doc);
                            }
                        });
                    }
                });
                break;
            }
            case 3: {
                options.add(PPStringUtils.get(R.string.pugpig_button_docview_cancel));
                actions.add(new RunnableWith<Document>() {
                    public void run(Document document) {
                        cancelDownloading(document);
                    }
                });
                break;
            }
        }

        if (options.size() > 0) {
            // The one-element array only fixes the element type; toArray returns a larger array
            // when there are more options.
            alert.setItems(options.toArray(new CharSequence[1]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    actions.get(item).run(doc);
                }
            });
            alert.show();
        } else {
            result = false;
        }
        return result;
    }

    public static void open(Document document) {
        open(document, null);
    }

    public static void open(Document document, URL pageURL) {
        // When the network is reachable and the document is free or bought, purchase runs first so
        // newer content is fetched. The document opens either way, passing pageURL, which may be
        // null.
        if (NetworkReachability.isNetworkReachable() && (!document.requiresAuthorisation() || PPPurchasesManager.sharedManager().hasPurchasedDocument(document))) {
            purchase(document, RequestedBy.User);    // This will redownload if a new version is available
        }
        AppDelegate delegate = (AppDelegate)Application.delegate();
        delegate.openDocument(document, pageURL);
    }

    public static boolean isZoomable(Document document) {
        return hasAttribute(document, "zoomable");
    }

    /**
     * True when the document's category under the Pugpig attributes scheme, parsed as a property
     * string, has any value for the key. A missing document or category gives false.
     */
    public static boolean hasAttribute(Document document, String attribute) {
        if (document != null) {
            String attr = document.categoryWithScheme("http://schema.pugpig.com/attributes");
            if (attr != null) {
                Dictionary attrDict = PPStringUtils.dictionaryFromPugpigPropertyString(attr);
                if (attrDict != null && attrDict.objectForKey(attribute)!=null) {
                    return true;
                }
            }
        }
        return false;
    }
}
