/*
 * Runs one configured LDAP subtree search page by page, and translates each returned entry into
 * XML children of a caller-supplied element. Every call borrows a connection from the owning
 * iLdapDb and closes it on each exit path. With a virtual list view control the server does the
 * paging. Otherwise paging is emulated by narrowing the filter to sort values at or past the last
 * value of the previous page, then skipping the entries that repeat it. The boundary value and
 * skip count for each page live in two vectors indexed by page, so a page can be requested only
 * after the page before it came back full.
 */
package com.meltatra.iabs.ldapplug;

import com.meltatra.iabs.dbinterface.PagedSearch;
import com.meltatra.iabs.dbinterface.piDbException;
import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.dbtrans.DbTransException;
import com.meltatra.xslui.dbtrans.TwoWayDbTranslation;
import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;

import java.util.ArrayList;
import java.util.Vector;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPControl;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPSortKey;
import netscape.ldap.controls.LDAPProxiedAuthControl;
import netscape.ldap.controls.LDAPSortControl;
import netscape.ldap.controls.LDAPVirtualListControl;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public
class iLdapSearch implements PagedSearch
{
    private int _max_count;
    private String _search_base;
    private String _filter ;
    private String[] _ret_attribs ;
    private boolean _have_fields ;
    /**
     * This is the XPath step used to find the sort value inside each translated result entry.
     */
    private String  _main_sort_xml; 
    private iLdapDb _caller;
    private int     _entryCount;
    private LDAPVirtualListControl _vcon;
    private boolean _this_search_vlv;

    private TwoWayDbTranslation _dbTrans;
    private LDAPControl[] _controls;

    private String _main_sort ;
    private boolean _main_rev_sort ;

    iLdapSearch (
        int max_count,
        String search_base,
        String filter,
        String[] ret_attribs,
        boolean have_fields,
        LDAPSortKey [] sort_keys,
        UserSession user_session,
        int entryCount,
        String main_sort_xml,
        LDAPVirtualListControl vcon,
        boolean this_search_vlv,
        TwoWayDbTranslation dbTrans,
        iLdapDb caller
    ) {
        _max_count = max_count ;
        _search_base = search_base ;
        _filter = filter ;
        _ret_attribs = ret_attribs ;
        _have_fields = have_fields ;
        _dbTrans = dbTrans;
        _caller = caller;

        // A leading + or - marks sort direction and is not part of the XPath name, so it is
        // stripped.
        if ( main_sort_xml.startsWith("-") || main_sort_xml.startsWith("+") ) {
            _main_sort_xml = main_sort_xml.substring(1);
        } else {
            _main_sort_xml = main_sort_xml;
        }

        _entryCount = entryCount ;
        _vcon = vcon ;
        _this_search_vlv = this_search_vlv ;
        
		// Only the first sort key drives emulated paging. The double negation leaves
		// _main_rev_sort equal to that key's reverse flag.
		LDAPSortKey skey = sort_keys[0];
		String key = skey.getKey();
		boolean rev = !(skey.getReverse());

		_main_sort = key ;
		_main_rev_sort = !rev ;

        LDAPSortControl sortcon = new LDAPSortControl (sort_keys, true);
        LDAPProxiedAuthControl pcntrl=null;
        if ( _caller._login_type == "PROXY") 
        {
            pcntrl = new LDAPProxiedAuthControl (user_session.getDN(), true);
        }

        // The sort control is always in slot 0, and the proxied-auth control, when present, is in
        // slot 1. The virtual list control takes the last slot and is filled in by getResult, so
        // with two slots and no proxy, slot 1 stays null until then.
        int ccount = 1 ;
        if ( pcntrl != null )
            ccount++;
        if (_vcon != null )
            ccount++;
        _controls = new LDAPControl[ccount];
        _controls[0] = sortcon;

        if ( pcntrl != null )
             _controls[1] = pcntrl;
        else if ( ccount == 2 )
             _controls[1] = null;
                
        // The last slot is for _vcon if it is used and is set later.
    
        _last_fields = new Vector (16);
        _last_dups_list = new Vector (16);
        // Page 0 is seeded with no boundary value and nothing to skip, so the first page runs the
        // plain filter.
        _last_fields.addElement( null);
        Integer blech = new Integer(0);
        _last_dups_list.addElement( blech);
    }
    
