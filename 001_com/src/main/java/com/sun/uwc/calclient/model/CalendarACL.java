package com.sun.uwc.calclient.model;

import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.OperationNotSupportedException;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.OrderedMap;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class for UWC Calendar ACL access Gives a flexible way of working
 * with ACL string and permissions
 */
public class CalendarACL {

	private static Logger _calLogger = UWCLogger.getLogger("uwc.calclient");

	private final static String ACCESS_STRING_SEPARATOR = ";";

	private final static String ACCESS_STRING_PARTS_SEPARATOR = "^";

	private final static String DOMAIN_CHAR = "@";

	/**
	 * checkPermission compares these levels by range, so they must keep this order, from
	 * individual user up to all users.
	 */
	private final static int NORMAL_USER_LEVEL = 0;

	private final static int OWNER_LEVEL = 1;

	private final static int PRIMARY_OWNER_LEVEL = 2;

	private final static int DOMAIN_LEVEL = 3;

	private final static int ALL_USERS_LEVEL = 4;

	private OrderedMap _acitable;

	private ICalendar _ical;
	
	private Properties _calProps;
	

	private String[] _ownersList = null;
	private String _primaryOwner = null;

	/**
	 * Each right letter owns one slot in a per-object permission array. The arrays are sized from
	 * _rightsMap, so the indexes must stay 0 to size-1.
	 */
	private static final int READ = 0;

	private static final int WRITE = 1;

	private static final int DELETE = 2;

	private static final int INVITE = 3;

	private static final int CANCEL = 4;

	private static final int REPLY = 5;

	private static final int FREE_BUSY = 6;

	private static final int SELF_ADMIN = 7;

	private static final int SCHEDULE = 8;

	private static HashMap _rightsMap = new HashMap();

	static {
		// Only these letters are known. Other letters are dropped when parsing, and getPermission
		// requires one of them.
		_rightsMap.put("r", new Integer(READ));
		_rightsMap.put("w", new Integer(WRITE));
		_rightsMap.put("d", new Integer(DELETE));
		_rightsMap.put("i", new Integer(INVITE));
		_rightsMap.put("c", new Integer(CANCEL));
		_rightsMap.put("e", new Integer(REPLY));
		_rightsMap.put("f", new Integer(FREE_BUSY));
		_rightsMap.put("z", new Integer(SELF_ADMIN));
		_rightsMap.put("s", new Integer(SCHEDULE)); 
	}

    /**
     * Default public constructor
     */
	public CalendarACL() {
	}

	/**
         * Constructor to load CalendarACL from the given String, also lists of owner and primary owner is passed in the arguments
     * @param accessString - The complete ACL string.
     * @param ownersList - The list of owners for this calendar.
     * @param primaryOwner - The primary owner of this calendar
     */
	public CalendarACL(String accessString, String[] ownersList, String primaryOwner)
    {
		// The access string is required. ownersList and primaryOwner may be null. _ical and
		// _calProps stay null here, so only the given owners list and primary owner feed the owner
		// checks.
		_calLogger.entering("CalendarACL","Constructor with accessString");
		if(accessString == null)
        {
			throw new IllegalArgumentException("Access String is mandatory parameter for this constructor");
		}
		_ownersList = ownersList;
		_primaryOwner = primaryOwner;
		// An empty string, or one made only of separators, leaves _acitable null, and every
		// permission check then returns false.
		parseAccessString(accessString);
		_calLogger.exiting("CalendarACL","Constructor with accessString");
	}

