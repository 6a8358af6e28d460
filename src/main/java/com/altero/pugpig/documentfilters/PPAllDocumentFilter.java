/*
 * A document filter that returns every given document except those with a category under the
 * pinned filter-group scheme, keeping their order. Its label comes from a localized string
 * resource, its internal name is a fixed string, and it ignores any init parameters.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class PPAllDocumentFilter extends PPDocumentFilterBase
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
		return PPStringUtils.get(R.string.pugpig_button_filter_allissues);
	}

	/* (non-Javadoc)
	 * @see com.altero.pugpig.documentfilters.PPDocumentFilterBase#internalName()
	 */
	@Override
	public String internalName()
	{
		return "PPAllDocumentFilter";
	}


	/* (non-Javadoc)
	 * @see com.altero.pugpig.documentfilters.PPDocumentFilterBase#applyToDocuments(java.util.ArrayList)
	 */
	@Override
	public ArrayList<Document> applyToDocuments(ArrayList<Document> documents)
	{
		// A fresh list is built, so the caller's list is left unchanged.
		ArrayList<Document> filteredDocuments = new ArrayList<Document>();
		// A document is dropped only when categoriesWithScheme returns a non-null result for the
		// pinned scheme.
		for (Document d : documents)
		{
			// Do not add pinned issues
			if (d.categoriesWithScheme("http://schema.pugpig.com/filtergroup#~pinned") == null)
				filteredDocuments.add(d);
		}
		// An empty input, or one holding only pinned documents, gives an empty list.
		return filteredDocuments;
	}
}
