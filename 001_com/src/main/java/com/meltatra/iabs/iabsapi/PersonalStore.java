/*
 * Declares the store-side operations on a personal address store, alongside the client interface
 * but with more overloads. Many methods add a boolean docCheck or an extra Element argument.
 * Several search and group-expansion methods return void and take Vectors plus a trailing Element.
 * Operations for purging and for adding a profile appear only here. Books, entries and profiles
 * are passed in as DOM Elements and come back as Book and Entry objects or Elements. Failures are
 * reported through PStoreException reason codes, except in the three methods that declare no
 * exception.
 */
package com.meltatra.iabs.iabsapi;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

public interface PersonalStore {

    //Book list Level
    public Book[] listBooks(String token) throws PStoreException;

    //Book Level
    public Book getBook(String token) throws PStoreException;

    public String addBook(Element bookAttributes) throws PStoreException;

    /**
     * Same shape as the one-argument addBook, with the docCheck flag added; modifyBook, addEntry
     * and modifyEntry have matching docCheck overloads.
     */
    public String addBook(Element bookElement, boolean docCheck) throws PStoreException;

    public void modifyBook(String token, Element bookAttributes) throws PStoreException;

    public void modifyBook(String entryID, Element bookElement, boolean docCheck)
        throws PStoreException;

    public void deleteBook(String token) throws PStoreException;

    public Book getDefaultBook(String token) throws PStoreException;

    // Search
    public void searchBook(String token, String xmlReq, Vector v,
        Vector vBookEntries, String type, Element elemSearchReq) throws PStoreException;

    public String searchBook(String token, String xmlReq, Vector v,
        Vector vBookEntries, String type, int pageSize) throws PStoreException;

    /**
     * Takes no book or entry and declares no exception; since it returns nothing, its flag can act
     * only through state held by the implementing instance.
     */
    public void searchDeletedEntries(boolean searchForDeletedEntries);

    /**
     * Returns void and takes an int index plus an Element, matching the void searchBook style
     * rather than the Element-returning getPagedSearchResult of the client interface.
     */
    public void getResult(String token, int idx, Element elemSearchElts) throws PStoreException;

    public void stopSearch(String token) throws PStoreException;

    //Entry Level
    public Entry getEntry(String token1, String token2, Element rename) throws PStoreException;

    public Entry getEntry(String token, Element rename) throws PStoreException;

    public Entry getEntry(String token1, String token2) throws PStoreException;

    public Entry getEntry(String token) throws PStoreException;

    public String addEntry(String[] token, Element entry) throws PStoreException;

    public String addEntry(String[] bookEntryIDs, Element entryElement, String entryID,
        boolean docCheck) throws PStoreException;

    public void modifyEntry(String token1, String token2, Element newEntry)
        throws PStoreException;

    public void modifyEntry(String bookEntryID, String entryID, Element modifyElt,
        boolean docCheck) throws PStoreException;

    public void modifyEntry(String token1, Element options) throws PStoreException;

    public void modifyEntry(String entryID, Element modifyElt, boolean docCheck)
        throws PStoreException;

    public void deleteEntry(String token1, String token2) throws PStoreException;

    /**
     * Takes only a day count and returns a Hashtable, whereas purgeEntries narrows the purge to
     * one book id, a whole-book flag and a table number, and returns an int.
     */
    public Hashtable purgeAll(int days) throws PStoreException;

    public int purgeEntries(String bookEntryID, boolean isPurgeWholeBook, int tableUsed,
        int numDays) throws PStoreException;

    //Profile Level
    public String addProfile(Element profileAttributes) throws PStoreException;

    public Element getProfile(String token) throws PStoreException;

    /**
     * getUserProfile and getUserPrefs declare no checked exception, so their failures cannot
     * arrive as a PStoreException.
     */
    public Element getUserProfile(String token1, boolean expand);

    public Element getUserPrefs();

    public void modifyProfile(String token, Element profileAttributes) throws PStoreException;

    // Group Management and Expansion
    public boolean addBookMember(String token1, String token2)
        throws PStoreException;

    public boolean removeBookMember(String token1, String token2)
        throws PStoreException;

    /**
     * Unlike the client interface, group membership here takes an array of members and returns a
     * boolean instead of void.
     */
    public boolean addGroupMember(String token1, String token2, String[] token3)
        throws PStoreException;

    public boolean removeGroupMember(String token1, String token2, String[] token3)
        throws PStoreException;

    /**
     * Both expandGroup overloads return void and take Vectors and a trailing Element, so their
     * output travels the same way as that of the void searchBook.
     */
    public void expandGroup(String bookEntryID, Element groupElement, Vector expandedAttrs,
        Vector multiValuedAttrs, String sortBy, Element resElt) throws PStoreException;

    public void expandGroup(String token1, String token2, Vector v,
        String type, String t3, Element elemExpand) throws PStoreException;

    public void expandGroups(Element expandReq, Vector vExpand, String req,
        String attrs) throws PStoreException;

    public void importEntry(String token, String filetype,
        InputStream in, Element e) throws PStoreException;

    public void exportEntry(String token1, String token2, String reqIds,
        String v, OutputStream out) throws PStoreException;

    public int getEntriesCount()
        throws PStoreException;

    public void disconnect()
        throws PStoreException;

}
