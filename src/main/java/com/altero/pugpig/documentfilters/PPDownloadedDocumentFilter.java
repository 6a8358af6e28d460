/*
 * A document filter that keeps only documents that are not pinned and whose state() is 5 or 1, in
 * their original order. Both tests must pass for a document to be kept. Its label comes from a
 * localized string resource, its internal name is a fixed string, and it ignores any init
 * parameters.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class PPDownloadedDocumentFilter extends PPDocumentFilterBase
{
	/* (non-Javadoc)
	 * @see com.altero.pugpig.documentfilters.PPDocumentFilterBase#initWithParameters(com.altero.pugpig.util.Dictionary)
	 */
	@Override
	public void initWithParameters(Dictionary parameters)
	{
	}

	/* (non-Javadoc)
	 * @see com.altero.pugpig.documentfilters.PPDocumentFilterBase#displayName()
	 */
	@Override
	public String displayName()
	{
		return PPStringUtils.get(R.string.pugpig_button_filter_downloaded);
	}

	/* (non-Javadoc)
	 * @see com.altero.pugpig.documentfilters.PPDocumentFilterBase#internalName()
	 */
	@Override
	public String internalName()
	{
		return "PPDownloadedDocumentFilter";
	}


	/* (non-Javadoc)
	 * @see com.altero.pugpig.documentfilters.PPDocumentFilterBase#applyToDocuments(java.util.ArrayList)
	 */
	@Override
	public ArrayList<Document> applyToDocuments(ArrayList<Document> documents)
	{
		// A fresh list is built, so the caller's list is left unchanged.
		ArrayList<Document> filteredDocuments = new ArrayList<Document>();
		for (Document d : documents)
		{
			// Do not add pinned issues; keep only documents in download states 5 and 1
			if ((d.categoriesWithScheme("http://schema.pugpig.com/filtergroup#~pinned") == null) &&
				((d.state() == 5) || (d.state() == 1)))
			{
				// Each input entry is tested once, so a document listed twice and passing both
				// tests appears twice.
				filteredDocuments.add(d);
			}
		}
		// Empty when no document passes both tests, for example when all are pinned.
		return filteredDocuments;
	}
}
