/*
 * Serves document pages from a list of Dictionary objects, one per page, each keyed by the string
 * constants declared here. Every per-page getter goes through objectForPageNumber, which returns
 * the value under one key, or null when the page number is past the end or the key is absent.
 * pageDictionaryForPageNumber works the other way round: it reads every field of one page from
 * another data source and builds a Dictionary with these same keys, so pages of an Atom or EPUB
 * source can be copied into this form.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class DictionaryDataSource implements DocumentExtendedDataSource {
	
	/**
	 * Key of the page URL; because this constant is named URL it hides the java.net.URL type name
	 * inside the class, which is why that type is written fully qualified throughout.
	 */
	public final static String URL 			 = "URL";
	public final static String Title  		 = "Title";
	public final static String Summary 		 = "Summary";
	public final static String Author  		 = "Author";
	public final static String Date  		 = "Date";
	public final static String Section 		 = "Section";
	public final static String Manifest 	 = "Manifest";
	public final static String ExternalURL 	 = "ExternalURL";
	public final static String UniqueId 	 = "UniqueId";
	public final static String PageType 	 = "PageType";
	/**
	 * Properties holds a Dictionary from scheme name to a list of terms, the shape
	 * AtomFeedDataSource produces.
	 */
	public final static String Properties 	 = "Properties";
	/**
	 * Links holds a Dictionary from relation to either one URL or a list of URLs;
	 * linksForPageNumber accepts both.
	 */
	public final static String Links 		 = "Links";

	protected ArrayList pages;
	
	protected Object init()
	{
		return this;
	}
	
	/**
	 * The given list itself is kept, so later changes to that list change the pages seen here.
	 */
	public Object initWithDictionaries(ArrayList pages)
	{
		if (this != null)
		{
			this.setPages(pages);
		}
		return this;
	}
	
	// Accessors
	
	private void setPages(ArrayList newPages)
	{
		pages = newPages;
	}
	
	private ArrayList pages()
	{
		return pages;
	}
	
	
	//------------------------------------------------------------------------
	// DocumentDataSource protocol implementation
	
	
	@Override
	public int numberOfPages()
	{
		return pages.size();
	}
	
	@Override
	public java.net.URL urlForPageNumber(int pageNumber)
	{
		return (java.net.URL)objectForPageNumber(pageNumber, URL);
	}
	
	@Override
	public int pageNumberForURL(java.net.URL url)
	{
        java.net.URL cmpURL;
        int page = -1;
		// Only paths are compared, so query and host are ignored here, unlike the Atom and EPUB
		// sources; the first matching page wins and -1 means none.
		for (int i = 0; page == -1 && i < pages.size(); i++) 
        {
            cmpURL = (java.net.URL)((Dictionary)pages.get(i)).objectForKey(URL);
            if (url.getPath().equals(cmpURL.getPath()))
            {
                page = i;
            }
        }
        return page;
	}
	
	
	//------------------------------------------------------------------------
	// DocumentExtendedDataSource protocol implementation
	

	@Override
	public String titleForPageNumber(int pageNumber)
	{
		return (String)objectForPageNumber(pageNumber, Title);
	}
	
	@Override
	public String summaryForPageNumber(int pageNumber)
	{
		return (String)objectForPageNumber(pageNumber, Summary);
	}
	
	@Override
	public String authorForPageNumber(int pageNumber)
	{
		return (String)objectForPageNumber(pageNumber, Author);
	}
	
	@Override
	public Date dateForPageNumber(int pageNumber)
	{
		return (Date)objectForPageNumber(pageNumber, Date);
	}
	
	@Override
	public String sectionForPageNumber(int pageNumber)
	{
		return (String)objectForPageNumber(pageNumber, Section);
	}
	
	@Override
	public java.net.URL externalURLForPageNumber(int pageNumber)
	{
		return (java.net.URL)objectForPageNumber(pageNumber, ExternalURL);
	}
	
	@Override
	public String uniqueIdForPageNumber(int pageNumber)
	{
		return (String)objectForPageNumber(pageNumber, UniqueId);
	}
	
	@Override
	public String pageTypeForPageNumber(int pageNumber)
	{
		return (String)objectForPageNumber(pageNumber, PageType);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Dictionary propertiesForPageNumber(int pageNumber)
	{
		return (Dictionary)objectForPageNumber(pageNumber, Properties);
	}
	
	// Get a particular list of properties given a scheme name
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList propertiesForPageNumber(int pageNumber, String type)
	{
		ArrayList p = null;
		Dictionary d = propertiesForPageNumber(pageNumber);
		if (d != null)
		{
			// Null when the page has no Properties dictionary or nothing under this scheme.
			p = (ArrayList)d.objectForKey(type);
		}
		return p;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Dictionary relatedLinksForPageNumber(int pageNumber)
	{
		return (Dictionary)objectForPageNumber(pageNumber, Links);
	}
	
    @Override
    @SuppressWarnings("unchecked")
    public java.net.URL linkForPageNumber(int pageNumber, String relation)
    {
		ArrayList<java.net.URL> links = linksForPageNumber(pageNumber, relation);
		// The first URL for the relation, or null when there is none or its list is empty.
		return (links != null && links.size() > 0) ? links.get(0) : null;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList<java.net.URL> linksForPageNumber(int pageNumber, String relation)
    {
    	Dictionary links = relatedLinksForPageNumber(pageNumber);
    	if (links != null)
    	{
    		Object relLinks = links.objectForKey(relation);
    		if (relLinks != null)
    		{
				// A single URL stored for a relation is wrapped in a one-element list, so callers
				// always receive a list.
				return (relLinks instanceof java.net.URL) ? new ArrayList<java.net.URL>(Arrays.asList(new java.net.URL[] { (java.net.URL)relLinks })) :
															(ArrayList<java.net.URL>)relLinks;
    		}
    	}	
    	return null;
    }

	
	//------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	public Object objectForPageNumber(int pageNumber, String key)
	{
		// Shared lookup behind every getter: null past the last page or when the page has no value
		// for the key.
		return (pageNumber >= numberOfPages()) ? null : ((Dictionary)pages.get(pageNumber)).objectForKey(key);
	}
	
	@SuppressWarnings("unchecked")
	public static Dictionary pageDictionaryForPageNumber(int pageNumber, DocumentDataSource ds)
	{
		// The cast requires ds to implement the extended interface; any other source throws
		// ClassCastException here.
		DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) ds;
		Dictionary page = new Dictionary();
		java.net.URL url = dataSource.urlForPageNumber(pageNumber);
		// Each field is stored only when non-null, so absent values become missing keys rather
		// than null entries.
		if (url != null)
		{
			page.setObject(url, URL);
		}
		String text = dataSource.titleForPageNumber(pageNumber);
		if (text != null)
		{
			page.setObject(text, Title);
		}
		text = dataSource.summaryForPageNumber(pageNumber);
		if (text != null)
		{
			page.setObject(text, Summary);
		}
		text = dataSource.authorForPageNumber(pageNumber);
		if (text != null)
		{
			page.setObject(text, Author);
		}
		Date date = dataSource.dateForPageNumber(pageNumber);
		if (date != null)
		{
			page.setObject(date, Date);
		}
		String section = dataSource.sectionForPageNumber(pageNumber);
		if (section != null)
		{
			page.setObject(section, Section);
		}
		java.net.URL externalUrl = dataSource.externalURLForPageNumber(pageNumber);
		if (externalUrl != null)
		{
			page.setObject(externalUrl, ExternalURL);
		}
		String uniqueId = dataSource.uniqueIdForPageNumber(pageNumber);
		if (uniqueId != null)
		{
			page.setObject(uniqueId, UniqueId);
		}
		String pageType = dataSource.pageTypeForPageNumber(pageNumber);
		if (pageType != null)
		{
			page.setObject(pageType, PageType);
		}
		Dictionary d = dataSource.propertiesForPageNumber(pageNumber);
		if (d != null)
		{
			page.setObject(d, Properties);
		}
		d = dataSource.relatedLinksForPageNumber(pageNumber);
		if (d != null)
		{
			page.setObject(d, Links);
		}
		java.net.URL manifestUrl = null;
		// The manifest comes from the related link of type text/cache-manifest of an atom entry, or the object for the key Manifest in a dictionary entry
		if (AtomFeedDataSource.class.isAssignableFrom(dataSource.getClass()))
		{
			// entryForPageNumber gives null past the last page, so this branch expects an in-range
			// page number.
			manifestUrl = ((AtomFeedDataSource) dataSource).entryForPageNumber(pageNumber).relatedLinkOfType("text/cache-manifest");
		}
		else if (DictionaryDataSource.class.isAssignableFrom(dataSource.getClass()))
		{
			// isAssignableFrom also lets subclasses take the matching branch; any other source,
			// such as an EPUB one, gets no Manifest key.
			manifestUrl = (java.net.URL)((DictionaryDataSource) dataSource).objectForPageNumber(pageNumber, Manifest);
		}
		if (manifestUrl != null)
		{
			page.setObject(manifestUrl, Manifest);
		}
		// The result uses the keys this class reads, so a list of such dictionaries can be passed
		// to initWithDictionaries.
		return page;
	}
}
