package com.meltatra.iabs.ui;

import com.meltatra.iabs.coresrv.CorePersonalStore;
import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.xslui.ui.ElementHandler;
import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Expands a paged search element
 */
public class PagedSearchHandler extends ElementHandler {

	// XPath used to get the default number of entries to display in a
	// search result page
	private static final  transient String ENTRIES_PER_PAGE_XPATH =  "xmlprofile/layoutinfo/@entriesperpage";
	 
	/**
	 * Expand an XML search request to add the searchresult element as a child
	 * of the XML element
	 * @param request the HttpServletRequest object
     * @param xmlElt the XML Element to expand
	 * @param errorRootElt the XML Element that can be used as a parent for Elements
	 * that contain possible errors
	 */
	public void expand(HttpServletRequest request, Element xmlElt, Element errorRootElt) {
		// Get the Session
		HttpSession session = request.getSession(false);
		// The session holds the store and the search ID, so without one nothing can be looked up.
		if (session == null) {
			_logHandler.error("PagedSearchResultHandler.expand : null session");
            xmlElt.setAttribute("error", "null session");
			return;
		}
		
		// Check params
		if (xmlElt == null) {
			_logHandler.error("PagedSearchResultHandler.expand: null XML Element");
			return;
		}
		if(errorRootElt == null) {
			 _logHandler.error("PagedSearchResultHandler.expand: null Error Element");
			return;
		}
		Document xmlDoc = xmlElt.getOwnerDocument();
		if (xmlDoc == null) {
			_logHandler.error("PagedSearchResultHandler.expand: null XML Doc");
			return;
		}
		Document errorDoc = errorRootElt.getOwnerDocument();
		if (errorDoc == null) {
			_logHandler.error("PagedSearchResultHandler.expand: null Error Doc");
			return;
		}

		// Get the pStore 
		PersonalStore pStore = (PersonalStore) session.getAttribute("com.meltatra.iabs.pstore");
		if (pStore == null) {
			_logHandler.error("PagedSearchResultHandler.expand : null pStore");
            xmlElt.setAttribute("error", "null pStore");
			return;
        }
        
        // Get the quota warning percentage, if any, on a fresh login
        int quotawarn = 0;
        String freshLogin = (String)session.getAttribute("com.meltatra.xslui.ui.freshlogin");
        if (freshLogin != null && freshLogin.equals("true"))
            quotawarn = ((CorePersonalStore) pStore).getQuotaWarning();

        // Abort the search if asked to do so
        String searchID = request.getParameter("searchid");
        String stopSearch = request.getParameter("stopsearch");
        
        // A searchid in the request takes precedence. Otherwise the one saved in the session is
        // reused, so paging continues the same search.
        if (searchID == null) 
            searchID = (String)session.getAttribute("searchid");
            
        // Clearing the ID here means a new search starts below when the element is expanded.
        if (stopSearch != null && stopSearch.equals("1")) {
            try {
                pStore.stopSearch(searchID);
            } catch (PStoreException pe) {
                _logHandler.error("PagedSearchResultHdler.expand: couldn't stop search: " 
                        + pe.getReason() + " : " + pe.getMessage());
            }
            searchID = null;
            session.removeAttribute("searchid");
        }
            
        // Get the booktype, we'll need it to find the default bookid
        String bookType = request.getParameter("booktype");
        // The book type comes from the request, then the element attribute, then defaults to
        // "abook".
        if (bookType == null || bookType.length() <= 0) {
            bookType = xmlElt.getAttribute("booktype");
            if (bookType == null || bookType.length() <= 0) 
                bookType = "abook";
        }
		
		// Get the book ID
		String currentBookID = request.getParameter("bookid");
		// Only a missing bookid parameter falls back to the session views. An empty one reaches
		// the default-book lookup below.
		if (currentBookID == null) {
            String defaultView = (String)session.getAttribute("abDefaultView");
            if (defaultView == null)
                defaultView = (String)session.getAttribute("abTempDefaultView");
            currentBookID = defaultView;
        }
			
		if (currentBookID == null || currentBookID.length() == 0) {
	// Get default book
	Book defaultBook = null;
	try {
		defaultBook = pStore.getDefaultBook(bookType);
	} catch(PStoreException pe) {
		_logHandler.error("PagedSearchResultHdler.expand : couldn't get default Book :"
				+ pe.getReason() + " : " + pe.getMessage());
		xmlElt.setAttribute("error", "Error " + pe.getReason() + " : " + pe.getMessage());
		return;
	}
	
	// The error element carries only codes, so the page builds the message from errtype and
	// errnum.
	if (defaultBook == null) {
		_logHandler.error("PagedSearchResultHandler.expand: no default book");
		Element errorElt = errorDoc.createElement("error");
		errorElt.setAttribute("errtype", "2");
		errorElt.setAttribute("errnum", "258");
		errorRootElt.appendChild(errorElt);
		return;
	}

            currentBookID = defaultBook.getEntryID();
		}
			
		// Get filter
		String filter = request.getParameter("filter");
		if (filter == null || filter.length() == 0) {
			filter = xmlElt.getAttribute("filter");
			if (filter == null || filter.length() == 0) {
				filter = "entry/displayname=*";
			}
		}
        // The decoded filter is used only in the attributes echoed back. The search itself
        // receives the raw filter. A filter that cannot be decoded is echoed back as it is.
        String decodedFilter = filter;
        try {
            decodedFilter = URLDecoder.decode(filter, "UTF-8");
        } catch (UnsupportedEncodingException ue) { 
            // keep the undecoded filter
        } catch (IllegalArgumentException iae) {
            // keep the undecoded filter
        }
			
		// Get sort by (else from the user profile, below with the page size)
		String sortBy = request.getParameter("sortby");
		if (sortBy == null || sortBy.length() == 0) {
			sortBy = xmlElt.getAttribute("sortby");
		}

		// Get search type
		Vector<String> entryType = null;
		// Only a missing parameter falls back to the attribute. An empty value leaves entryType
		// null, so no type restriction is applied. For example, "a,b," splits into "a", "b" and
		// "".
		String typeList = request.getParameter("type");
		if (typeList == null) {
			typeList = xmlElt.getAttribute("type");
		}
		if (typeList != null && typeList.length() > 0) {
			int index = 0;
			int newIndex = 0;
					
			entryType = new Vector<String>();
			while ((newIndex = typeList.indexOf(",", index)) != -1) {
				entryType.add(typeList.substring(index, newIndex));
				index = newIndex + 1;
			}
			entryType.add(typeList.substring(index));				
		}
			
		// Do not search conference rooms unless asked
		if (entryType != null) {
			String showConference = request.getParameter("wcfg_showconf");
			if (showConference == null || 
					(showConference != null && showConference.length() == 0)) {
				entryType.remove("abconferenceroom");
			}
		}

		// Get entriesPerPage and first entry
		int entriesPerPage = 0;
            
        // Get page result size
		String field = request.getParameter("entriesperpage");
		// The page size and the sort come from the request, then the element attribute, then the
		// user profile, then 25 and "+entry/displayname".
		if (field == null || (field != null && field.length() == 0)) 
		    field = xmlElt.getAttribute("entriesperpage");
			
            // If the default search result size or sort isn't stored with the search result
            // element in the XML, we will retrieve the profile entry in order
            // to find them. It is the one the options page shows (ProfileHandler): after a portal
            // login the session profile, built anew as the portal's options may have changed,
            // else the profile book's.
            
            if (field == null || (field != null && field.trim().length() == 0) || sortBy.length() == 0) {
                try {
                    Element profileEntryElement = (session.getAttribute("integration") != null)
                        ? pStore.getUserProfile("iPlanet Applications", true)
                        : pStore.getProfile("iPlanet Applications");
                
                    if (profileEntryElement != null) {
                        // Get entriesperpage attribute from profile element entry fetched from pStore
                        if (field == null || field.trim().length() == 0)
                            field = XPathTools.getValueByXPath(profileEntryElement,  ENTRIES_PER_PAGE_XPATH);
                        // the profile book's profile holds it as an element
                        if (field == null)
                            field = XPathTools.getValueByXPath(profileEntryElement,
                                "xmlprofile/layoutinfo/entriesperpage");
                        if (sortBy.length() == 0)
                            sortBy = XPathTools.getValueByXPath(profileEntryElement,
                                "xmlprofile/layoutinfo/sortby");
                    } else {
                        _logHandler.debug("Couldn't get the profileElement");
                    }
                } catch (PStoreException pe) {
                    _logHandler.error("Error(getProfile) - " + pe.getMessage());
                } catch (XSLProcessingException pe) {
                    _logHandler.error("Error(getUserProfile) - " + pe.getMessage());
                    Element errorElt = errorDoc.createElement ("error");
                    errorElt.setAttribute ("errtype", "2");
                    errorElt.setAttribute ("rawmsg", "Error: " + pe.getMessage());
                    errorRootElt.appendChild (errorElt);
                    return;
                }
            }
            if (sortBy == null || sortBy.length() == 0)
                sortBy = "+entry/displayname";
            
            try {
                // A missing value throws NumberFormatException here, so a missing size ends at the
                // default of 25.
                entriesPerPage = Integer.parseInt(field);
        } catch (NumberFormatException nfe) {
                // Not a number or empty: use the default page size
				_logHandler.error("PagedSearchResultHdler.expand : wrong XML entriesperpage:"
                        + field);
				entriesPerPage = 25;
			}
			
		if (entriesPerPage == 0) {
			entriesPerPage = 25;
	}
			
		// Get first entry
		int firstEntry = 1;
		// firstentry counts from 1, and 0 is treated as 1. Text that is not a number aborts the
		// whole expansion.
		field = request.getParameter("firstentry");
			
		if (field != null && field.length() > 0) {
			try {
				firstEntry = Integer.parseInt(field);
	} catch (NumberFormatException nfe) {
		_logHandler.error("PagedSearchResultHdler.expand: wrong firstentry: " + field);
		xmlElt.setAttribute("error", "Error: wrong firstentry: " + field);
		        return;
	}
	}
        
		if (firstEntry == 0) {
			firstEntry = 1;
		}

		// Create searchResult element
	Element searchResult = null;

	// The searchresult element is attached before any search, so error paths can still echo the
	// parameters on it.
	try {
		searchResult = xmlDoc.createElement("searchresult");
			xmlElt.appendChild(searchResult);
	} catch (DOMException de) {
			_logHandler.error("PagedSearchResultHandler.expand: " +
					"searchresult creation returned: " + de.getMessage());
		Element errorElt = errorDoc.createElement("error");
		errorElt.setAttribute("errtype", "2");
		errorElt.setAttribute("errnum", "512");
		errorElt.setAttribute("rawmsg", "Can't create xmlElt searchresult: " + 
							  de.getMessage());
		errorRootElt.appendChild(errorElt);
			return;
		}

		if (searchResult == null) {
			_logHandler.error("PagedSearchResultHandler.expand : searchResult is null after creation");
            xmlElt.setAttribute("error", "Error : searchResult is null after creation");
		return;
	}
	
		// Check whether the search should be run
 		boolean expand = true;
 		// With expand="0", the parameters are only echoed back and no search is run.
 		String expandString = xmlElt.getAttribute("expand");
 		if (expandString != null && expandString.equals("0")) {
 			expand = false;
 		}
 	

        // quotawarn stays 0 unless this is a fresh login.
        if (quotawarn > 0) {
            Element errorElt = errorDoc.createElement ("error");
            errorElt.setAttribute ("errtype", "1");
            errorElt.setAttribute ("errnum", "67");
            errorElt.setAttribute ("rawmsg", "  used : " + 
                        quotawarn + "%");
            errorRootElt.appendChild (errorElt);
        }
        
 		if (!expand) {
			searchResult.setAttribute("searchid", (searchID == null ? "" : searchID));
			searchResult.setAttribute("filter", decodedFilter);
			searchResult.setAttribute("sortby", sortBy);
			searchResult.setAttribute("firstentry", String.valueOf(firstEntry));
			searchResult.setAttribute("entriesperpage", String.valueOf(entriesPerPage));
            		searchResult.setAttribute("bookid", (currentBookID == null ? "" : currentBookID));
 		} else {
            // Start a new search if there is no search in progress
 			if (searchID == null || searchID.length() == 0) {
 				try {
					searchID = pStore.searchBook(currentBookID, filter, null, entryType, sortBy,
							entriesPerPage);
 					searchResult.setAttribute("type", typeList);
                    session.setAttribute("searchid", searchID);
 				} catch (PStoreException pe) {
 					_logHandler.error("PagedSearchResultHandler.expand: "
						+ "searchBook returned: " + pe.getReason() + " : " + 
							pe.getMessage());
					// The parameters are echoed on failure so the page can redisplay the same
					// search.
					searchResult.setAttribute("filter", decodedFilter);
					searchResult.setAttribute("sortby", sortBy);
					searchResult.setAttribute("firstentry", String.valueOf(firstEntry));
					searchResult.setAttribute("entriesperpage", String.valueOf(entriesPerPage));
                    searchResult.setAttribute("bookid", (currentBookID == null ? "" : currentBookID));
 					Element errorElt = errorDoc.createElement("error");
                    // Only reason 14 attaches the book ID to the error.
                    if (pe.getReason() == PStoreException.WILDCARD_NOT_ALLOWED) {
 					    errorElt.setAttribute("errtype", "0");
 					    errorElt.setAttribute("errnum", "7");
                        errorElt.setAttribute("bookid", currentBookID);
                    } else if (pe.getReason() == PStoreException.CLIENT_TIMEOUT) {
                        // The log treats reason 21 as a client timeout. It gets the same error
                        // codes as in getResult below.
                        _logHandler .error("PagedSearchResultHdler.expand: searchBook : client timeout :" 
                                + pe.getReason() + " : " + pe.getMessage());
                        errorElt.setAttribute ("errtype", "2");
                        errorElt.setAttribute("errnum", "286");
                    } else {
 						errorElt.setAttribute("errtype", "2");
 						errorElt.setAttribute("errnum", "512");
                                    	errorElt.setAttribute("rawmsg", 
                                    				"Error (" + pe.getReason() + 
							"), pStore.searchBook threw: " + pe.getMessage());
                    }
 					errorRootElt.appendChild(errorElt);
 					return;
				}
 	}
		
			try {
				// Fills searchResult with the page that starts at firstEntry of the search named
				// by searchID.
				pStore.getResult(searchID, firstEntry, searchResult);
 				searchResult.setAttribute("type", typeList);
 			} catch (PStoreException pe) {
 				_logHandler.error("PagedSearchResultHandler.expand: getResult returned: " 
						  + pe.getReason() + " : " + pe.getMessage());
				searchResult.setAttribute("filter", decodedFilter);
				searchResult.setAttribute("sortby", sortBy);
				searchResult.setAttribute("firstentry", String.valueOf(firstEntry));
				searchResult.setAttribute("entriesperpage", String.valueOf(entriesPerPage));
                searchResult.setAttribute("bookid", (currentBookID == null ? "" : currentBookID));
				Element errorElt = errorDoc.createElement("error");
                if (pe.getReason() == PStoreException.CLIENT_TIMEOUT) {
 			        errorElt.setAttribute("errtype", "2");
 			        errorElt.setAttribute("errnum", "286");
 		} else {
 			        errorElt.setAttribute("errtype", "2");
 			        errorElt.setAttribute("errnum", "512");
                                	errorElt.setAttribute("rawmsg", 
                                				"Error (" + pe.getReason() + 
					  "), pStore.getResult threw: " + pe.getMessage());
                }
 			        errorRootElt.appendChild(errorElt);
 			        return;
 			}
		}

	/*
	  Create expanded groups element and 
	  add it as a child of xmlElt
	*/
	Element expandedGroupsElement = null;
	try {
			expandedGroupsElement = xmlDoc.createElement("expandedgroups");
			xmlElt.appendChild(expandedGroupsElement);
	} catch (DOMException de) {
			_logHandler.error("PagedSearchResultHandler.expand: " +
					"expandedGroupsElement creation returned: " + de.getMessage());
		Element errorElt = errorDoc.createElement("error");
		errorElt.setAttribute("errtype", "2");
		errorElt.setAttribute("errnum", "512");
		errorElt.setAttribute("rawmsg", "Can't create element expandedgroups: " + 
							  de.getMessage());
		errorRootElt.appendChild(errorElt);
			return;
		}

		if (expandedGroupsElement == null) {
			_logHandler.error("PagedSearchResultHandler.expand: " +
					"expandedGroupsElement is null after creation");
			xmlElt.setAttribute("error", "Error : expandedGroups is null after creation");
		return;		
	}

	// Get expanded groups list
	String[] expandedGroups = 
			request.getParameterValues("expandedgroup");
			
	// A single "expandgroup" parameter is handled first. Every "expandedgroup" value is still
	// processed after it, because i stays 0.
	int nbExpanded = 0;
	if (expandedGroups != null) {
		nbExpanded = expandedGroups.length;
	}

	// Get entryID of the group to expand
		String expandGroup = request.getParameter("expandgroup");
		int i = 0;
	String entryID = null;
		if (expandGroup != null) {
		    entryID = expandGroup;
		} else if (nbExpanded != 0) {
			entryID = expandedGroups[i++];
		}
	
	// Create an expandedgroup element in the expanded groups
	// element for each group to expand, and map each entryID
	// to its element
	HashMap<String, Element> expandedGroupsAccordingToHTML = new HashMap<String, Element>();

	while (entryID != null) {
		// Empty IDs are skipped. A repeated ID appends a second element, but the map keeps only
		// the last one, so the earlier element stays empty.
		if (entryID.length() > 0) {
			_logHandler.debug("ExpandedGroups.expand: expanding entryID="
					+ entryID);
			// Create expandedgroup element
			Element expandedGroupElement = xmlDoc.createElement("expandedgroup");
			expandedGroupElement.setAttribute("entryID", entryID);
			expandedGroupsElement.appendChild(expandedGroupElement);
			expandedGroupsAccordingToHTML.put(entryID, 
					expandedGroupElement);
		}

		if (nbExpanded > 0 && i < nbExpanded) {
			entryID = expandedGroups[i++];
		} else {
			entryID = null;
		}
	}

	// Get group entry types list
	field = request.getParameter("groupentrytypes");
	if (field == null) {
		field = xmlElt.getAttribute("groupentrytype");
	}
	if (field != null && field.length() > 0) {
		int index = 0;
		int newIndex = 0;

			entryType = new Vector<String>();
			while ((newIndex = field.indexOf(",", index)) != -1) {
			 	entryType.add(field.substring(index, newIndex));
				index = newIndex + 1;
			}
			entryType.add(field.substring(index));				
		}

	// If needed, expand all groups present in the search result
	if (expand) {
		// Numbering starts at 1 for every page, regardless of firstEntry.
		if (getGroupsInPage(searchResult, expandedGroupsAccordingToHTML,
					            1, pStore, null, entryType, currentBookID,
					            sortBy, xmlDoc) < 0) {
			Element errorElt = errorDoc.createElement ("error");
			errorElt.setAttribute ("errtype", "1");
			errorElt.setAttribute ("errnum", "291");
			errorRootElt.appendChild (errorElt);
			return;
		}
	}
	}

