package com.meltatra.iabs.dbinterface;

import com.meltatra.xslui.auth.UserSession;

import org.w3c.dom.Element;

/**
 * Adds the write calls and per-user stores to the read side of DBPlugin. The addEntry and
 * modifyEntry overloads that take an explicit entryid serve sync, which must keep IDs the same
 * across stores. addEvenIfEntryExists and addIfNot decide whether an ID clash or a missing entry
 * is tolerated. Book names must be unique across all of a user's sessions, so the implementation
 * enforces this, since no single session can see the others.
 */
public interface PS_DBPlugin extends DBPlugin {
  // The iABS-layer validation of unicity property has to be introduced in the database-layer because the
  // iABS-layer cannot check for session property among all sessions
  // (i.e. A user can be logged in multiple times and should not be able to create two books with the same name)
  // The iABS-layer cannot of course check unicity of book names among _all_ sessions.

  // opens a user store... this is the logic which appends psRoot and grants
  // access.

  // Using searchDeletedEntries(true) and then a deleteEntry should restore
  // - the entry, I think
  // There should also be a flag, deletionRetreived, set to
  // true if the last response was masking deleted or not
  // false if filtering deleted entries

  // add should succeed if an entry exists with that ID already... the
  // way to do this is to add with a different ID, then instruct to modify it to
  // the correct ID

  // calls that are not supported should be done by issuing an exception
  // with the not supported code
  // Also, add should fail if the entrytype is not founded in the AB properties

  //open user store (for read/write) requires a unique name
  //identifying the store, that will be relative to the root data store (PSRoot),
  // permission issue handle by DBPluginFactory (failed if user is not allowed)
  void openUserStore(UserSession us, Element config, String storeID, int storeType)
          throws piDbException;

  // Should not be in DBPlugin: replication issue
  //parameters: entry, addType (overwrite, ignore, keepboth), bookID
  String addEntry(UserSession us, String bookid, Element entry, int addType)
          throws piDbException;

  //for sync where want to do addEntry with specific entryids
  String addEntry(UserSession us, String bookid, Element entry, int addType,
                  String entryid, boolean addEvenIfEntryExists) throws piDbException;

  //parameters: entryId
  void deleteEntry(UserSession us, String bookid, String entryid, int opType)
          throws piDbException;

  //parameters: entry, bookID
  void modifyEntry(UserSession us, String bookid, String entryid, Element entry,
                   int opType) throws piDbException;

  //for sync where want to do modify with specific entryids;
  //if addIfNot, add if not in DB...
  void modifyEntry(UserSession us, String bookid, String entryid, Element entry,
                   int opType, boolean addIfNot) throws piDbException;

  // quota retreival

  //parameters: the bookname
  int getEntriesCount(String bookid) throws piDbException;

  // sync

  void syncStore(UserSession us, Element importedEntries, String storeid) throws piDbException;

  //parameters: the userRoot, or psRoot -- returns the user_wABDefaultBook
  String getDefaultBookID(String user_wABPSRoot) throws piDbException;

  //parameters: the book entryID, and the userRoot, or psRoot -- sets the user_wABDefaultBook
  void setDefaultBookID(String wABDefaultBookID, String user_wABPSRoot) throws piDbException;
}
