/*
 * Offers the current page as plain text to every activity that accepts ACTION_SEND with
 * text/plain. The subject and text are built from templates filled with the page title, external
 * URL, summary and plain-text content. Each intent also carries the shared page image when one can
 * be produced. canShare must be called first, and return true, because getIntents iterates the
 * list it fills.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Generic sharing, using any packages supporting SEND intents with text/plain mime type. */
public class GenericSharing extends DocumentSharingBase implements DocumentSharingDelegate {
	private List<Intent> resolvedPackages; // Set if can share
	private String subjectFormat, textFormat;
	private PagedDocControl pageControl; // To implement template-based sharing need to know which page

	public GenericSharing(PagedDocControl pageControl) {
		this.pageControl = pageControl;
        subjectFormat = "%title%"; // Init to straight (normalised) title
        textFormat = "%content%"; // Init to straight content
	}

	public boolean canShare() {
		DocumentDataSource ds = pageControl.dataSource();
		// The list is only filled when the page number is within the document and the data source
		// can supply titles, summaries and URLs.
		if (pageControl.pageNumber() < ds.numberOfPages() && ds instanceof DocumentExtendedDataSource)
			resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain");
		return (resolvedPackages != null && resolvedPackages.size() > 0);
	}

	public List<Intent> getIntents() {
		List<Intent> intents = new ArrayList<Intent>();
		for (Intent intent : resolvedPackages) {
			String pkg = intent.getPackage();
			// getComponent is non-null here because createIntent set the class name on every
			// resolved intent.
			String cls = intent.getComponent().getClassName();
			// One specific package and activity pair is left out of the offered intents.
			if (pkg.equals("com.twidroid") && cls.equals("com.twidroid.activity.PluginShareFacebook"))
				continue;
			getExternalURL(pageControl);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject());
			intent.putExtra(Intent.EXTRA_TEXT, text());
			// The image URI is cached in the base class, so calling it twice per intent does not
			// render the image again.
			if (sharedImageUri(pageControl) != null)
				intent.putExtra(Intent.EXTRA_STREAM, sharedImageUri(pageControl));
			intents.add(intent);
		}
		return intents;
	}

    public void setSubjectFormat(String subjectFormat) {
        this.subjectFormat = subjectFormat;
    }

    public String subjectFormat() {
        return subjectFormat;
    }

    private String subject() {
        String s = subjectFormat;
        String title = StringUtils.stringWithNormalisedWhitespace(getPageTitle(pageControl));
        s = stringReplaceWithSizeLimit(s, "title", title, 0);
        String url = getExternalURL(pageControl);
        s = s.replace("%url%", url);
        return s;
    }

    public void setTextFormat(String textFormat) {
        this.textFormat = textFormat;
    }

    public String textFormat() {
        return textFormat;
    }

    /**
     * Unless the template gives its own ":n", the title is not clipped, the summary is clipped to
     * 1024 characters and the content to 2048. For example, "%content:140%" inserts at most 140
     * characters.
     */
    private String text() {
        String title = StringUtils.stringWithNormalisedWhitespace(getPageTitle(pageControl));
        String summary = getPageSummary(pageControl);
        String url = getExternalURL(pageControl);
        URL localURL = pageControl.dataSource().urlForPageNumber(pageControl.pageNumber());
        String html = StringUtils.stringWithContentsOfURL(localURL); // may be null
        // A page whose HTML cannot be read contributes empty content instead of failing.
        String content = html != null ? StringUtils.htmlToPlainText(html) : "";

        String s = textFormat;
        s = stringReplaceWithSizeLimit(s, "title", title, 0);
        // %url% uses a plain replace, so it has no size-limit form; "%url:50%" stays in the text
        // as written.
        s = s.replace("%url%", url);
        s = stringReplaceWithSizeLimit(s, "summary", summary, 1024);
        s = stringReplaceWithSizeLimit(s, "content", content, 2048);
        return s;
    }
}