	// Number the entries of rootElement starting at i, and expand the
	// groups or dynagroups among them that have an element in
	// expandedGroupsAccordingToHTML, numbering their members too.
	// 
	// expandedGroupsAccordingToHTML maps the entryIDs of the groups to
	// expand to their expandedgroup elements.
	// Returns the next entry number, or -1 on error.
	private int getGroupsInPage(Element rootElement, HashMap expandedGroupsAccordingToHTML,
				    int i, PersonalStore pStore, Vector retFields, Vector entryType,
				    String currentBookID, String sortBy, Document xmlDoc) {
		// Iterate through all nodes
		Element curElement = (Element) rootElement.getFirstChild();
		// Every child of rootElement is assumed to be an Element; any other node type makes these
		// casts throw.
		Element expandedGroupElement = null;
		String entryID = null;
		int errCode = 1;
	while (curElement != null) {
			// Now set the "entrynumber" attribute

		curElement.setAttribute("entrynumber", String.valueOf(i++));

			// Check if we have a group
		if (curElement.getNodeName().equals("group") || 
		    curElement.getNodeName().equals("dynagroup")) 
		{
		    // Get entryID from group element
		    try {
		        entryID = XPathTools.getValueByXPath(curElement, "entry/@entryID");
		    } catch (XSLProcessingException xe) {
		        _logHandler.error("ExpandedGroupHandler.getGroupsInPage: " + xe.getMessage());
			    if (expandedGroupElement != null)
			        expandedGroupElement.setAttribute ("error", "Error : " + xe.getMessage ());
		        return -1;
		    }
		    if (entryID == null) {
		        _logHandler.error("PagedSearchHandler.getGroupsInPage: No entryID node found.");
			    if (expandedGroupElement != null)
			        expandedGroupElement.setAttribute ("error", "Error : No entryID node found.");
		        return -1;
		    }
			// Get the current book to know whether it is remote
		    String baseURL = null;
		    Book curBook = null;
		    try {
		        // The book is fetched again for each group found.
		        curBook =  pStore.getBook(currentBookID);
		    } catch(PStoreException pe) {
		        _logHandler.error("ExpandedGroupHandler.getGroupsInPage: " +
					              "getBook returned: " + pe.getReason() +
					              " : " + pe.getMessage());
		        return -1;
		    }
		    baseURL = curBook.getBookRemoteURL();

			// Get expanded groups element corresponding to HTML expanded groups
		    expandedGroupElement = 
					(Element) expandedGroupsAccordingToHTML.get(entryID);

			if (expandedGroupElement != null) {
				try {
					// Remote books expand through the store. Local books search all books for
					// entries whose memberofgroup is this group.
					if (baseURL != null) {
						pStore.expandGroup(currentBookID, curElement,
			retFields, entryType, sortBy, 
							expandedGroupElement);
		                    	} else {
						pStore.searchBook("*",
			"memberofgroup=" + entryID,
			retFields, entryType, sortBy,
			expandedGroupElement);
					}
		                } catch (PStoreException pe) {
		                    _logHandler.error("ExpandedGroupHandler.getGroupsInPage: " + 
					                  pe.getReason() + ":" + pe.getMessage());
					expandedGroupElement.setAttribute ("error", "Error " 
									   + pe.getReason()
									   + " : " + pe.getMessage ());
					// A failed group does not stop the loop. The remaining siblings are still
					// numbered, but the method returns -1 at the end.
					errCode = -1;
						}
		    
		                if (errCode > -1) {
					// Removing the ID before recursing means a group that contains itself, or
					// appears again lower down, is expanded only once. This bounds the recursion.
					expandedGroupsAccordingToHTML.remove(entryID);
		                    int next = getGroupsInPage(expandedGroupElement,
					expandedGroupsAccordingToHTML, i, pStore, retFields,
					entryType, currentBookID, sortBy, xmlDoc);
					if (next < 0) {
						errCode = -1;
					} else {
						i = next;
					}
					}
		            }
		        }
			
			// Go on with the next one
			curElement = (Element) curElement.getNextSibling();
	}
		// A failure inside a nested call is also reported here as -1.
		return (errCode == -1) ? errCode : i;
	}
}
