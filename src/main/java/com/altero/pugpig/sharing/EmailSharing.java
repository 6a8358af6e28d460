package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds mail intents from subject and body templates, with the shared page image attached when
 * one exists.
 */
public class EmailSharing extends DocumentSharingBase implements DocumentSharingDelegate {
	private List<Intent> resolvedPackages; // Set if can share
	private String subjectFormat, bodyFormat;
	private PagedDocControl pageControl; // To implement template-based sharing need to know which page

    /** Mail intents, with the shared page image attached if available. */
    public EmailSharing(PagedDocControl pageControl) {
        this.pageControl = pageControl;
        subjectFormat = "%title%";
        bodyFormat = "%content%";
    }

	/**
	 * resolvedPackages is only set when the page is in range and the data source is extended.
	 * Otherwise it keeps its earlier value, which is null at first.
	 */
	public boolean canShare() {
		DocumentDataSource ds = pageControl.dataSource();
		if (pageControl.pageNumber() < ds.numberOfPages() && ds instanceof DocumentExtendedDataSource)
			resolvedPackages = buildPackageList(Intent.ACTION_SENDTO, null);
		return (resolvedPackages != null && resolvedPackages.size() > 0);
	}

	/**
	 * Call only after canShare() returned true. The same Intent objects are reused, and their
	 * extras are overwritten on each call.
	 */
	public List<Intent> getIntents() {
		List<Intent> intents = new ArrayList<Intent>();
		for (Intent intent : resolvedPackages) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject());
			intent.putExtra(Intent.EXTRA_TEXT, body());
			if (sharedImageUri(pageControl) != null)
				intent.putExtra(Intent.EXTRA_STREAM, sharedImageUri(pageControl));
			intents.add(intent);
		}
		return intents;
    }

    /** Template string to use as template for email subject. The specifiers "%title%" and "%url%" will be
     * replaced, if present. Default is "%title%".
     * @param subjectFormat
     */
    public void setSubjectFormat(String subjectFormat) {
        this.subjectFormat = subjectFormat;
    }

    public String subjectFormat() {
        return subjectFormat;
    }

    /**
     * %title% may carry a ":n" limit but has no default limit. %url% is a plain replacement and
     * takes no size suffix.
     */
    private String subject() {
        String s = subjectFormat;
        String title = StringUtils.stringWithNormalisedWhitespace(getPageTitle(pageControl));
        s = stringReplaceWithSizeLimit(s, "title", title, 0);
        String url = getExternalURL(pageControl);
        s = s.replace("%url%", url);
        return s;
    }

    /** Template string to use as template for email body. The specifiers "%title%", "%url%", "%summary%"
     * and "%content%" will be replaced, if present. Default is "%content%".
     * @param bodyFormat
     */
    public void setBodyFormat(String bodyFormat) {
        this.bodyFormat = bodyFormat;
    }

    public String bodyFormat() {
        return bodyFormat;
    }

    /**
     * %title% has no default limit, %summary% defaults to 1024 characters and %content% to 2048.
     * Because %url% is replaced after %title%, a "%url%" inside the title text is expanded as
     * well.
     */
    private String body() {
        String title = StringUtils.stringWithNormalisedWhitespace(getPageTitle(pageControl));
        String summary = getPageSummary(pageControl);
        String url = getExternalURL(pageControl);
        URL localURL = pageControl.dataSource().urlForPageNumber(pageControl.pageNumber());
        // A null page body becomes an empty content string.
        String html = StringUtils.stringWithContentsOfURL(localURL); // may be null
        String content = html == null ? "" : StringUtils.htmlToPlainText(html);

        String s = bodyFormat;
        s = stringReplaceWithSizeLimit(s, "title", title, 0);
        s = s.replace("%url%", url);
        s = stringReplaceWithSizeLimit(s, "summary", summary, 1024);
        s = stringReplaceWithSizeLimit(s, "content", content, 2048);
        return s;
    }
}
