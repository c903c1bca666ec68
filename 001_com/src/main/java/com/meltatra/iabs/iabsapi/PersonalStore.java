package com.meltatra.iabs.iabsapi;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * The store as CorePersonalStore serves it. Unlike ClientPStore, this interface has addProfile
 * and expandGroups. Several search and expansion methods return void and take Vector and Element
 * arguments.
 */
public interface PersonalStore {

    //Book list Level
    public Book[] listBooks(String bookType) throws PStoreException;

    //Book Level
    public Book getBook(String bookEntryID) throws PStoreException;

    public String addBook(Element bookElement) throws PStoreException;

    public String addBook(Element bookElement, boolean docCheck) throws PStoreException;

    public void modifyBook(String entryID, Element bookElement) throws PStoreException;

    public void modifyBook(String entryID, Element bookElement, boolean docCheck)
        throws PStoreException;

    public void deleteBook(String entryID) throws PStoreException;

    public Book getDefaultBook(String bookType) throws PStoreException;

    // Search
    public void searchBook(String bookEntryID, String filter, Vector optAttrs,
        Vector excludedAttrs, String sortBy, Element resElt) throws PStoreException;

    /**
     * This overload takes nbPerPage and returns a searchID. The overload above returns nothing.
     */
    public String searchBook(String bookEntryID, String filter, Vector optAttrs,
        Vector excludedAttrs, String sortBy, int nbPerPage) throws PStoreException;

    public void searchDeletedEntries(boolean searchForDeletedEntries);

    public void getResult(String searchID, int firstEntry, Element resElt) throws PStoreException;

    public void stopSearch(String searchID) throws PStoreException;

    //Entry Level
    public Entry getEntry(String bookEntryID, String entryID, Element resElt)
        throws PStoreException;

    public Entry getEntry(String entryID, Element resElt) throws PStoreException;

    public Entry getEntry(String bookEntryID, String entryID) throws PStoreException;

    public Entry getEntry(String entryID) throws PStoreException;

    public String addEntry(String[] bookEntryIDs, Element entryElement) throws PStoreException;

    public String addEntry(String[] bookEntryIDs, Element entryElement, String entryID,
        boolean docCheck) throws PStoreException;

    public void modifyEntry(String bookEntryID, String entryID, Element modifyElt)
        throws PStoreException;

    public void modifyEntry(String bookEntryID, String entryID, Element modifyElt,
        boolean docCheck) throws PStoreException;

    public void modifyEntry(String entryID, Element modifyElt) throws PStoreException;

    public void modifyEntry(String entryID, Element modifyElt, boolean docCheck)
        throws PStoreException;

    public void deleteEntry(String bookEntryID, String entryID) throws PStoreException;

    public Hashtable purgeAll(int days) throws PStoreException;

    public int purgeEntries(String bookEntryID, boolean isPurgeWholeBook, int tableUsed,
        int numDays) throws PStoreException;

    //Profile Level
    public String addProfile(Element profElt) throws PStoreException;

    public Element getProfile(String profKey) throws PStoreException;

    /**
     * Like ClientPStore.getUserProfile, this declares no PStoreException.
     */
    public Element getUserProfile(String profKey, boolean modeForce);

    public Element getUserPrefs();

    public void modifyProfile(String profKey, Element profElt) throws PStoreException;

    // Group Management and Expansion
    public boolean addBookMember(String bookEntryID, String memberEntryID)
        throws PStoreException;

    public boolean removeBookMember(String bookEntryID, String memberEntryID)
        throws PStoreException;

    public boolean addGroupMember(String bookEntryID, String groupEntryID,
        String[] memberEntryIDs) throws PStoreException;

    public boolean removeGroupMember(String bookEntryID, String groupEntryID,
        String[] memberEntryIDs) throws PStoreException;

    public void expandGroup(String bookEntryID, Element groupElement, Vector expandedAttrs,
        Vector multiValuedAttrs, String sortBy, Element resElt) throws PStoreException;

    public void expandGroup(String bookEntryID, String groupEntryID, Vector expandedAttrs,
        String sortBy, String multiValuedAttrs, Element resElt) throws PStoreException;

    public void expandGroups(Element rootElt, Vector expandedAttrs, String sortBy,
        String multiValuedAttrs) throws PStoreException;

    /**
     * Arguments in the order the callers pass them: book, format, data, result element.
     */
    public void importEntry(String bookEntryID, String importFormat,
        InputStream in, Element resElt) throws PStoreException;

    /**
     * Arguments in the order the callers pass them: book, filter, format, language, output.
     */
    public void exportEntry(String bookEntryID, String filter, String exportFormat,
        String language, OutputStream out) throws PStoreException;

    public int getEntriesCount()
        throws PStoreException;

    public void disconnect()
        throws PStoreException;

}
