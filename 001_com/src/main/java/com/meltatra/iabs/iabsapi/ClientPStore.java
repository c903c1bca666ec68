/*
 * Declares the client-side operations on a personal store: books, searching, entries, the user
 * profile, book and group membership, import, export and disconnect. Templates and results cross
 * as DOM Elements, while books and entries come back as Book and Entry objects built from
 * elements. Every method except getUserProfile declares PStoreException, so failures arrive as its
 * reason codes.
 */
package com.meltatra.iabs.iabsapi;

import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Element;

public interface ClientPStore {

    //Book Level
    public Book[] listBooks(String userId) throws PStoreException;

    public Book getBook(String bookName) throws PStoreException;

    public String addBook(Element template) throws PStoreException;

    public void modifyBook(String bookName, Element template) throws PStoreException;

    public void deleteBook(String bookName) throws PStoreException;

    public Book getDefaultBook(String userId) throws PStoreException;

    // Search Operations
    public Element search(String bookName, String filter, String[] sortBy, String[] folders,
        String entryType) throws PStoreException;

    /**
     * Takes the same criteria as search plus a page size, but returns a String instead of an
     * Element; getPagedSearchResult and stopPagedSearch each take a searchId string.
     */
    public String pagedSearch(String bookName, String filter, String[] sortBy, String[] folders,
        String entryType, int entriesPerPage) throws PStoreException;

    /**
     * firstEntryIndex is an entry position, and PStoreException defines NOT_ON_PAGE_BOUNDARY,
     * whose message reads "First entry not on a page boundary".
     */
    public Element getPagedSearchResult(String searchId, int firstEntryIndex)
        throws PStoreException;

    /**
     * PStoreException also defines TOO_MANY_PSEARCH, whose message counts opened paged searches.
     */
    public void stopPagedSearch(String searchId) throws PStoreException;

    // Entry Level
    public Entry getEntry(String bookName, String entryName) throws PStoreException;

    /**
     * This overload takes no book name, like the fullEntryName overload of modifyEntry below.
     */
    public Entry getEntry(String entryName) throws PStoreException;

    /**
     * Takes a folder array rather than a single book name.
     */
    public String addEntry(String[] folder, Element template) throws PStoreException;

    public void modifyEntry(String bookName, String entryName, Element template)
        throws PStoreException;

    public void modifyEntry(String fullEntryName, Element template) throws PStoreException;

    public void deleteEntry(String bookName, String entryName) throws PStoreException;

    // Profile Level
    public Element getProfile(String userName) throws PStoreException;

    /**
     * Declares no checked exception, unlike getProfile, so an implementation cannot report failure
     * here through PStoreException.
     */
    public Element getUserProfile(String userName, boolean defaultBookEntries);

    public void modifyProfile(String userName, Element template) throws PStoreException;

    // Group Management and Expansion
    /**
     * Returns false when the entry was a member of the book already, as far as the server tells.
     */
    public boolean addBookMember(String bookName, String memberEntry) throws PStoreException;

    public boolean removeBookMember(String bookName, String memberEntry) throws PStoreException;

    /**
     * Returns void, whereas the book-membership methods above return a boolean; PStoreException's
     * LOOP_DETECTED, NOT_A_GROUP and CANT_ADD_MEMBER_TO_ITSELF messages describe group-membership
     * failures.
     */
    public void addGroupMember(String bookName, String group, String memberEntry)
        throws PStoreException;

    public void removeGroupMember(String bookName, String group, String memberEntry)
        throws PStoreException;

    public Element expandGroup(String bookName, String group, String[] filter, String type,
        String property) throws PStoreException;

    /**
     * Options travel as an XML string; import reads from the given InputStream and export writes
     * to the given OutputStream.
     */
    public void importEntry(String bookName, String optionsXML, InputStream in, Element entryElem)
        throws PStoreException;

    public void exportEntry(String bookName, String entryName, String optionsXML,
        String outputFormat, OutputStream out) throws PStoreException;

    public int getEntriesCount() throws PStoreException;

    public void disconnect() throws PStoreException;

}