	/**
         * Constructor to load CalendarACL for the given ICalendar
     * @param calendar -  ICalendar for which ACL is to be obtained.
     * @throws UWCException, if there is any problem
     */
	public CalendarACL(ICalendar calendar) throws UWCException {
      _calLogger.entering("CalendarACL","Constructor");
        try{
            _ical = calendar;
            _calProps = calendar.getCalProps();
            
		    // A calendar without an ACCESS-CONTROL-ENTRY property leaves _acitable null, which the
		    // checks read as no permission.
		    if (_calProps == null) {
			    throw new UWCException(UWCException.CALENDAR_GETPROPERTIES_OPERATION_NOT_SUPPORTED_EXCEPTION);
            }
            String accessString = _calProps.getProperty("ACCESS-CONTROL-ENTRY");
            if(accessString != null) {
				parseAccessString(accessString);
		    }
        } catch (CalendarException e){
            throw new UWCException(UWCException.CALENDAR_GETPROPERTIES_OPERATION_NOT_SUPPORTED_EXCEPTION);
        } catch (OperationNotSupportedException e){
            throw new UWCException(UWCException.CALENDAR_GETPROPERTIES_OPERATION_NOT_SUPPORTED_EXCEPTION);
        }
        _calLogger.exiting("CalendarACL","Constructor");
	}

    /**
     * Returns the ACL as a cal-props formatted access string.
     *
     *<i>
     *ACL items are delimited by ";". Each item consists of a DIRECTORY
     *USER ID, calendar object, permissions and a grant/deny flag.
     *Delimiter is "^". However, some permissions may be repeated in
     *ALLOW and DENY states.
     *
     *<pre>
     * Permission    Access Type (calendar properties)
     *     r           Read (read your calendar)
     *     w           Write (create/cancel...)
     *     d           Delete (delete from trash,
     *                  purge items, expunge)
     *     i           Invite (schedule: invite attendees to
     *                  the meeting and others)
     *     c           Cancel (schedule: unschedule)
     *     e           Reply (schedule: accept/decline invitation)
     *     f           Free/busy (schedule: read/modify your
     *                  freebusy list)
     *     z           Self-admin (manipulate your ACL)
     *     s           Schedule (schedule: create a meeting)
     *</pre>
     *
     * e.g. @^a^rw^g
     *</i>
     *
     * @param omitDefaultACEs currently not used
     *
     * @return A string containing the access string
     */
    public String getAccessString(boolean omitDefaultACEs) {
		if (_acitable != null) {
            List<String> aceNames = new ArrayList<String>();
            String[] arrayNames = _acitable.getKeys();
            // iterate
            String sstr = new String();
            for (int i = 0; i < arrayNames.length; i++) {
                String webid = arrayNames[i];
                // Each object of a principal yields a grant part and, when some right is denied, a
                // deny part. Each part becomes its own ';' item under the same principal. For
                // example, r and w granted and d denied on "a" for "@" gives "@^a^rw^g;@^a^d^d".
                String[] sstrs = ((CalendarACI) _acitable.get(webid)).getAciStringPerWhat();
                for (int j = 0; j < sstrs.length; j++) {
                    sstr += webid +
                            ACCESS_STRING_PARTS_SEPARATOR +
                            sstrs[j] +
                            ACCESS_STRING_SEPARATOR;
                }
            }
            // Removes the ';' appended after the last item.
            return sstr.length() > 0 ? sstr.substring(0, sstr.length() - 1) : sstr; // sans final separator
		}
		return null;
	}

