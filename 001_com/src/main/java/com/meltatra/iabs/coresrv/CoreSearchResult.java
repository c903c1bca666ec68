package com.meltatra.iabs.coresrv;

import com.meltatra.iabs.dbinterface.PagedSearch;
import com.meltatra.iabs.dbinterface.piDbException;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.xslui.ui.Logging;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * class CoreSearchResult
 * A CoreSearchResult object contains the attributes of the search
 * and gives paged access to its result.
 */
public class CoreSearchResult {

    // the search values
    private String 		_bookEntryID = null;
    private String 		_filter = null;
    private String 		_sortBy = null;
    private int     		_entriesPerPage = 0;
    private int 		_highestFirstEntry = 0;
    /**
     * Read once at construction. Requests past it return no entries without querying.
     */
    private int 		_nbTotal = 0;
    private boolean 		_randomPaging = false;

    private PagedSearch 	_pagedSearch = null; 

    /**
     * constructor of CoreSearchResult
     *
     * @param bookEntryID
     * @param filter
     * @param sortBy
     * @param entriesPerPage
     * @param randomPaging
     * @param psearch the paged search providing the result entries
     */          
    public CoreSearchResult(String bookEntryID, String filter,
			String sortBy, int entriesPerPage,
				boolean randomPaging, PagedSearch psearch)
    	throws PStoreException 
    {
    	_pagedSearch = psearch;
	
	_bookEntryID = bookEntryID;
	_filter = filter;
	_sortBy = sortBy;
	_entriesPerPage = entriesPerPage;
	_highestFirstEntry = 0;	// nothing yet
	_randomPaging = randomPaging;
	_nbTotal = psearch.getTotalEntryCount();
    	
    }

    /**
     * method getResult
     * adds the next entries from the given entry to the result node
     *
     * @param firstEntry the first entry in the result to return
     * @param result The XML result node which will own the result entry
     */
    public void getResult(int firstEntry, Element result)
						 throws PStoreException {

    	if (_pagedSearch == null) 
		throw new PStoreException (3,
					"getResult failed: null psearch");

	int nbFound = 0;
	Document doc = result.getOwnerDocument();

	// firstEntry must be the first entry of a page
	if (_entriesPerPage != 1 && (firstEntry % _entriesPerPage) != 1) 
		throw new PStoreException(PStoreException.NOT_ON_PAGE_BOUNDARY, "getResult failed:"+
				"firstentry/entriesperpage: "+firstEntry+"/"+_entriesPerPage);

	// set search attributes in result element
	result.setAttribute("bookid", _bookEntryID);
	result.setAttribute("filter", _filter);
	result.setAttribute("sortby", _sortBy);
	result.setAttribute("totalentries", String.valueOf(_nbTotal));
	result.setAttribute("entriesperpage", String.valueOf(_entriesPerPage));

	if (firstEntry > _nbTotal) {
		// request outside
		nbFound = 0;
	}
	else {
    		// if random paging is off, must get the intermediate items
    		if (_randomPaging == false &&
			firstEntry > _highestFirstEntry + _entriesPerPage) {
	    		getResult(firstEntry-_entriesPerPage, doc);
		}

    		try {
	    		nbFound = _pagedSearch.getResult(firstEntry, 0, result);
		}
    		catch(piDbException exc) {
            		// Reason 29 maps to code 21. Every other reason maps to 3.
            		if (exc.getReason() == piDbException.CLIENT_TIMEOUT)
	    			throw new PStoreException (21,
					"getResult failed:"+exc.getMessage());
		    	else
	    			throw new PStoreException (3,
					"getResult failed:"+exc.getMessage());
        	}
		// Records the last page fetched, even when it is earlier than before.
		_highestFirstEntry = firstEntry; 
	}

    	// now set firstentry/lastentry
    	if (nbFound > 0) {
		result.setAttribute("firstentry", String.valueOf(firstEntry));
		// Example: first 11 with 10 found gives last 20.
		result.setAttribute("lastentry", String.valueOf(firstEntry+nbFound-1));
    	}
    	else {
		result.setAttribute("firstentry", "0");	// nothing found
		result.setAttribute("lastentry", "0");
    	}

    	Logging.trace(Logging.PSTORE, "getResult: nb entries found="+nbFound);
    }

    /**
     * method stopSearch
     * close the psearch opened structures
     *
     */
    public void stopSearch() throws PStoreException {
	if (_pagedSearch == null) 
		throw new PStoreException (3,
					"getResult failed: null psearch");

        try {
	    	_pagedSearch.stopPagedSearch();
        }
	catch (piDbException exc) {
            if (exc.getReason() == piDbException.CLIENT_TIMEOUT)
	    		throw new PStoreException (21,
				"stopPagedSearch failed:"+exc.getMessage());
	    	else
	    		throw new PStoreException (3,
				"stopPagedSearch failed:"+exc.getMessage());
        }
	// Cleared only after a successful stop. From then on, getResult and stopSearch throw.
	_pagedSearch = null;
    }
    

    /**
     * method getResult
     * This helper method is used only to get the intermediate items in current search
     *
     */
    private void getResult(int firstEntry, Document doc)	
	throws PStoreException  {

	Element result = null;
	
	try {
		result = doc.createElement("dummyElement");
	}
	catch (DOMException dome) {
    		throw new PStoreException (9,
		"getResult: Failed to create elt:"+dome.getMessage());
	}
	getResult(firstEntry, result);
    }
}
