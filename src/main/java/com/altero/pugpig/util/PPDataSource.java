/*
 * Builds a filtered page list over a document data source, then splices selected pages back in.
 * Pages are dropped when PPDataSourceUtils.shouldHidePageNumber hides them (hidden, shuffle or
 * shuffleinto tags, wrong orientation, or subscription rules) or when the caller's predicate
 * rejects them. dataSourceWithPredicateAndTargetPage filters first, then fills shuffleslots pages
 * from shuffleinto pools, then inserts shuffle pages at gaps counted from the target page. Each
 * insertion goes through injectPageNumber, which grows the inherited filtered-to-original list and
 * rebuilds the reverse map, so the two mappings stay consistent.
 */
package com.altero.pugpig.util;

import android.util.SparseIntArray;

import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.data_source_filter.KGFilteredImageStore;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class PPDataSource extends KGFilteredDataSource {
  /**
   * Property scheme whose values carry the hidden, shuffle:, shuffleinto: and shuffleslots: tags
   * read below.
   */
  private static final String displayScheme = "http://schema.pugpig.com/display";
  /**
   * Key under which each page's unique token is put into its properties before the predicate tests
   * them.
   */
  public static final String uniquePageTokenKey = "PPUniquePageToken";

	private PPDataSource(DocumentDataSource dataSource, FilterPredicate filterPredicate, String orientation) {
		super(dataSource,filterPredicate);
	}
	
	public static PPDataSource dataSourceWithPredicate(DocumentDataSource dataSource,final Predicate<Dictionary> predicate, final String orientation) {
    return new PPDataSource(dataSource, new FilterPredicate() {
      @Override
      public boolean apply(DocumentExtendedDataSource dataSource, int index) {
        boolean ret;
        
        // Pages hidden by display, orientation or subscription rules are excluded whatever the
        // predicate says; private content is always treated as hideable here.
        if (PPDataSourceUtils.shouldHidePageNumber(dataSource, index, orientation, true)) {
          ret = false;
        } else {
          ret = true;
          if (predicate != null) {
            // The token is added before the test so a predicate can match on it; a page with no
            // properties dictionary is kept without consulting the predicate.
            Dictionary d = dataSource.propertiesForPageNumber(index);
            if (d != null) {
              d.setObject(PPUniquePageToken.uniquePageTokenForPageNumber(index, dataSource), uniquePageTokenKey);
              ret = predicate.test(d);
            }
          }
        }
        
        return ret;
      }
    }, orientation);
	}
	
  /**
   * Order matters: slot rewrites and shuffle injection work on filtered indices of the
   * already-filtered source, while shuffle tags and gaps are read from the unfiltered source.
   */
  public static PPDataSource dataSourceWithPredicateAndTargetPage(DocumentDataSource dataSource,final Predicate<Dictionary> predicate, final String orientation, URL targetPage, int startShuffleGap, URL originalShufflePage) {
    PPDataSource baseResult = dataSourceWithPredicate(dataSource, predicate, orientation);
    
    return injectedDataSourceForDataSource(baseResult, dataSource, targetPage, startShuffleGap, originalShufflePage);
  }
  
  
  /**
   * Inserts original page srcPageNumber at filtered position destPageNumber, shifting later
   * entries right. The reverse map is rebuilt from scratch because every filtered index after the
   * insertion point changes; if one original page appears more than once, the map keeps its last
   * filtered index.
   */
  private void injectPageNumber(int srcPageNumber, int destPageNumber) {
    mFilteredToOriginalPageNumbers.add(destPageNumber, srcPageNumber);
    
    int origPageCount = mFilteredToOriginalPageNumbers.size();
    
    mOriginalToFilteredPageNumbers = new SparseIntArray(origPageCount);
    
    for (int i=0; i<origPageCount; i++) {
      mOriginalToFilteredPageNumbers.put(mFilteredToOriginalPageNumbers.get(i), i);
    }
  }
  
  /**
   * Returns -1 when the page carries no shuffle tag.
   */
  public int shuffleGapForPageNumber(int pageNumber) {
    return shuffleForPageNumber(this, pageNumber);
  }
  
  private static PPDataSource injectedDataSourceForDataSource(PPDataSource baseDataSource, DocumentDataSource originalDataSource, URL targetPage, int startShuffleGap, URL originalShufflePage) {
    if (originalDataSource instanceof DocumentExtendedDataSource) {
      DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource)originalDataSource;
      
      if (baseDataSource.numberOfPages() > 0) {
        applySlotRewritesForDataSource(baseDataSource, dataSource);
        // The search starts after originalShufflePage, or after page 0 if it is absent or not
        // found, so page 0 is picked only when no other page has a shuffle tag.
        int shuffleablePageNumber = (originalShufflePage!=null ? dataSource.pageNumberForURL(originalShufflePage) : -1);
        if (shuffleablePageNumber==-1) shuffleablePageNumber = 0;
        
        shuffleablePageNumber = nextShuffleablePageNumber(dataSource, shuffleablePageNumber);
        
        if (shuffleablePageNumber != -1) {
          // A negative start gap means the caller has none, so the first shuffle page's own gap is
          // used.
          if (startShuffleGap < 0) {
            startShuffleGap = shuffleForPageNumber(dataSource, shuffleablePageNumber);
          }
          
          int firstPage = (targetPage!=null ? baseDataSource.pageNumberForURL(targetPage) : -1);
          if (firstPage==-1) firstPage = 0;
          
          int current = firstPage;
          boolean looped = false;
          // Inject shuffle pages at their gap intervals until we wrap back past the first page
          while (true) {
            // A gap of 0 is raised to 1 so current always advances and the loop can end.
            int shuffleGap = startShuffleGap == 0 ? 1 : startShuffleGap;
            current += shuffleGap;
            // Example: 10 pages, firstPage 8, gap 3: current 11 wraps to 1 and sets looped; 1 is
            // below 8 so injection goes on, and the loop stops once a wrapped position reaches 8
            // or more.
            if (current >= baseDataSource.numberOfPages()) {
              current = current%baseDataSource.numberOfPages();
              looped = true;
            }
            
            if (looped && current >= firstPage) break;
            
            baseDataSource.injectPageNumber(shuffleablePageNumber, current);
            
            // The next gap is read from the page just injected, and the candidate moves on
            // cyclically, so shuffle pages rotate in document order.
            startShuffleGap = shuffleForPageNumber(dataSource, shuffleablePageNumber);
            shuffleablePageNumber = nextShuffleablePageNumber(dataSource, shuffleablePageNumber);
          }
        }
        
      }
      
      
    }
    return baseDataSource;
  }

  /**
   * Scans forward with wrap-around, testing afterPageNumber itself last; returns -1 only when no
   * page has a shuffle tag. Example: 4 pages, after 2, checks 3, 0, 1, then 2.
   */
  private static int nextShuffleablePageNumber(DocumentExtendedDataSource dataSource, int afterPageNumber) {
    int cur = afterPageNumber;
    int answer = -1;
    
    do {
      cur++;
      if (cur>=dataSource.numberOfPages()) cur=0;
      
      if (shuffleForPageNumber(dataSource, cur)!=-1) {
        answer = cur;
      }
      
    } while (answer==-1 && cur!=afterPageNumber);
    
    return answer;
  }
  
  /**
   * Parses the text after the first "shuffle:" value, e.g. "shuffle:5" gives 5; -1 when no value
   * has that prefix.
   */
  public static int shuffleForPageNumber(DocumentExtendedDataSource dataSource, int pageNumber) {
    int finalValue = -1;
    
    ArrayList<String> arr = dataSource.propertiesForPageNumber(pageNumber, displayScheme);
    
    if (arr!=null) {
      for (String s : arr) {
        if (s.startsWith("shuffle:")) {
          finalValue = StringUtils.stringIntegerValue(s.substring(8));
          break;
        }
      }
    }
    
    return finalValue;
  }
  
  /**
   * Each filtered page tagged shuffleslots:NAME gets one page from the shuffleinto:NAME pool
   * inserted right after it. Each pool starts at a random index and advances round-robin, wrapping
   * to 0, so successive slots of one name take different pages until the pool wraps.
   */
  private static PPDataSource applySlotRewritesForDataSource(PPDataSource baseDataSource, DocumentExtendedDataSource dataSource) {
    HashMap<String, ArrayList<Integer>> fromSlots = shufflablePagesForDataSource(dataSource);
    if (fromSlots!=null) {
      HashMap<String,Integer> nextSlot = new HashMap<String, Integer>();
      
      for (String slotName : fromSlots.keySet()) {
        nextSlot.put(slotName, (int)(Math.random()*fromSlots.get(slotName).size()));
      }
      
      for (int i=0; i<baseDataSource.numberOfPages(); i++) {
        String slot = targetShuffleSlot(i,baseDataSource);
        if (slot != null && fromSlots.containsKey(slot)) {
          int next = nextSlot.get(slot);
          int pageToInject = fromSlots.get(slot).get(next);
          
          next++;
          if (next>= fromSlots.get(slot).size()) next = 0;
          nextSlot.put(slot, next);
          
          //Now move the page, skipping past the injected one
          i++;
          baseDataSource.injectPageNumber(pageToInject, i);
        }
      }
    }
    
    return baseDataSource;
  }
  
  /**
   * Groups original page numbers by the name after "shuffleinto:"; only a page's first such value
   * counts, and null is returned instead of an empty map.
   */
  private static HashMap<String, ArrayList<Integer>> shufflablePagesForDataSource(DocumentExtendedDataSource dataSource) {
    HashMap<String, ArrayList<Integer>> ret = new HashMap<String, ArrayList<Integer>>();
    
    for (int i=0; i<dataSource.numberOfPages(); i++) {
      ArrayList<String> arr = dataSource.propertiesForPageNumber(i, displayScheme);
      if (arr!=null) {
        for (String s : arr) {
          if (s.startsWith("shuffleinto:")) {
            final String slotname = s.substring(12);
            if (!ret.containsKey(slotname)) ret.put(slotname, new ArrayList<Integer>());
            ret.get(slotname).add(i);
            break;
          }
        }
      }
    }
    
    if (ret.size()<=0) ret = null;
    return ret;
  }
  
  /**
   * Returns the text after "shuffleslots:" from the first matching display value, or null.
   */
  private static String targetShuffleSlot(int page, DocumentExtendedDataSource dataSource) {
    ArrayList<String> arr = dataSource.propertiesForPageNumber(page, displayScheme);
    if (arr!=null) {
      for (String s : arr) {
        if (s.startsWith("shuffleslots:")) {
          return s.substring(13);
        }
      }
    }
    
    return null;
  }
  
  public DocumentImageStore filteredImageStoreFromOriginal(DocumentImageStore imageStore) {
    return new KGFilteredImageStore(imageStore, this);
      
  }
}