    /**
     * Check for permission based on the target user, calObject and the Right being asked for
     * This function checks for the permission which have been applied on User/Owner/Domain/AllUsers(DefaultPolicy)
     * @param targetUser UID of the user, "@" for the default entry
     * @param calObject Object for which permission has to be evaluated, e.g. Personal Calendar
     * @param right Right checked for, can be one of "e", "r" etc
     * @return true or false indicating if the user has the requested permission
     * @throws UWCException
     */
    public boolean checkPermission(String targetUser, String calObject, String right) throws UWCException {
		// Lookup order is the exact entry first, then owner entries, then the domain entry, then
		// "@". The first value other than "n" decides, so a "d" at a narrower level overrides a
		// "g" at a broader one.
		_calLogger.entering("CalendarACL","checkPermission");

        if(targetUser == null || calObject == null || right == null)
        {
			throw new IllegalArgumentException("Null value(s) been passed for mandatory arguments");
        }
        
        String permission = "";
        
        if (_acitable == null) {
			return false;
		}

        // A "g" or "d" on the exact entry skips every broader level.
        CalendarACI aci = (CalendarACI) _acitable.get(targetUser);
		permission = "n";
        if (aci != null) {
            //Check Permission against specified User
            permission = aci.getPermission(calObject, right);
        }
        //Nothing else to fall back to when the default(@) entry has no permission
        if((targetUser.equals(DOMAIN_CHAR)) && (permission.equals("n"))) {
            return false;
        }
        

        if(permission.equals("n")) // Check for other Owner/Domain/AllUsers levels	
        {
	        
            // The target's kind decides which broader entries apply. Any "@"-prefixed key other
            // than "@", "@@o" and "@@p" counts as a domain.
            int userType = NORMAL_USER_LEVEL;
            if(targetUser.equals("@@o"))
                userType = OWNER_LEVEL;
            if(targetUser.equals("@@p"))
                userType = PRIMARY_OWNER_LEVEL;
            if(!targetUser.equals(DOMAIN_CHAR) && !targetUser.equals("@@o") && !targetUser.equals("@@p") && targetUser.startsWith(DOMAIN_CHAR))
                userType = DOMAIN_LEVEL;
                
            // When an owners list was given, owner status comes from that list. Otherwise the else
            // branch asks the calendar.
            if (userType >= NORMAL_USER_LEVEL && userType < OWNER_LEVEL && _ownersList != null) {
                if(UWCUtils.isStringContainedInStringArray(targetUser, _ownersList) > -1) {
                    CalendarACI ownerAci = (CalendarACI) _acitable.get("@@o");
                    if (ownerAci != null) {
                    //If target user is one of the owner, check for permisison on "@@o"
                        permission = ownerAci.getPermission(calObject, right);
                        // @@p is consulted only when @@o exists and gives "n". The primary owner
                        // match here ignores case.
                        if (permission.equals("n") && _primaryOwner != null && _primaryOwner.equalsIgnoreCase(targetUser)) {
                            //Check for permission against primary owner ACI
                            CalendarACI primaryOwnerAci = (CalendarACI) _acitable.get("@@p");
                            if (primaryOwnerAci != null) {
                                //If target user is a primary owner, return permission set for "@@p"
                                permission = primaryOwnerAci.getPermission(calObject, right);
                            }
                        }
                        if(!permission.equals("n")) {
                            //Permission found
                            return isGrantedPermission(permission);
                        }     
                    }
                }
                
            } else {
            
               if (userType == NORMAL_USER_LEVEL) {
                   if (_calLogger.isLoggable(Level.INFO)) {
                      _calLogger.info("---- Checking for permissions for @@o ----");
                   }
                   try {
                       String userId = targetUser;

                       // Uses _ical, which only the ICalendar constructor sets. Any failure in
                       // this lookup is rethrown as a UWCException carrying its message.
                       if (_ical.isUserTheOwner(userId,true)) {                               
                               _calLogger.info("User - " + userId + " is an owner");
                               CalendarACI ownerAci = (CalendarACI) _acitable.get("@@o");
                               //Return permission for Owner Calendar Level
                                if (ownerAci != null) {
                                    permission = ownerAci.getPermission(calObject,right);
                                    if(!permission.equals("n")) {
                                        return isGrantedPermission(permission);
                                    }
                                }
                            }
                        }catch (Exception e) { 
                            String msg = "[Error:checkPermission] - " + e.getMessage();
                            throw new UWCException(msg);
                        }                    
                    }
                    
                    //Check for permission on primary owner ACI
                    if (userType >= NORMAL_USER_LEVEL && userType < PRIMARY_OWNER_LEVEL) { 
            
                    if (_calLogger.isLoggable(Level.INFO)) {
                         _calLogger.info("---- Checking for permissions for @@p ----");
                    }

                    //Return permission for Primary Owner Level
                    String primary_oid = _calProps != null ? _calProps.getProperty("@@p") : null;
                    // The primary owner id comes from the "@@p" calendar property and must equal
                    // targetUser exactly, case included.
                    if (primary_oid != null && primary_oid.equals(targetUser)) {
                        CalendarACI primaryOwnerAci = (CalendarACI) _acitable.get("@@p");
                        if (primaryOwnerAci != null) {
                            //If target user is a primary owner, return permission set for "@@p"
                            permission = primaryOwnerAci.getPermission(calObject, right);
                            if(!permission.equals("n")) {
                                return isGrantedPermission(permission);
                            }
                        }
                    }
                }
            }

                // Individuals and owner keys fall through to the domain entry. Its key comes from
                // UWCUserHelper.getDomain, not from targetUser. Domain targets skip this step.
                if (userType >= NORMAL_USER_LEVEL && userType < DOMAIN_LEVEL) { 
                
                    if (_calLogger.isLoggable(Level.INFO)) {
                         _calLogger.info("---- Checking for permissions for @domain ----");
                    }

                    //Return permission for Domain Level 
                    String targetDomainString = UWCUserHelper.getDomain(null);
                    CalendarACI domainAci = (CalendarACI) _acitable.get(targetDomainString);
                    if (domainAci != null) {
                        permission = domainAci.getPermission(calObject, right);
                        if (!permission.equals("n")) {
                            return isGrantedPermission(permission);
                        }
                    }
                }
                
                // Every kind of target except "@" itself reaches the all-users entry last.
                if (userType >= NORMAL_USER_LEVEL && userType < ALL_USERS_LEVEL) { 

                    if (_calLogger.isLoggable(Level.INFO)) {
                        _calLogger.info("---- Checking for permissions for @ ----");
                    }

                    //Return permission for All Users Level                 
                    CalendarACI allAci = (CalendarACI) _acitable.get(DOMAIN_CHAR);
                    if (allAci != null) {
                        permission = allAci.getPermission(calObject, right);
                        if (!permission.equals("n")) {
                            return isGrantedPermission(permission);
                        }
                    }                
                } 
        } 
        _calLogger.exiting("CalendarACL","checkPermission");
        // Here permission is either the exact entry's "g" or "d", or "n", which yields false.
        return isGrantedPermission(permission);
    }
    
