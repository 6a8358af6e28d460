/*
 * Shared static helpers for the sharing classes. They find the installed activities that can take
 * a share intent, read the current page's title, summary and external URL from the page control's
 * data source, and fill %key% text templates. They also render one page image to the shared file
 * and cache its content URI. All state is static, so every subclass sees the same attachment
 * settings and the same cached image until resetCachedImage clears it.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.FileManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DocumentSharingBase {
    /**
     * Only consulted when attachLinkRelation is null; then the image comes from the page's stored
     * snapshot.
     */
    static boolean attachSnapshot = true;
    /**
     * When non-null, this relation name is passed to linkForPageNumber and takes precedence over
     * attachSnapshot, even if the link turns out unusable.
     */
    static String attachLinkRelation = null;

    /**
     * Separates "already computed, result was null" from "not computed yet", so a failed render is
     * not retried on every call.
     */
    private static boolean hasCachedImageUri = false;
    private static Uri cachedImageUri = null;

    protected DocumentSharingBase() {}

    /**
     * Builds an explicit intent aimed at the exact activity in res, so the chooser entry launches
     * that component and no other.
     */
    protected static Intent createIntent(String intentName, String mimeType, ResolveInfo res) {
        Intent intent = new Intent(intentName);
        intent.setType(mimeType);
        intent.setPackage(res.activityInfo.applicationInfo.packageName);
        // Reads back the package set just above, so the two setter calls must stay in this order.
        intent.setClassName(intent.getPackage(), res.activityInfo.name);
        // Prefer the activity's own label and icon, falling back to the resolver's
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            // On older releases the plain intent is returned unchanged, without the label and
            // icon.
            intent = new LabeledIntent(intent, intent.getPackage(),
                                       (res.activityInfo.labelRes!=0) ? res.activityInfo.labelRes : res.labelRes,
                                       (res.activityInfo.icon!=0) ? res.activityInfo.icon : res.icon);
        }
        return intent;
    }

    /**
     * With no package names, every matching activity on the device is returned. Otherwise each
     * named package is queried separately: one with several matching activities yields several
     * intents, and one that is not installed yields none.
     */
    protected static List<Intent> buildPackageList(String intentName, String mimeType, String... packages) {
        List<Intent> resolvedPackages = new ArrayList<Intent>();
        if (packages.length == 0) { // Interrogate for all possible ways of sharing text content
            Intent intent = new Intent(intentName);
            intent.setType(mimeType);
            // A mailto: data URI makes the query match activities that declare the mailto scheme,
            // which a bare SENDTO intent would not reach.
            if (android.content.Intent.ACTION_SENDTO.equals(intentName))
                intent.setData(Uri.parse("mailto:"));
            List<ResolveInfo> ri = Application.context().getPackageManager().queryIntentActivities(intent, 0);
            if (ri != null) {
                for (ResolveInfo res : ri) {
                    resolvedPackages.add(createIntent(intentName, mimeType, res));
                }
            }
        }
        else {
            for (String pkg : packages) {
                Intent intent = new Intent(intentName);
                intent.setPackage(pkg);
                intent.setType(mimeType);
                List<ResolveInfo> ri = Application.context().getPackageManager().queryIntentActivities(intent, 0);
                if (ri != null) {
                    for (ResolveInfo res : ri) {
                        resolvedPackages.add(createIntent(intentName, mimeType, res));
                    }
                }
            }
        }
        return resolvedPackages;
    }

    // The variant depends on the orientation for the pageControl's current size.
    protected static String currentImageVariant(PagedDocControl pageControl) {
        // The orientation number is formatted as a decimal string because it doubles as the
        // image-store variant key used in sharedImageUri.
        return String.format("%d", pageControl.orientationForSize(new Size(pageControl.getWidth(), pageControl.getHeight())));
    }

    /**
     * Returns "" rather than null when the source has no extended page data or no URL, so callers
     * can drop it straight into a template.
     */
    protected static String getExternalURL(PagedDocControl pageControl) {
        DocumentDataSource ds = pageControl.dataSource();
        String url;
        if (!(ds instanceof DocumentExtendedDataSource))
            url = "";
        else {
            URL u = ((DocumentExtendedDataSource) ds).externalURLForPageNumber(pageControl.pageNumber());
            url = (u == null ? "" : u.toString());
        }
        return url;
    }

    protected static String getPageTitle(PagedDocControl pageControl) {
        DocumentDataSource ds = pageControl.dataSource();
        String title;
        if (!(ds instanceof DocumentExtendedDataSource))
            title = "";
        else {
            title = ((DocumentExtendedDataSource) ds).
                    titleForPageNumber(pageControl.pageNumber());
            title = (title == null ? "" : title);
        }
        return title;
    }

    protected static String getPageSummary(PagedDocControl pageControl) {
        DocumentDataSource ds = pageControl.dataSource();
        String summary;
        if (!(ds instanceof DocumentExtendedDataSource))
            summary = "";
        else {
            summary = ((DocumentExtendedDataSource) ds).
                    summaryForPageNumber(pageControl.pageNumber());
            summary = (summary == null ? "" : summary);
        }
        return summary;
    }

    // Clears the cached image and deletes the shared file.
    static void resetCachedImage() {
        // The flag is cleared before the file is removed, so the next sharedImageUri call writes a
        // fresh image instead of returning a URI to a deleted file.
        hasCachedImageUri = false;
        cachedImageUri = null;
        String path = FileSharingProvider.getSharedFilePath();
        if (path != null) {
            FileManager.removeItemAtPath(path);
        }
    }

    /**
     * Lazily writes the page image as PNG to the shared file path and returns its content URI. It
     * yields null when there is no path, no image, or the write fails. Once computed, the result
     * is returned even if the control has since moved to another page, until resetCachedImage
     * runs.
     */
    protected static Uri sharedImageUri(PagedDocControl pageControl) {
        if (hasCachedImageUri) {
            return cachedImageUri;
        }

        // Set before any work, so an attempt that produces no image is also cached as null.
        hasCachedImageUri = true;
        String path = FileSharingProvider.getSharedFilePath();
        if (path != null) {
            Bitmap bitmapImage = null;
            if (attachLinkRelation != null) {
                if (pageControl.dataSource() instanceof DocumentExtendedDataSource) {
                    DocumentExtendedDataSource ds = (DocumentExtendedDataSource) pageControl.dataSource();
                    URL thumbURL = ds.linkForPageNumber(pageControl.pageNumber(), attachLinkRelation);
                    // Only local file: links are read; a link using any other protocol leaves the
                    // image null.
                    if (thumbURL != null && thumbURL.getProtocol().equals("file")){
                        byte[] thumbData = DataUtils.dataWithContentsOfURL(thumbURL);
                        if (thumbData != null){
                            bitmapImage = BitmapUtils.decodeByteArray(thumbData);
                        }
                    }
                }
            }
            else if (attachSnapshot) {
                // The orientation must be the one used when snapshots were stored, otherwise
                // hasSnapshotsForPageNumber reports none.
                int pageOrientation = pageControl.orientationForSize(new Size(pageControl.getWidth(), pageControl.getHeight()));
                if (pageControl.paneManager().hasSnapshotsForPageNumber(pageControl.pageNumber(), pageOrientation)) {
                    bitmapImage = pageControl.imageStore().imageForPageNumber(pageControl.pageNumber(), currentImageVariant(pageControl));
                }
            }
            // PNG is lossless, so the quality argument has no effect on the output.
            if (bitmapImage != null && BitmapUtils.writeToFile(bitmapImage, path, Bitmap.CompressFormat.PNG, 100/*quality*/)) {
                cachedImageUri = FileSharingProvider.getSharedFileUri();
            }
        }
        return cachedImageUri;
    }

    // Replaces %key% or %key:n% with the replacement, clipped to n characters,
    // or to defaultSizeLimit (if positive) when no n is given
    protected static String stringReplaceWithSizeLimit(String original,
                              String key,
                              String replacement,
                              int defaultSizeLimit) {
        // Up to five digits are taken possessively. For example, "%title:123456%" fails on the
        // sixth digit and is left in the text unchanged.
        Pattern p = Pattern.compile("%" + key + "(:\\d{0,5}+)?%");
        Matcher m = p.matcher(original);
        StringBuffer bufResult = new StringBuffer();
        while(m.find()) {
            // Worked example: with "%content:10%" and replacement "Hello, world!", limit becomes
            // 10 and "Hello, wor" is inserted. An explicit "%title:0%" keeps limit 0 and inserts
            // an empty string, because only -1 is swapped for the default.
            int limit = -1;
            String limitSuffix = m.group(1); // ":nnnn" if given
            // "%key:%" leaves limit at -1, which counts as no explicit limit.
            if (limitSuffix != null && limitSuffix.length() > 1) { // Just : is not sensible value, no harm
                try {
                    limit = Integer.parseInt(limitSuffix.substring(1)); // Discard initial : of e.g. ":100"
                }
                catch (NumberFormatException e) {
                    limit = -1; // Safe default value ("no size limit specified")
                }
            }
            if (limit==-1 && defaultSizeLimit>0)
                limit = defaultSizeLimit; // Use provided default instead
            String r = replacement;
            if (limit != -1) {
                // Truncate to at most limit characters
                int length = limit;
                // Clamping avoids substring throwing when the replacement is shorter than the
                // limit.
                if (length > r.length())
                    length = r.length();
                r = replacement.substring(0, length);
            }
            // Escape the replacement so that \ and $ pass through untranslated.
            r = r.replace("\\", "\\\\").replace("$", "\\$");
            // Copies the text between the previous match and this one, then the replacement, into
            // the buffer.
            m.appendReplacement(bufResult, r);
        }
        // Copies whatever follows the last match; with no matches, the result equals the original.
        m.appendTail(bufResult);
        return bufResult.toString();
    }
}