    public int getResult (int first, int flags, Element resElt)
        throws piDbException
    {
        int max_count = _max_count;
        int page = 0;
        String filter=new String(_filter);
        int last_dups = 0 ;
        String last_field = null;
        int control_count=1;

        if (resElt == null )
            throw new piDbException (28,
                "searchBook: no resElt");

        Document resultTree = resElt.getOwnerDocument();
        if (resultTree == null )
            throw new piDbException (28,
                "searchBook: resElt not attached to any doc");
        
        if (! _this_search_vlv)
        {
            // Emulated paging checks first against the entry count given at construction and maps
            // it to a page index.
            if (first > _entryCount) 
            {
                throw new piDbException (30,
                    "Bad First = " +first+" : Max is "+_entryCount);
            }

            if ( _max_page == 0 ) {
   		        if (first != 1) 
                {
                    throw new piDbException (30,
                        "Bad First = " +first);
                }
                else
                    page = 0 ;
            } else {
                // For pages of 10, first must be 1, 11, 21 and so on, and first 21 gives page
                // 21/10 = 2. With one entry per page every first passes the modulo test, so the
                // page is simply first-1.
                if ( _max_count > 1 ) {
                    if (( first % _max_count) != 1 ) 
                    {
                        throw new piDbException (30,
                            "Bad First = " +first + "Entries per page = "+_max_count);
                    }
                    else
                        page = first / _max_count ;
                } else {
                        page  = first - 1 ;
                }
                // Pages beyond the highest one whose start boundary is known cannot be reached
                // yet.
                if (page > _max_page) 
                {
                    throw new piDbException (30,
                        "Bad First = " +first);
                }
            }

   		    last_field = (String) _last_fields.get(page);
            Integer blech = (Integer) _last_dups_list.get(page);
            last_dups = blech.intValue();
   		    // With a boundary the filter keeps entries whose sort value is at or past it, or that
   		    // lack the sort attribute. Ascending on cn after "Smith" adds (|(cn>=Smith)(!(cn=*))).
   		    // An empty boundary means the valued entries are used up, so only entries without the
   		    // attribute remain.
   		    if ( last_field != null )
   		    {
                String above = null;
          	    if ( _main_rev_sort )
           	    {
      			    above = "<=" ;
            	} else {
      			    above = ">=" ;
           	    }
                if (last_field.length() > 0) 
                {
                    filter = "&(" + filter + ")(|(" +  _main_sort + 
                             above +  iLdapDb.escapeFilterValue(last_field) + ")(!(" + _main_sort + "=*))" + ")" ;
                } else {
                    filter = "&(" + filter + ")(!(" + _main_sort + "=*))" ;
                }
            }
            
                    
            // Entries flagged deleted=true are excluded unless the caller's filter already tests
            // that attribute.
            if (filter != null && filter.indexOf("deleted=") == -1){
                filter = "&(" + filter + ")(!(deleted=true))";
            }

            // Because >= includes the boundary value, entries from the previous page are returned
            // again. The limit is raised by their count so that a full page is still left after
            // skipping them; pages of 10 with 3 repeats ask for 13.
            max_count = _max_count + last_dups ;
            Logging.trace(Logging.DATABASE,"Next page, filter = "+ filter + "; count = "+max_count);
        }

    	
    	// The range asks for the entry at index first plus _max_count entries after it. The
    	// control goes into the slot the constructor left for it.
    	if ( _vcon != null )
        {
            _vcon.setRange (first, 0, _max_count);
            if ( _controls.length > 2 )
                _controls[2] = _vcon;
            else
                _controls[1] = _vcon;
    	}
	    
	    LDAPConnection ldapConn = _caller.getLDAPConn ();
        // The connection's constraints are cloned so the per-search limit and controls do not
        // change the connection's defaults.
        LDAPSearchConstraints cons =
            (LDAPSearchConstraints)ldapConn.getSearchConstraints().clone();  

        cons.setMaxResults (max_count);
         
        cons.setServerControls(_controls);
        Logging.trace(Logging.DATABASE,"getResult: after setting controls");
        Logging.trace(Logging.DATABASE, cons.toString());
         
        LDAPSearchResults res = null ;
        int nbEntries = 0;
        LDAPEntry entry = null;
    	int dup_cnt = last_dups;
        try 
        {
            res = ldapConn.search (_search_base,
                                   LDAPConnection.SCOPE_SUB,
                                   filter,
                                   _ret_attribs,
                                   false,    // attrsOnly
                                   cons);    // constraints
        }
        catch (LDAPException ex) 
        {
            _caller.closeLdapConn (ldapConn) ;
            // 85: time limit exceeded
            if (ex.getLDAPResultCode() == 85)
                throw new piDbException (29, "TIMOUT MF" + ex.toString());
            throw new piDbException (15, "RW MF" + ex.toString() + ":::" + ex.getLDAPResultCode());
        } 
        try 
        {
            while (res.hasMoreElements () && (nbEntries < max_count)) 
            {
                entry = res.next();
    	        // Each skipped repeat also lowers the loop limit. In the 13-entry example the
    	        // first 3 are dropped and exactly 10 are translated.
    	        if ( dup_cnt-- > 0 ) {
                    max_count--;
            		continue ;
	            }

                ++nbEntries;
                LDAP2XMLTranslatable dbEntry =
                    new LDAP2XMLTranslatable(entry);
                try 
                {
                    _dbTrans.translate (dbEntry, resElt);
                }
                catch (DbTransException de ) 
                {
                    _caller.closeLdapConn (ldapConn) ;
                    throw new piDbException(piDbException.XML_DB_ERROR,
                                            "Translate failed:"+de.toString());
                }
            } // while res. 
        }
        catch (LDAPException ex) 
        {
            _caller.closeLdapConn (ldapConn) ;
            throw new piDbException (15, ex.toString());
        } 
    	_caller.closeLdapConn (ldapConn) ;

        // Under a virtual list the server did the paging, so no boundary bookkeeping is kept.
        if (_this_search_vlv)
        {
            return nbEntries;
        }

        if ( nbEntries == 0 ) {
            return 0;
        }

        // A short or empty page means the results are exhausted, so no next page boundary is
        // recorded.
        if ( nbEntries < _max_count ) {
            return nbEntries;
        }

	    // A boundary for the next page is worked out only the first time the newest known page
	    // comes back full. Re-reading an earlier page leaves the vectors untouched.
	    if ( page == _max_page )  //should never be greater.
        {
            //  Determine where the new limit goes.
            ArrayList sort_nodes = null;
            int sortNodesSize = 0;
            try {
                // The sort values are read back from the translated XML, so an entry without the
                // sort field gives no node and the count falls below the page size.
                sort_nodes = 
                    XPathTools.getNodesByXPath( resElt, "*/" + _main_sort_xml );
            } catch (XSLProcessingException xse) {
                throw new piDbException(piDbException.XSL_ERROR,
                    xse.toString());
            }
            if (sort_nodes != null )
                sortNodesSize = sort_nodes.size();
            String current_last_field = "" ; 
            Node last_node = null;
            if ( sortNodesSize == _max_count ) 
            {
                last_node = (Node) sort_nodes.get(sortNodesSize-1);
                current_last_field = getNodeValue(last_node);
                // When the last value equals the page's own start boundary, the whole page shared
                // one value. The skip count then grows by a full page, and the boundary stays the
                // same.
                if ( current_last_field.equals(last_field) ) 
                {
                                // Then it dup's the one below
                    last_dups += _max_count;
                } else {
                    last_field = current_last_field;
                    if ( _max_count > 1 ) 
                    {
                        int dup_count ;
                        // Scans backward for the first index of the trailing run of equal values,
                        // and the skip count becomes _max_count minus that index. For example,
                        // with 10 entries where indices 7 to 9 hold "Jones", the scan stops at 7,
                        // so 3 are skipped. If all 10 are equal, the index falls to -1, counts as
                        // 0, and all 10 are skipped.
                        for (dup_count = sortNodesSize-2; dup_count >= 0; dup_count -- ) {
                            last_node = (Node) sort_nodes.get(dup_count);
                            current_last_field = getNodeValue(last_node);
                            if ( ! (last_field.equals( current_last_field )) ) {
                                dup_count ++;
                                break;
                            }
                        }
                        // so now dup_count = _max_count - 1 - dup's
                        last_dups = ( _max_count -1) - Math.max(dup_count, 0) + 1;
                    } else {
                                // If one per page, then it can have no dups
    	                last_dups = 1;
                    }
                }
            } else {
            // None found, or not a full page
                if ( sortNodesSize > 0 ) {
                    // Some entries lacked the sort field, and these sort after the valued ones.
                    // The next page then holds only such entries, skipping those already shown;
                    // with 10 entries and 6 values, 4 are skipped.
                    last_dups = _max_count - sortNodesSize;
                } else {
                    // A page of only valueless entries right after a valued boundary skips that
                    // page. Within the valueless region the skip count keeps growing by a page.
                    if ( last_field != null && last_field.length() > 0 ) {
                        last_dups = _max_count;
                    } else {
                        last_dups += _max_count;   // going to do it all over again.
                    }
                }
                last_field = "" ;
            }
	        // Records the start boundary and skip count of the next page at index _max_page.
	        _max_page++;
    	    _last_fields.addElement(last_field);
            Integer blech = new Integer(last_dups);
    	    _last_dups_list.addElement(blech);
    	} 
        return nbEntries;
    }

    public int getTotalEntryCount(){
    	return this._entryCount;
    }

    public void stopPagedSearch (){
    }

    /**
     * Returns the value of an attribute node, or the first text child of an element. For any other
     * node, or an element without text, it returns null.
     */
    private String getNodeValue(Node node) {
        String value = null;
        if (node instanceof Attr)
        {
            value = node.getNodeValue();
        }
        else if (node instanceof Element)
        {
            Node curNode = node.getFirstChild();
			// Use the first text child of the element
			while (curNode != null && curNode.getNodeType() != Node.TEXT_NODE)
            {
            	curNode = curNode.getNextSibling();
            }
            if (curNode != null)
            {
                value = curNode.getNodeValue();
            }
            else
            {
            	value = null;
			}
        }
        return value;
    }

    /**
     * This is the highest page index whose starting boundary is known, and it is also the last
     * valid index of the two vectors below.
     */
    private int _max_page = 0 ;
    /**
     * Element n is the sort value page n starts from. Null means no restriction, and the empty
     * string means only entries without the sort attribute.
     */
    private Vector _last_fields;
    /**
     * Element n is the number of leading results of page n that repeat the previous page and must
     * be skipped.
     */
    private Vector _last_dups_list;


} //iLdapSearch