    /**
     * Check for permission based on the target user, calObject and the Right being asked for. 
     * This function checks for the permission which exactly match the target User
     * E.g. if the target user is a normal user and calObject is a personal calendar then this method
     * can be used to check e.g. if that user has permission to read a calendar. 
     * If the calendarobject is owners calendar then, any permission attached to the corresponding user in acl string
     * is checked, i.e. the permissions set at owner level @@o are NOT to be checked
     * @param targetUser UID of the user, "@" for the default entry
     * @param calObject Object for which permission has to be evaluated, e.g. Personal Calendar
     * @param right Right checked for, can be one of "e", "r" etc
     * @return true or false indicating if the user has the requested permission
     * @throws UWCException
     */
    public boolean checkUserPermission(String targetUser, String calObject, String right) throws UWCException {
        _calLogger.entering("CalendarACL","checkUserPermission");
        
        if(targetUser == null || calObject == null || right == null)
        {
			throw new IllegalArgumentException("Null value(s) been passed for mandatory arguments");
        }
        
        String permission = "";

        if(null == _acitable) {
            return false;
        }

        // Exact key only. Owner, domain and "@" entries are never consulted.
        CalendarACI aci = (CalendarACI) _acitable.get(targetUser);
        permission = "n";
        if (null != aci) {
            permission = aci.getPermission(calObject, right);
        }
        
        return isGrantedPermission(permission);
    }
    
    /**
     * Sets permission on a User/Owner/Domain/AllUsers(DefaultPolicy)
     * @param targetUser UID of the user, "@" for the default entry
     * @param calObject Object for which permission has to be set, e.g. Personal Calendar
     * @param right Right checked for, can be one of "e", "r" etc
     * @param value Permission to set for "calObject" and "right", can be one out of "g", "d", "n"
     */
	public void setPermission(String targetUser, String calObject, String right, String value)
    {

        if(targetUser == null || calObject == null || right == null || value == null)
        {
			throw new IllegalArgumentException("Null value(s) been passed for mandatory arguments");
        }

        boolean createNew = false;

        // The first permission set creates the table, so an ACL can be built without parsing a
        // string.
        if (_acitable == null) {
            createNew = true;
            _acitable = new OrderedMap();
        }
        
        CalendarACI aci = null;
        if(_acitable != null) {
            aci = (CalendarACI) _acitable.get(targetUser);
            if(aci == null) {
                createNew = true;
            }
        }
        
		
		if (createNew) {
            // Right letters are lowercased before matching, and letters outside _rightsMap are
            // ignored. For example, "RW" with "g" grants r and w.
            aci = new CalendarACI(calObject, right.toLowerCase(), value);
		}else {
            aci.setPermission(calObject, right.toLowerCase(), value);
		}
        _acitable.put(targetUser, aci);
    }
    
