/*
 * Static checks that read per-page properties, keyed by pugpig schema URIs, from a
 * DocumentExtendedDataSource to decide whether a page is free, hidden, animated, listed in the
 * contents, shareable or scrapbookable. Each page check returns a fixed default when the source is
 * not a DocumentExtendedDataSource. Several checks parse only the first value of a property
 * through PPStringUtils.dictionaryFromPugpigPropertyString and test for key presence.
 * shouldHidePageNumber also consults the purchase and document manager singletons, and
 * dataSourceHasSubsAttributes keeps a one-entry static cache.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;

import java.util.ArrayList;
import java.util.Collections;

public class PPDataSourceUtils {
	/**
	 * The sharing checks below read sharing_mode only when this returns true.
	 */
	public static boolean implementsEntryForPageNumber(DocumentDataSource dataSource) {
	  return KGFilteredDataSource.implementsEntryForPageNumber(dataSource);
	}
	
	public static AtomEntry entryForPageNumber(DocumentDataSource dataSource, int pageNumber) {
	  return KGFilteredDataSource.entryForPageNumber(dataSource, pageNumber);
	}
  
  /**
   * A page is free unless its access property lists "protected" or "metered"; negative or
   * out-of-range numbers and non-extended sources count as free.
   */
  public static boolean isPageFree(DocumentDataSource dataSource, int pageNumber) {
    boolean ret = true;
    
    if (pageNumber > -1) {
      if (dataSource instanceof DocumentExtendedDataSource) {
        if (pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
          DocumentExtendedDataSource ds = (DocumentExtendedDataSource)dataSource;
          ArrayList<String> accesses = ds.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/access");
          if (accesses != null ) {
            if (accesses.contains("protected") || accesses.contains("metered")) {
              ret = false;
            }
          }
        }
      }
    }
    
    return ret;
  }
  
  /**
   * Return true if the data source is a custom HTML page
   * @param dataSource Document data source to check
   * @return true if the data source is a custom HTML page
   */
  public static boolean isCustomDataSource(DocumentDataSource dataSource) {
    boolean ret = false;
    if (dataSource != null) {
      // Custom data source is one entry only
      // Cannot use id as uniquely identifies document but not custom data source
      ret = (dataSource.numberOfPages() == 1) &&
              (dataSource instanceof HTMLManifestDataSource);
    }
    return ret;
  }
  
  public static boolean shouldNotAnimateToPageNumber(DocumentDataSource dataSource, int pageNumber) {
    boolean ret = false;
    
    if (dataSource instanceof DocumentExtendedDataSource) {
      // Check atom item properties per page number
      if (pageNumber >=0 && pageNumber < dataSource.numberOfPages()) {
        DocumentExtendedDataSource ds = (DocumentExtendedDataSource)dataSource;
        
        // Only the first attributes value is parsed; a donotanimate key with any value disables
        // animation.
        ArrayList<String> values = ds.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/attributes");
        if (values != null && values.size()> 0) {
          String attr = values.get(0);
          Dictionary d = PPStringUtils.dictionaryFromPugpigPropertyString(attr);
          
          if (d != null) {
            if (null != d.objectForKey("donotanimate")) {
              ret = true;
            }
          }
        }
      }
    }
    return ret;
  }
  
  /**
   * Three tests run in order and the first that hides wins: display tags, then orientation, then
   * private or marketing attributes.
   */
  public static boolean shouldHidePageNumber(DocumentDataSource dataSource, int pageNumber, String orientation, boolean shouldHidePrivateContent) {
    boolean ret = false;
    
    if (dataSource instanceof DocumentExtendedDataSource) {
      ArrayList<String> values = ((DocumentExtendedDataSource)dataSource).propertiesForPageNumber(pageNumber,"http://schema.pugpig.com/display");
      if (values != null) {
        for (String value : values) {
          // Shuffle and shuffleinto pages are hidden from normal flow because PPDataSource
          // reinserts them at chosen positions.
          if (value.equals("hidden") ||
              value.startsWith("shuffle:") ||
              value.startsWith("shuffleinto:")) {
            ret = true;
            break;
          }
        }
      }
      
      // Only the page's first orientation value is compared, so a page with none shows in every
      // orientation; a null orientation skips this test.
      if (!ret && orientation != null) {
        ArrayList<String> orientations = ((DocumentExtendedDataSource)dataSource).propertiesForPageNumber(pageNumber,"http://schema.pugpig.com/orientation");
        String pageOrient = (orientations!=null && orientations.size()>0 ? orientations.get(0) : null);
        if (pageOrient != null && !pageOrient.equals(orientation)) {
          ret = true;
        }
      }
      
      if (!ret) {
        // Purchase is judged for the document currently being read, not derived from dataSource.
        boolean hasPrivateAccess = PPPurchasesManager.sharedManager().hasPurchasedDocument(DocumentManager.sharedManager().currentlyReadingDocument());
        ArrayList<String> values2 = ((DocumentExtendedDataSource)dataSource).propertiesForPageNumber(pageNumber,"http://schema.pugpig.com/attributes");
        if (values2 != null && values2.size()> 0) {
          String attr = values2.get(0);
          Dictionary d = PPStringUtils.dictionaryFromPugpigPropertyString(attr);
          
          if (d != null) {
            // private is checked before marketing, so a page carrying both follows the private
            // rule.
            if (null != d.objectForKey("private")) {
              // Allow current user access to private content
              ret = shouldHidePrivateContent && !hasPrivateAccess;
            } else if (null != d.objectForKey("marketing")) {
              ret = hasPrivateAccess; // Hide marketing pages from readers with access
            }
          }
        }
      }
    }

    return ret;
  }
  
  public static boolean shouldHidePageNumberInToC(DocumentDataSource dataSource, int pageNumber) {
    boolean ret = false;
    
    // Null orientation and false for private content keep orientation mismatches and unpurchased
    // private pages in the contents, while hidden, shuffle and marketing-for-purchasers pages are
    // left out. Otherwise a hidden key in the first toc_style value hides the entry.
    if (!shouldHidePageNumber(dataSource, pageNumber, null, false)) {
      if (dataSource instanceof DocumentExtendedDataSource 
          ) {
        ArrayList<String> values = ((DocumentExtendedDataSource)dataSource).propertiesForPageNumber(pageNumber,"http://schema.pugpig.com/toc_style");
        
        if (values != null && values.size() > 0) {
          Dictionary d = PPStringUtils.dictionaryFromPugpigPropertyString(values.get(0));
          ret = (d != null) && (null != d.objectForKey("hidden"));
        }
      }      
    } else {
      ret = true;
    }
    
    return ret;
  }
  
  public static boolean canShareForPageNumber(DocumentDataSource dataSource, int pageNumber) {
    // With no mode, a page counts as shareable if a URL, screenshot or image link is available.
    return canShareForPageNumber(dataSource, pageNumber, null);
  }
  
  public static boolean shareURLForPageNumber(DocumentDataSource dataSource, int pageNumber) {
    return canShareForPageNumber(dataSource, pageNumber, "url");
  }
  
  public static boolean shareScreenshotForPageNumber(DocumentDataSource dataSource, int pageNumber) {
    return canShareForPageNumber(dataSource, pageNumber, "screenshot");
  }
  
  /**
   * Example: a sharing_mode key "image(thumb)" yields "thumb"; the prefix test ignores case, and
   * the first matching key in allKeys order wins.
   */
  public static String shareImageRelationForPageNumber(DocumentDataSource dataSource, int pageNumber) {
    String result = null;
    
    if (dataSource != null && dataSource instanceof DocumentExtendedDataSource
        && pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
      
      DocumentExtendedDataSource ds = (DocumentExtendedDataSource)dataSource;
      
      if (implementsEntryForPageNumber(ds)) {

        ArrayList<String> props = ds.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode");
        
        if (props != null && props.size() > 0) {
          String sharingPropertyString = props.get(0);
          
          if (sharingPropertyString != null &&
              sharingPropertyString.length() > 0) {
            Dictionary sharingProperties = PPStringUtils.dictionaryFromPugpigPropertyString(sharingPropertyString);
            
            // The relation is the text inside the first image(...) key
            if (sharingProperties != null) {
              for (String sharingProp : sharingProperties.allKeys()) {
                if (sharingProp.toLowerCase().startsWith("image(")) {
                  result = sharingProp.substring(6, sharingProp.length() - 1);
                  break;
                }      
              }
            }
          }
        }
      }
    }
    return result;
  }
  
  /**
   * Defaults to true; only a scrapbook value equal to "no", in any case, turns it off.
   */
  public static boolean canScrapbookPageNumber(DocumentDataSource dataSource, int pageNumber) {

    boolean canScrapbook = true;
    
    if (dataSource != null && dataSource instanceof DocumentExtendedDataSource
        && pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
      
      DocumentExtendedDataSource ds = (DocumentExtendedDataSource)dataSource;
      
      ArrayList<String> props = null;
      if (implementsEntryForPageNumber(ds)) {

        props = ds.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode");
      }
      
      if (props != null && props.size() > 0) {
        String sharingPropertyString = props.get(0);
        
        if (sharingPropertyString != null &&
            sharingPropertyString.length() > 0) {
          Dictionary sharingProperties = PPStringUtils.dictionaryFromPugpigPropertyString(sharingPropertyString);
          
          if (sharingProperties != null) {
            String scrapbook = sharingProperties.objectForKey("scrapbook");
            
            if (scrapbook != null && scrapbook.equalsIgnoreCase("no")) {
              canScrapbook = false;
            }
          }
        }
      }
    }
    
    return canScrapbook;
  }  
  
  /**
   * Shared by the public share checks; sharingMode null, "url" or "screenshot" selects which
   * capability counts.
   */
  private static boolean canShareForPageNumber(DocumentDataSource dataSource, int pageNumber, String sharingMode) {
    boolean result = false;
    
    if (dataSource != null && dataSource instanceof DocumentExtendedDataSource
        && pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
      
      DocumentExtendedDataSource ds = (DocumentExtendedDataSource)dataSource;
      
    	ArrayList<String> props = null;
    	if (implementsEntryForPageNumber(ds)) {

    	  props = ds.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode");
    	}
    	
    	if (props == null) {
    		// Without sharing properties, default to URL sharing
    		props = new ArrayList<String>(Collections.singletonList("url"));
    	}

    	// External URL optional for screenshot
    	boolean hasSharingURL = (sharingMode == null || "url".equals(sharingMode)) &&
    			(ds.externalURLForPageNumber(pageNumber) != null);
    	
    	// An empty property list or an empty first value leaves the result false.
    	if (props.size() > 0) {
    	  String sharingPropertyString = props.get(0);
    	  
    	  if (sharingPropertyString != null &&
    	      sharingPropertyString.length() > 0) {
    	  	
    	    Dictionary sharingProperties = PPStringUtils.dictionaryFromPugpigPropertyString(sharingPropertyString);
    	  	
    	  	// URL sharing needs both an external URL and a url key in the parsed properties.
    	  	hasSharingURL = hasSharingURL && (null != sharingProperties.objectForKey("url"));
    	  	
    	  	if ("url".equals(sharingMode)) {
    	  	  result = hasSharingURL;
    	  	} else { 
    	  		boolean hasSharingScreenshot = (null != sharingProperties.objectForKey("screenshot"));

    	  		if ("screenshot".equals(sharingMode)) {
    	  			result = hasSharingScreenshot;
            	} else { 
            		boolean hasSharingImageLink = false;
            		// Check for content share page link
            		if (sharingMode == null) {
            			for (String key : sharingProperties.allKeys()) {
              			if (key.startsWith("image(")) {
              				hasSharingImageLink = true;
              				break;
              			}      
              		}
            		}
            		
            		if (hasSharingURL || hasSharingScreenshot || hasSharingImageLink) {
            			result = true;
            		}
            	}
    	  	}
    	  }
    	}
    }
    return result;
  }
  
  /**
   * True as soon as one page has an external URL or any sharing_mode property list, even one whose
   * values would not allow sharing.
   */
  public static boolean hasShareableContent(DocumentDataSource dataSource) {
		boolean result = false;

		if (dataSource != null && dataSource instanceof DocumentExtendedDataSource) {
			DocumentExtendedDataSource ds = (DocumentExtendedDataSource)dataSource;

			for (int i = 0; i < ds.numberOfPages(); i++) {
  		  if (ds.externalURLForPageNumber(i) != null ||
  		      ds.propertiesForPageNumber(i, "http://schema.pugpig.com/sharing_mode") != null) {
  		  	result = true;
  				break; // Done
  			}
			}
		}
		return result;
  }
  
  /**
   * One-entry cache for dataSourceHasSubsAttributes, compared by reference; it starts null, so a
   * call with a null source returns the initial false without scanning.
   */
  private static DocumentDataSource hasSubsAttrCachedDataSource = null;
  private static boolean hasSubsAttrCachedResult = false;

  public static boolean dataSourceHasSubsAttributes(DocumentDataSource dataSource){
  ///
  ///  Check to see if the datasource has any pages which should be hidden based
  ///  on a user's access level. The result is cached for the last data source
  ///  checked.
  ///
 
    if (dataSource == hasSubsAttrCachedDataSource) {
      return hasSubsAttrCachedResult;
    }
    
    // The key is stored before scanning so both exit paths leave key and result paired.
    hasSubsAttrCachedDataSource = dataSource;
    
    if (dataSource instanceof DocumentExtendedDataSource) {
      
      for (int pageNumber = 0; pageNumber < dataSource.numberOfPages(); pageNumber++) {
        ArrayList<String> values2 = ((DocumentExtendedDataSource)dataSource).propertiesForPageNumber(pageNumber,"http://schema.pugpig.com/attributes");
        if (values2 != null && values2.size()> 0) {
          String attr = values2.get(0);
          Dictionary d = PPStringUtils.dictionaryFromPugpigPropertyString(attr);
          
          if (d != null) {
            // Either attribute can hide a page in shouldHidePageNumber depending on purchase
            // state, so the first such page ends the scan.
            boolean mightHidePage = (d.objectForKey("private") != null)||
                                     (d.objectForKey("marketing") !=null);
            
            if (mightHidePage) {
              hasSubsAttrCachedResult = true;
              return hasSubsAttrCachedResult;
            }
          }
        }
      }
    }
  
    hasSubsAttrCachedResult = false;
    return hasSubsAttrCachedResult;
  }
}
