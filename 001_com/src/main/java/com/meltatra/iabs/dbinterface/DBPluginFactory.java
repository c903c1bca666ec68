package com.meltatra.iabs.dbinterface;

/**
 * The DBPlugin instances handed out here may be used by several threads at once, so
 * implementations must not keep per-call state in shared fields. Use the three-argument
 * initConnection for read/write, per-user stores.
 */
public interface DBPluginFactory {

  // get DBPlugin by ID defined in .properties, for example ldap://ldap.example:389
  // certain dbKeys have other meanings, for example 'pabst'
  // for read/write and user-specific DBs, avoid this method (throw NOT_SUPPORTED)
  DBPlugin initConnection(String dbKey, int mode) throws piDbException;

  // get DBPlugin by explicitly-stated user specific rootDN ie: dc=example,dc=com
  // DBPlugin will create explicit rootDN, or throw exception if DBPlugin
  // does not support read/write users.
  DBPlugin initConnection(String dbKey, int mode, String user_rootDN) throws piDbException;

  // return the default psRoot (i.e. user rootDN) for this dbKey and user; dbKey
  // is in the form of an id for the information (ldap://myhost:389)
  String getDefaultPsRoot(String dbKey, String userID) throws piDbException;

  // return the dbKey as encoded in user PSTORE DN's rdn's
  String getDbKeyFromPSRoot(String psRoot, String userID) throws piDbException;

  // DBPlugin can be called by multiple threads.  On close, only intitConnection()'ed
  // DBPlugin's are closed.
}