    /**
     * Remove permission on a User/Owner/Domain/AllUsers(DefaultPolicy)
     * @param targetUser UID of the user, "@" for the default entry
     * @param calObject Object for which permission has to be revoked e.g. Personal Calendar
     * @param right Right checked for, can be one of "e", "r" etc
     */
	public void removePermission(String targetUser, String calObject, String right)
    {
        // Null calObject and null right together drop the whole principal. Otherwise the named
        // rights go back to "n". The table must already exist.
        if(calObject == null && right == null) {
            /* remove both calObject and right for removing permission on the targetUser */
            _acitable.remove(targetUser);
        } else {
            CalendarACI aci = (CalendarACI) _acitable.get(targetUser);
            if(aci != null) {
                aci.removePermission(calObject, right);
            }
        }
    }

    private boolean isGrantedPermission(String right) {
		// Only "g" grants. "d", "n" and null all deny.
		if (right != null && right.equals("g")) {
            return true;
		}
		return false;
	}

    private void parseAccessString(String accessString) {
		_calLogger.entering("CalendarACL","parseAccessString");
        // records are separated by ";", collect tokens for each
        StringTokenizer stsemi = new StringTokenizer(accessString, ACCESS_STRING_SEPARATOR);
        // The table is created only when there is at least one item, so an empty string leaves it
        // null.
        if(stsemi.hasMoreTokens()) {
            _acitable = new OrderedMap();
        }
        // iterate
        while (stsemi.hasMoreTokens()) {
            String caci = stsemi.nextToken(); // get aci
            // split aci into tokens
            StringTokenizer stcaret = new StringTokenizer(caci, ACCESS_STRING_PARTS_SEPARATOR);
            int tokl = stcaret.countTokens();
            if (stcaret.hasMoreTokens()) {
                // grab the basic starting items
                String directoryOrDefaultUserID = stcaret.nextToken(); // webid
                String calObjectId = stcaret.nextToken(); // objid
                String whatString;
                // rights are only present when the entry has four parts
                if (tokl < 4) {
                    // Three tokens, as in "@^a^g", set up object "a" with every right still "n".
                    whatString = "";
                } else {
                    whatString = stcaret.nextToken();
                }
                String action = stcaret.nextToken(); // grant/deny flag
                // Repeated items for one principal merge into one CalendarACI. A later item
                // overwrites earlier values for the same object and letter, so "@^a^rw^g;@^a^w^d"
                // leaves r as "g" and w as "d".
                CalendarACI aci = (CalendarACI) _acitable.get(directoryOrDefaultUserID);
                if (aci == null) {
                    aci = new CalendarACI(calObjectId, whatString.toLowerCase(), action);
                } else {
                    aci.setPermission(calObjectId, whatString.toLowerCase(), action);
                }
                _acitable.put(directoryOrDefaultUserID, aci);
            }
        }
		_calLogger.exiting("CalendarACL","parseAccessString");
	}

    /**
     *
     * @return String[] containing the ACL users
     */
	public String[] getACIUsers()
    {
		// Null until an item is parsed or a permission is set.
		if(null == _acitable) {
            return null;
		}
        return _acitable.getKeys();
	}

    /**
     * Permissions of one principal, keyed by calendar object id. Each value is an array of "g",
     * "d" or "n", indexed by the slots in _rightsMap.
     */
    private class CalendarACI {
        private Hashtable _calObjToPermissionMap;

