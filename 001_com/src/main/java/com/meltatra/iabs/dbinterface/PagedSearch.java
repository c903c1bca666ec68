package com.meltatra.iabs.dbinterface;

import org.w3c.dom.Element;

/**
 * Handle on a search whose results are fetched in slices. getResult counts from 0, while
 * pagedSearch's firstLocation counts lines from 1, so convert when passing one into the other.
 */
public interface PagedSearch {
  // the element returned by getResult is a "search-return" as in
  //    <valueStringBuf>
  //       <selected>
  //             <description>
  //                   i planets (only selected if closest to a selection criterion)
  //             </description>
  //          <valueId>i plane</valueId>
  //       </selected>
  //       <item>
  //          <valueId>i planer</valueId>
  //          <description>iPlaners</description>
  //       </item>
  //    </valueStringBuf>

  /** startLocation is first element, 0="the first element" */
  public int getResult(int startLocation, int maxElements,
                       Element searchReturn) throws piDbException;

  public void stopPagedSearch() throws piDbException;

  // an int is enough for the total entry count: 2 ** 32 entries at one
  // byte apiece would already be about 4 Gig
  public int getTotalEntryCount();
}
