package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentManagerFilters;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Matches documents that carry one category key, built from a filter-group scheme fragment and a
 * term. Instances come from initWithParameters or addDynamicFiltersToManager.
 */
public class PPGroupedDocumentFilter extends PPDocumentFilterBase
{
	private String label;
	private String filterName;


	/* (non-Javadoc)
	 * @see com.altero.pugpig.documentfilters.PPDocumentFilterBase#initWithParameters(com.altero.pugpig.util.Dictionary)
	 */
	@Override
	public void initWithParameters(Dictionary parameters)
	{
		init((String)parameters.objectForKey("Label"), (String)parameters.objectForKey("Key"));
	}

	private void init(String label, String scheme)
	{
		this.label = label;
		this.filterName = scheme;
	}

	/* (non-Javadoc)
	 * @see com.altero.pugpig.documentfilters.PPDocumentFilterBase#displayName()
	 */
	@Override
	public String displayName()
	{
		// Shows only the text after the first '#', so "Sections#Sport" gives "Sport". A label
		// without '#' is shown whole. The label must be set before this is called.
		int groupEnd = label.indexOf('#');
		if (groupEnd == -1)
			return label;
		else
			return label.substring(groupEnd + 1);
	}

	/* (non-Javadoc)
	 * @see com.altero.pugpig.documentfilters.PPDocumentFilterBase#internalName()
	 */
	@Override
	public String internalName()
	{
		return filterName;
	}


	/* (non-Javadoc)
	 * @see com.altero.pugpig.documentfilters.PPDocumentFilterBase#applyToDocuments(java.util.ArrayList)
	 */
	@Override
	public ArrayList<Document> applyToDocuments(ArrayList<Document> documents)
	{
		ArrayList<Document> filteredDocuments = new ArrayList<Document>();
		for (Document d : documents)
		{
			if (d.categories() != null)
			{
				// A document is added at most once, on its first matching category.
				for (Dictionary category : d.categories())
				{
					String catKey = keyFromCategory(category);
					if (catKey != null && catKey.equals(filterName))
					{
						filteredDocuments.add(d);
						break;
					}
				}
			}
		}
		return filteredDocuments;
	}


	/**
	 * Check all documents for alternate categories, create new filters for each category found
	 * and add to filter manager
	 * @param filterManager Filter manager that receives the new filters
	 * @return true if at least one filter was added
	 */
	public static boolean addDynamicFiltersToManager(PPDocumentPickerFilterManager filterManager)
	{
		// Keyed by category key, so each key yields exactly one filter. The label from the first
		// document seen with that key is kept.
		Map<String,String> catSet = new HashMap<String,String>();
		for (Document d : PPDocumentManagerFilters.availableDocuments())
		{
			if (d.categories() != null)
			{
				for (Dictionary category : d.categories())
				{
					String catKey = keyFromCategory(category);
					if (catKey != null && !catSet.containsKey(catKey))
					{
						String catLabel = (String)category.objectForKey("label");
						if (catLabel == null)
						{
							// Without a "label" entry, the text after "~#~" is used, so
							// "sections~#~sport" gives "sport".
							int groupEnd = catKey.indexOf("~#~");
							if (groupEnd == -1)
								catLabel = catKey;
							else
								catLabel = catKey.substring(groupEnd + 3);
						}
						catSet.put(catKey, catLabel);
					}
				}
			}
		}

		// Sorting by key makes the filter order independent of HashMap iteration order.
		List<String> sortedKeys = Collections.list(Collections.enumeration(catSet.keySet()));
		Collections.sort(sortedKeys);
		for (String catKey : sortedKeys)
		{
			PPGroupedDocumentFilter f = new PPGroupedDocumentFilter();
			f.init(catSet.get(catKey), catKey);
			filterManager.addFilter(f);
		}

		return (sortedKeys.size() > 0);
	}


	/**
	 * Test whether document 'doc' belongs to any category in the list 'filterNames'
	 * @param doc The document to test
	 * @param filterNames List of categories to check for
	 * @return true if document belongs to any category in the list
	 */
	public static boolean documentMatchesFilterNames(Document doc, ArrayList<String> filterNames)
	{
		// filterNames must hold keys in the form built by keyFromCategory.
		if (doc == null || doc.categories() == null)
			return false;

		for (Dictionary category : doc.categories())
		{
			String catKey = keyFromCategory(category);
			if (catKey != null && filterNames.contains(catKey))
				return true;
		}

		return false;
	}

	
	private static String keyFromCategory(Dictionary category)
	{
		String catKey = null;
		String scheme = (String)category.objectForKey("scheme");
		if (scheme != null && scheme.startsWith("http://schema.pugpig.com/filtergroup"))
		{
			URL schemeURL = URLUtils.URLWithString(scheme);
			String schemePrefix = (schemeURL == null ? "" : schemeURL.getRef());
			if (schemePrefix == null)
				schemePrefix = "";
			String catTerm = (String)category.objectForKey("term");
			catKey = (catTerm == null ? null : schemePrefix + "~#~" + catTerm);
		}
		return catKey;
	}
}