        public CalendarACI(String calObject, String right, String value)
        {
			_calLogger.entering("CalendarACI","CalendarACI:Constructor");
            // Every slot starts as "n", so rights not named read as undecided.
            String[] permission = new String[_rightsMap.size()];
            UWCUtils.initializeStringArray(permission, "n");
            parseRights(permission, right, value);
            _calObjToPermissionMap = new Hashtable();
            _calObjToPermissionMap.put(calObject, permission);
			_calLogger.exiting("CalendarACI","CalendarACI:Constructor");
		}

        private void parseRights(String[] permission, String rightsString, String value) {
            // Each character is one right, and unknown characters are skipped. For example, "rwx"
            // sets r and w only.
            for (int i=0; i < rightsString.length(); i++) {
                Integer index = (Integer)_rightsMap.get(String.valueOf(rightsString.charAt(i)));
                if (index != null) {
                    permission[index.intValue()] = value;
                }
            }
        }
            
        public String getPermission(String calObject, String right) {
			_calLogger.entering("CalendarACI","getpermission");
            // A null object means "a".
            if (calObject == null) {
                calObject = "a";
            }
            // An object with no entry reads as "n", so callers fall through to broader levels.
            if(!_calObjToPermissionMap.containsKey(calObject)) {
                return "n";
			}
            String[] tmpStringArray = (String[])_calObjToPermissionMap.get(calObject);
            // right must be one of the lowercase letters in _rightsMap.
            int rightsIndex = ((Integer)_rightsMap.get(right)).intValue();
			_calLogger.exiting("CalendarACI","getpermission");
            return tmpStringArray[rightsIndex];
		}

        public void setPermission(String calObject, String right, String value) {
			_calLogger.entering("CalendarACI","setpermission");
            String[] tmpStringArray = (String[])_calObjToPermissionMap.get(calObject);
            // A new object gets a fresh all-"n" array. An existing array is updated in place.
            if (tmpStringArray == null) {
                tmpStringArray = new String[_rightsMap.size()];
                UWCUtils.initializeStringArray(tmpStringArray, "n");
            }
            parseRights(tmpStringArray, right, value);
            _calObjToPermissionMap.put(calObject, tmpStringArray);
			_calLogger.exiting("CalendarACI","setpermission");
		}
        
        public void removePermission(String calObject, String right) {
            //Remove permission for specified "calObject" and "right" meaning set it to "n"
            setPermission(calObject, right, "n");
        }

        /**
         * Builds the "calObject^rights^g" and "calObject^rights^d" parts for each calendar object.
         */
        public String[] getAciStringPerWhat() {
            List<String> aciLines = new ArrayList<String>();
            for (String calObject : (Set<String>) _calObjToPermissionMap.keySet()) {
                StringBuffer strarrG = null;
                StringBuffer strarrD = null;
                String[] permissions = (String[])_calObjToPermissionMap.get(calObject);
                // The grant part is always emitted, even with no letters, as in "a^^g", which
                // parses back as an object with nothing decided.
                strarrG = new StringBuffer();
                strarrD = new StringBuffer();
                    // Letter order follows HashMap iteration and is not fixed.
                    for (String right : (Set<String>) _rightsMap.keySet()) {
                    int rightsIndex = ((Integer)_rightsMap.get(right)).intValue();
                    // Only "g" and "d" are written. "n" slots leave no trace in the string.
                    if(!permissions[rightsIndex].equals("n") && permissions[rightsIndex].equals("g")) {
                        strarrG.append(right);
                    }
                    if(!permissions[rightsIndex].equals("n") && permissions[rightsIndex].equals("d")) {
                        strarrD.append(right);
                    }
                }
                // grants AND denials
                // capture grant
                aciLines.add(calObject + ACCESS_STRING_PARTS_SEPARATOR + strarrG + 
                        ACCESS_STRING_PARTS_SEPARATOR + "g");
                // capture deny
                if (strarrD.length() > 0) {
                    // A deny part appears only when at least one right is denied.
                    aciLines.add(calObject + ACCESS_STRING_PARTS_SEPARATOR + strarrD + 
                            ACCESS_STRING_PARTS_SEPARATOR + "d");
                }
	    }
            return aciLines.<String>toArray(new String[0]);
        }
    }
}
