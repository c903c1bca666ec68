package com.meltatra.iabs.dbinterface;

import com.meltatra.xslui.auth.UserSession;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Read side of an address-book store. Failures come back as the checked piDbException, whose
 * getReason holds one of its codes. The Vector parameters are raw, so nothing checks their element
 * types at compile time.
 */
public interface DBPlugin {
  // not supported
  void searchDeletedEntries(boolean mustRetreive);

  // This is just like search but it assures a group expansion
  // (how much to expand is an xsl decision)
  // the DBPlugin version of this will just expand groups using
  // field names and search functions documented
  int expandGroup(UserSession us, Element entry, Vector fields,
                  Vector stopAlreadyExpanded, Vector retMembersArray,
                  Element result) throws piDbException;

  // This is the current search function in xslui, but enhanced to support
  // the two next edits (retrieve error on list, don't echo back what was
  // passed in). e.g. it should separate from the result any entity that matches
  // in the entryids string (controls whether it returns an error).
  // It should also stop (return) when any of the entityids in the
  // stopAlreadyExpanded vector is seen. If entityidstringBasicMatch is
  // a zero-length string, assume no basic matches are wanted.
  // It is up to the xsl whether to use this function, expandGroup,
  // or (in the future) pagedSearch. Unused vectors should be left null.
  // If maxCount < 0 then no maximum

  // now should add at least one error code to active vector,
  // e.g. PARAMETER_ALREADY_SELECTED or PARAMETER_NOT_FOUND
  int search(UserSession us, String bookid, String entityIDStringBasicMatch,
                    Vector stopAlreadyExpanded, Vector sortvector,
                    Vector activeVector, Element result, int maxCount)
              throws piDbException;

  // x only checked for [^<&]* on input (which it checks for).
  // full escape it before insertion if there are characters not allowed.

  // The filter input by this will be "client" form. e.g. stuff like:
  //   - ( default=true )
  //   - ( entrytype=person )
  //   - ( (displayname~abc) |
  //         (&(simple~abc)(simple~def)) )
  //   - ( ! (default=false) )

  // turn the String filter into a search Element, and pass to search
  PagedSearch pagedSearch(UserSession us,
                          String bookid,
                          String x,
                          Vector stopAlreadyExpanded,
                          Vector sortvector,
                          Vector activeVector,
                          int locationMode,
                          int firstLocation /* or fraction */) throws piDbException;

  // fraction   0      - first page
  // fraction   1      - last page
  // fraction   0.32   - page that enclosed the 32%th
  // fraction   0.77   - page that encloses the 77%th
  // fraction   0      - first
  // first is a line number.  If < 1 first is set to 1.  If greater than
  // last line, then last line

  // This is the simple way to get an entry without search
  void getEntry(UserSession us, String dbName, String entryid,
                Element result, int mode) throws piDbException;

  /**
   * The note on maximum at the end of this interface applies here: it caps how many entries get
   * marked deleted, and 0 is allowed.
   */
  int purgeEntries(UserSession us, String bookid, boolean purge_all,
                   int olderThan, int maximum) throws piDbException;

  /**
   * Returned as a String, not a date object, so callers receive whatever format the implementation
   * writes.
   */
  String getLastPurgeDate();

  /**
   * Works on all of one user's contacts, not one book. The Hashtable result can hold neither null
   * keys nor null values.
   */
  Hashtable purgeAllUserContacts(UserSession usession, int maxTimeSlice)
          throws piDbException;

  // maximum is max entries to mark deleted -- will be used to
  // garbage collect the LDAP parts (when MailStore) (maximum may be 0).
}
