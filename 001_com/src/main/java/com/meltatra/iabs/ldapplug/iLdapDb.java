/*
 * Serves address-book entries from an LDAP directory. The constructor reads db_config.properties,
 * builds a connection pool and loads a two-way XML/LDAP translation; operations then borrow a
 * pooled connection per call and hand it back through closeLdapConn. Searches turn XPath-style
 * filters into LDAP filters with xlateSearchFilter, add objectclass and deleted=true clauses, and
 * translate each hit back into XML under a caller-supplied element. Writes build the DN from the
 * configured entry-id attribute plus the URL's DN and convert XML to attributes with
 * reverseTranslate, merging multi-valued XML blob attributes node by node. Person and group
 * entries can be flagged deleted=true instead of removed, and the purge methods later delete
 * flagged entries older than a period and stamp lastPurgeDate. The purge methods need the store
 * root cached by openUserStore, and a static flag keeps purgeAllUserContacts runs from overlapping
 * across instances.
 */
package com.meltatra.iabs.ldapplug;

import com.meltatra.iabs.dbinterface.DBPlugin;
import com.meltatra.iabs.dbinterface.PS_DBPlugin;
import com.meltatra.iabs.dbinterface.PagedSearch;
import com.meltatra.iabs.dbinterface.piDbException;
import com.meltatra.xslui.auth.ABUserSession;
import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.dbtrans.DbTransException;
import com.meltatra.xslui.dbtrans.TwoWayDbTranslation;
import com.meltatra.xslui.tools.LDAPConfigReader;
import com.meltatra.xslui.tools.LDAPPool;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.PropertiesException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPControl;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPSortKey;
import netscape.ldap.LDAPUrl;
import netscape.ldap.controls.LDAPProxiedAuthControl;
import netscape.ldap.controls.LDAPSortControl;
import netscape.ldap.controls.LDAPVirtualListControl;
import netscape.ldap.controls.LDAPVirtualListResponse;
import netscape.ldap.util.DN;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class iLdapDb implements DBPlugin, PS_DBPlugin {

	/**
	 * Zero-length array passed to toArray so the returned array is typed String[]; the list
	 * allocates a new array whenever it has elements.
	 */
	public final static String[] EMPTY_STRING_ARRAY = new String[0];

	// tag name to analyze and/or blob in modify.
	public final static String XML_BLOB_PARAM = "pipentryxmldata";

	/**
	 * Attribute holding the last purge timestamp, written by setLPD on the store root and on
	 * purged parents, and read back by initLastPurgeDate.
	 */
	public final static String LASTPURGEDATE = "lastPurgeDate";

	/**
	 * Filter-syntax characters used to build and scan LDAP filter strings in xlateSearchFilter,
	 * getStaticGrpLdapQueries and getEntry.
	 */
	public final static char LEFT_PAREN = '(';

	public final static char RIGHT_PAREN = ')';

	public final static char LEFT_BRACKET = '[';

	public final static char RIGHT_BRACKET = ']';

	public final static String EQUAL = "=";

	public final static char OR_CHAR = '|';

	public final static char AND_CHAR = '&';

	public final static char NOT_CHAR = '!';

	public final static String COMMA = ",";

	/**
	 * XPath of the display name. It is the default VLV index field, the only field the collation
	 * rule covers when search_fields is unset, and the key syncStore uses to map book and group
	 * names to new entry IDs.
	 */
	public final static String DEFAULT_SEARCH_FIELD = "entry/displayname";

	/**
	 * Operator prefixes that getFilterWCollationRule recognises at the start of the text after a
	 * field name; both orders of the two-character forms are accepted.
	 */
	private final static String LESS_THAN = "<";

	private final static String GREATER_THAN = ">";

	private final static String LESS_AND_EQUAL = "<=";

	private final static String EQUAL_AND_LESS = "=<";

	private final static String GREATER_AND_EQUAL = ">=";

	private final static String EQUAL_AND_GREATER = "=>";

	/**
	 * Pieces of the extensible-match text built by getFilterWCollationRule, of the form :rule:=op
	 * value.
	 */
	private final static String COLON = ":";

	private final static String COLON_EQUAL = ":=";

	private final static String SPACE = " ";

	private final static String STAR = "*";

	/**
	 * Flag value for openUserStore: combined with a null ps_base, a missing store root is an error
	 * instead of being created.
	 */
	private final static int EXIST_OR_BAIL = 1;

	private final static String DEFAULT_AB_ATTR_NAME = "piDefaultAB";

	/**
	 * Last path component of the config directory, used only in error messages.
	 */
	private String _db_name;

	/**
	 * When true, deleteEntry removes entries outright; when false, entries whose objectclass is a
	 * person or group type are only flagged deleted=true.
	 */
	protected boolean _delete_perm;

	/**
	 * Turns on the match-all check in pagedSearch that decides whether a virtual-list-view control
	 * is sent.
	 */
	protected boolean _vlv_paging;

	/**
	 * XML field a paged filter must test with a value starting with * for the VLV control to be
	 * used.
	 */
	protected String _vlv_index;

	protected String _login_type;

	protected String _base_DN;

	/**
	 * Attribute that forms the first RDN of each entry DN and holds its ID; it is also put,
	 * lowercased, into _skipAttrs, which XML2LDAPTranslatable receives, before addEntry appends it
	 * explicitly.
	 */
	protected String _entry_id_type;

	/**
	 * Comma-separated attributes getEntry matches the entry ID against; more than one produces an
	 * OR filter.
	 */
	protected String _search_entry_types = null;

	/**
	 * Result limit set on the search constraints of unpaged searches, getEntry, and non-VLV paged
	 * counts.
	 */
	protected int _lookthru_limit;

	/**
	 * When set, fields matched by _searchFields get an extensible-match comparison with this rule
	 * instead of a plain one.
	 */
	private String _collationRule = null;

	/**
	 * Comma-separated XML fields the collation rule applies to; when unset, only
	 * DEFAULT_SEARCH_FIELD gets it.
	 */
	private String _searchFields = null;

	/**
	 * When false, the unpaged search path rejects every call with CANT_UNPAGED_SEARCH, including
	 * the searches run by expandGroup; pagedSearch is not affected.
	 */
	private boolean _allow_unpaged_search;

	/**
	 * When true and a search lists no return fields, every translated DB attribute plus
	 * objectclass is requested instead of a null attribute list.
	 */
	private boolean _ret_db_attribs;

	/**
	 * Reads each setting from db_config.properties in the given directory with a default, then
	 * builds the pool from keys prefixed with dbKey and a dot, then loads the translation tables;
	 * every failure surfaces as a piDbException with its own code.
	 */
	public iLdapDb(File db_config_dir, int flags, String dbKey)
			throws piDbException {
		_db_name = new String(db_config_dir.getName());
		File db_config_file = new File(db_config_dir, "db_config.properties");
		PropertyReader config = null;

		try {
			config = new PropertyReader(db_config_file);
		} catch (IOException io) {
			throw new piDbException(piDbException.CANT_READ_CONFIG_FILE,
					db_config_dir + "db_config.properties");
		}

		_vlv_paging = config.getBooleanProperty("vlv_paging", "false");
		_vlv_index = config.getStringProperty("vlv_index", DEFAULT_SEARCH_FIELD);
		_base_DN = config.getStringProperty("search_dn", "");
		_entry_id_type = config.getStringProperty("entry_id", "piEntryID");
		_search_entry_types = config.getStringProperty("search_entry_types",
				"piEntryID");
		// Created here, before any add or modify passes it to XML2LDAPTranslatable.
		_skipAttrs = new HashSet();
		_skipAttrs.add(_entry_id_type.toLowerCase());

		_ret_db_attribs = config.getBooleanProperty("retrieve_db_attribs",
				"false");
		_lookthru_limit = config.getIntProperty("lookthru_limit", 1000);
		_delete_perm = config.getBooleanProperty("delete_perm", "true");
		// The admin group field is static, so the value read by the most recently constructed
		// instance applies to all instances.
		_adminGroupDn = config.getStringProperty("admin_group_dn", null);
		_collationRule = config.getStringProperty("collation_rule", null);
		_searchFields = config.getStringProperty("search_fields", null);

		_allow_unpaged_search = config.getBooleanProperty(
				"allow_unpaged_search", "true");

		_login_type = config.getStringProperty("login_type", "anon");

		// Init the LDAP connection pool.
		try {
			_ldapConnPool = LDAPConfigReader.getLDAPPool(config, dbKey + ".");
		} catch (LDAPException l) {
			// UNAVAILABLE from the pool setup is reported as CLIENT_TIMEOUT; any other code
			// becomes CANT_START_LDAP_CONN_POOL with the db name.
			if (l.getLDAPResultCode() == LDAPException.UNAVAILABLE) {
				throw new piDbException(piDbException.CLIENT_TIMEOUT, l.toString());
			} else {
				throw new piDbException(piDbException.CANT_START_LDAP_CONN_POOL,
						_db_name + " : " + l.getMessage());
			}
		}

		// Read in the two way DB/XML translations.
		try {
			_dbTrans = new TwoWayDbTranslation(db_config_dir);
		} catch (DbTransException dbx) {
			throw new piDbException(piDbException.CANT_READ_XLATE_FILE, dbx.toString());
		}

		// Default type list for searches that pass no entry types; callers with a list work on a
		// copy, so removeUselessEntryTypes never shrinks this one.
		String[] allEntryTypes = _dbTrans.getXMLTypes();
		_allXMLEntryTypes = new ArrayList<String>(Arrays.asList(allEntryTypes));
	}

	/**
	 * Expands a group element into member entries appended to resElt and returns how many were
	 * found. A group whose groupoc values include groupofuniquenames has its members/member DNs
	 * grouped by parent, and each parent is searched one level down with an OR of the member RDNs.
	 * These filters are already LDAP syntax, so filter translation is switched off for them.
	 */
	public int expandGroup(UserSession user_session, Element groupElement,
			Vector ret_fields, Vector sortby_fields, Vector entry_types,
			Element resElt) throws piDbException {
		String[] groupocs = null;
		String displayname = null;
		boolean isStatic = false;
		boolean isDynamic = false;
		HashMap ldap_queries = null;
		int member_count = 0;

		try {
			groupocs = XPathTools.getValuesByXPath(groupElement, "groupoc");
			displayname = XPathTools.getValueByXPath(groupElement,
					DEFAULT_SEARCH_FIELD);
		} catch (XSLProcessingException xpe) {
			throw new piDbException(piDbException.XSL_ERROR, xpe.toString());
		}

		if (arrayContainsString(groupocs, "groupofuniquenames")) {
			isStatic = true;
		}

		if (arrayContainsString(groupocs, "groupofurls")) {
			isDynamic = true;
		}

		if (isStatic) { // expand a static group
			String[] members = null;

			try {
				// Member values are full DNs; they are turned into one filter per parent DN below.
				members = XPathTools.getValuesByXPath(groupElement,
						"members/member");
			} catch (XSLProcessingException xpe) {
				throw new piDbException(piDbException.XSL_ERROR, xpe.toString());
			}

			// create LDAP run queries for members in static group
			ldap_queries = getStaticGrpLdapQueries(members);

			// run LDAP queries
			Iterator itr = ldap_queries.keySet().iterator();
			String search_base = null;
			StringBuffer search_filter = null;

			// Keys are parent DNs and values the StringBuffer filters built by
			// getStaticGrpLdapQueries.
			while (itr.hasNext()) {
				search_base = (String) itr.next();
				search_filter = (StringBuffer) ldap_queries.get(search_base);

				member_count += search(user_session, "ldap:///" + search_base,
						LDAPConnection.SCOPE_ONE, search_filter.toString(),
						ret_fields, sortby_fields, entry_types, resElt, 0,
						false // no filter translation required
				);
			}
		}

		isDynamic = false;
		if (isDynamic) { // expand a dynamic group
			String[] member_urls = null;
			try {
				member_urls = XPathTools.getValuesByXPath(groupElement,
						"members/memberurl");
			} catch (XSLProcessingException xpe) {
				throw new piDbException(piDbException.XSL_ERROR, xpe.toString());
			}

			int double_qm = 0;
			int single_qm = 0;
			String search_base = null;
			String search_filter = null;
			String scope_str = null;
			int scope = LDAPConnection.SCOPE_BASE;

			for (int i = 0; i < member_urls.length; i++) {
				if (member_urls != null) {
					if ((double_qm = member_urls[i].indexOf("??")) >= 0) {
						search_base = member_urls[i].substring(0, double_qm);

						if (!search_base.startsWith("ldap:///")) {
							search_base = "ldap:///" + search_base;
						}

						if ((single_qm = member_urls[i].indexOf("?",
								double_qm + 2)) >= 0) {
							scope_str = member_urls[i].substring(double_qm + 2,
									single_qm);
							if (scope_str.equalsIgnoreCase("sub")) {
								scope = LDAPConnection.SCOPE_SUB;
							} else if (scope_str.equalsIgnoreCase("base")) {
								scope = LDAPConnection.SCOPE_BASE;
							} else if (scope_str.equalsIgnoreCase("one")) {
								scope = LDAPConnection.SCOPE_ONE;
							}

							search_filter = member_urls[i]
									.substring(single_qm + 1);

							member_count += search(user_session, search_base,
									scope, search_filter, ret_fields,
									sortby_fields, entry_types, resElt, 0,
									false // no filter translation required
							);
						}
					}
				}
			}
		}
		return member_count;
	}

	/**
	 * Groups member DNs by the text after their first comma and builds one OR filter per parent.
	 * Example: cn=a,ou=p, cn=b,ou=p and cn=c,ou=q give ou=p mapped to |(cn=a)(cn=b) and ou=q
	 * mapped to |(cn=c). Only values whose first comma sits at index 3 or later are used, so the
	 * RDN must be at least three characters; null values are skipped.
	 */
	private HashMap getStaticGrpLdapQueries(String[] members) {
		boolean first = true;
		boolean hasMembers = false;
		int comma = 0;
		String rdn = null;
		String search_base = null;
		String last_search_base = null;
		StringBuffer filter = null;
		HashMap search_filters = new HashMap();

		for (int i = 0; i < members.length; i++) {
			if (members[i] != null
					&& (comma = members[i].indexOf(',')) >= 3) {
				hasMembers = true;
				rdn = members[i].substring(0, comma);
				search_base = members[i].substring(comma + 1);

				// On a change of parent the running filter is stored under the previous parent,
				// then that parent's earlier buffer is resumed or a fresh one started, so members
				// of one parent need not be adjacent in the list.
				if (!first) {
					if (!search_base.equalsIgnoreCase(last_search_base)) {
						search_filters.put(last_search_base, filter);

						if ((filter = (StringBuffer) search_filters
								.get(search_base)) == null) {
							filter = new StringBuffer("|(" + rdn + RIGHT_PAREN);
						} else {
							filter.append(LEFT_PAREN + rdn + RIGHT_PAREN);
						}
					} else {
						filter.append(LEFT_PAREN + rdn + RIGHT_PAREN);
					}
				} else {
					filter = new StringBuffer("|(" + rdn + RIGHT_PAREN);
					first = false;
				}

				last_search_base = search_base;
			}
		}

		// The last open filter is stored only after the loop; with no usable member the map stays
		// empty and expandGroup runs no search.
		if (hasMembers) {
			search_filters.put(last_search_base, filter);
		}

		return search_filters;
	}

	/**
	 * Case-insensitive membership test; the array and its elements must be non-null.
	 */
	private boolean arrayContainsString(String[] array, String val) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equalsIgnoreCase(val)) {
				return true;
			}
		}
		return false;
	}

	// Search wrapper using a subtree scope and filter translation.
	public int search(UserSession user_session, String search_base_url,
			String search_filter, Vector ret_fields, Vector sortby_fields,
			Vector entry_types, Element resElt, int flags)
			throws piDbException {
		return search(user_session, search_base_url,
				LDAPConnection.SCOPE_SUB, search_filter, ret_fields,
				sortby_fields, entry_types, resElt, flags, true);
	}

	// Main search implementation.
	private int search(UserSession user_session, String search_base_url,
			int scope, String search_filter, Vector ret_fields,
			Vector sortby_fields, Vector entry_types, Element resElt,
			int flags, boolean translate_filter) throws piDbException {
		// Check if this search is allowed.
		if (_allow_unpaged_search == false)
			throw new piDbException(piDbException.CANT_UNPAGED_SEARCH, _db_name);

		// Get base ldap url.
		LDAPUrl ldapurl = null;

		try {
			ldapurl = new LDAPUrl(search_base_url);
		} catch (java.net.MalformedURLException ex) {
			throw new piDbException(piDbException.BAD_SEARCH_BASE,
					search_base_url + " " + ex.getMessage());
		}

		String search_base = ldapurl.getDN();

		// Analyze the search base and load user's dn if needed.
		if ((search_base == null)
				|| ((search_base != null) && (search_base.length() == 0))) {
			search_base = user_session.getDN();

			if (search_base == null) {
				throw new piDbException(piDbException.BAD_SEARCH_BASE, search_base_url);
			}
		}

		// Any filter part of the URL is ANDed with the translated filter below.
		String filter_base = ldapurl.getFilter();

		// Get the DOM document and verify result element.
		if (resElt == null) {
			throw new piDbException(piDbException.INVALID_PARAMETER, "searchBook: no resElt");
		}

		Document resultTree = resElt.getOwnerDocument();

		if (resultTree == null) {
			throw new piDbException(piDbException.INVALID_PARAMETER,
					"searchBook: resElt not attached to any doc");
		}

		// Process the list of entry types.
		ArrayList etypes = null;

		// Null means all known types; a given list is copied and pruned of types without a DB
		// mapping, which throws NO_ENTRY_TYPES if none remain.
		if (entry_types == null) {
			etypes = _allXMLEntryTypes;
		} else {
			etypes = new ArrayList(entry_types);

			// Remove ents we know will have no hits in this DB.
			removeUselessEntryTypes(etypes);
		}

		// Replace all XML field names with db attr names.
		String filter = null;

		// Filters arriving already translated, as from expandGroup, skip translation and therefore
		// also get no objectclass clause.
		if (translate_filter) {
			filter = xlateSearchFilter(search_filter, etypes, false);
		} else {
			filter = search_filter; // filter translation was done earlier
		}

		// Merge filters.
		if ((filter_base != null) && (filter_base.length() > 0)) {
			// Merge example: translated filter &(cn=x)(objectclass=person) and URL filter ou=a
			// give &(&(cn=x)(objectclass=person))(ou=a); a filter already starting with ( is
			// joined without the extra wrap.
			if (!filter_base.startsWith("(")) {
				filter_base = "(" + filter_base + ")";
			}

			if (!filter.startsWith("(")) {
				filter = "&(" + filter + ")" + filter_base;
			} else {
				filter = "&" + filter + filter_base;
			}
		}

		// Translate the return fields.
		String[] ret_attribs = xlateRetFields(ret_fields, etypes, null);
		boolean have_fields = false;

		// When no return fields are given, ret_attribs is null and all attributes come back,
		// unless retrieve_db_attribs swaps in the full translated list.
		if ((ret_fields != null) && (ret_fields.size() > 0)) {
			have_fields = true;
		} else if (_ret_db_attribs) {
			ret_attribs = _dbTrans.getDbAttributeList(etypes);
			Vector tmp_ret_attribs = new Vector(Arrays.asList(ret_attribs));
			tmp_ret_attribs.add("objectclass");
			ret_attribs = (String[]) tmp_ret_attribs
					.toArray(new String[0]);
		}

		// Translate the sortby fields.
		LDAPSortControl sorter = null;
		int sortby_count = 0;
		LDAPSortKey[] sort_keys = null;

		// Sort keys are filled in place by xlateSortbyFields, one per sort field.
		if ((sortby_fields != null)
				&& ((sortby_count = sortby_fields.size()) > 0)) {
			sort_keys = new LDAPSortKey[sortby_count];
			sorter = xlateSortbyFields(sortby_fields, sort_keys, etypes);
		}

		// Get LDAP connection from pool.
		LDAPConnection ldapConn = getLDAPConn();
		// Constraints are cloned so the limit and controls set here stay with this search and
		// leave the pooled connection's defaults untouched.
		LDAPSearchConstraints cons = (LDAPSearchConstraints) ldapConn
				.getSearchConstraints().clone();
		cons.setMaxResults(_lookthru_limit);

		if (sorter != null) {
			cons.setServerControls(sorter);
		}

		if (_login_type.equalsIgnoreCase("PROXY") == true) {
			LDAPProxiedAuthControl cntrl = new LDAPProxiedAuthControl(
					user_session.getDN(), true);
			cons.setServerControls(cntrl);
		}

		// Unless searchDeletedEntries(true) was called on this object, entries flagged
		// deleted=true are excluded.
		filter = addDelFlag(filter);
		int nbEntries = 0;

		try {
			// Execute the search.
			LDAPSearchResults res = ldapConn.search(search_base, scope, filter,
					ret_attribs, false, cons);

			// Each hit is translated into XML under resElt as it arrives; a translation failure
			// stops with XML_DB_ERROR, leaving entries already appended in place.
			while (res.hasMoreElements()) {
				LDAPEntry entry = res.next();
				nbEntries++;
				LDAP2XMLTranslatable dbEntry = new LDAP2XMLTranslatable(entry);

				try {
					_dbTrans.translate(dbEntry, resElt);
				} catch (DbTransException de) {
					closeLdapConn(ldapConn);
					throw new piDbException(piDbException.XML_DB_ERROR,
							"Translate failed:" + de.toString());
				}
			}
		} catch (LDAPException ex) {
			closeLdapConn(ldapConn);

			if (ex.getLDAPResultCode() == LDAPException.UNAVAILABLE) {
				// Server disconnect.
				throw new piDbException(piDbException.CLIENT_TIMEOUT, ex.toString());
			}

			throw new piDbException(piDbException.LDAP_RW_ERROR, ex.toString());
		}

		closeLdapConn(ldapConn);

		return nbEntries;
	}

	/**
	 * Instance-wide switch read by addDelFlag in every later search, entry lookup and count on
	 * this object, not a per-call option.
	 */
	public void searchDeletedEntries(boolean delFlag) {
		_searchdel = delFlag;
	}

	/**
	 * Counts the matches and returns an iLdapSearch that holds the prepared filter, attributes,
	 * sort keys, count and VLV control for fetching pages later. With VLV the server reports the
	 * count; otherwise every match is fetched with only objectclass and counted on the client.
	 */
	public PagedSearch pagedSearch(UserSession user_session,
			String search_base_url, String search_filter, Vector ret_fields,
			Vector sortby_fields, Vector entry_types, int entries_per_page,
			int flags) throws piDbException {
		ArrayList etypes = null;

		if (entry_types == null) {
			etypes = _allXMLEntryTypes;
		} else {
			// Remove ents we know will have no hits in this DB.
			etypes = new ArrayList(entry_types);
			removeUselessEntryTypes(etypes);
		}

		boolean this_search_vlv = false;

		// VLV is used only when the first comparison in the filter is on _vlv_index with a value
		// starting with *. Example with index entry/displayname: in (entry/displayname=*) the = is
		// at 18, the ( before it at 0, the text between is the index name and the next character
		// is *, so VLV is on.
		if (_vlv_paging == true) {
			/* We must determine that our filter will return ALL entries. */
			int eqindex = search_filter.indexOf('=');

			if (eqindex > 0) {
				// A + before the = also counts as the start of the field name; failing that, the
				// nearest ( is used, and with neither the name starts at index 0.
				int param_index = search_filter.lastIndexOf('+', eqindex);

				if (param_index < 0) { // try from the matching paren.
					param_index = search_filter.lastIndexOf('(', eqindex);
				}

				if (param_index < 0) {
					param_index = -1;
				}

				String param_str = search_filter.substring(param_index + 1,
						eqindex);

				if ((param_str.equals(_vlv_index))
						&& (search_filter.charAt(eqindex + 1) == '*')) {
					this_search_vlv = true;
				}
			}
		}

		Logging.trace(Logging.DATABASE, "iLdapDb.pagedSearch(): "
				+ "Using VLV control = " + this_search_vlv);

		// A VLV filter comes back from translation without the objectclass clause.
		String filter = xlateSearchFilter(search_filter, etypes,
				this_search_vlv);

		// Get base ldap url.
		LDAPUrl ldapurl = null;

		try {
			ldapurl = new LDAPUrl(search_base_url);
		} catch (java.net.MalformedURLException ex) {
			throw new piDbException(piDbException.BAD_SEARCH_BASE,
					search_base_url + " " + ex.getMessage());
		}

		String search_base = ldapurl.getDN();

		// Analyze the serch base and load user's dn if needed.
		if ((search_base == null)
				|| ((search_base != null) && (search_base.length() == 0))) {
			search_base = user_session.getDN();

			if (search_base == null) {
				throw new piDbException(piDbException.BAD_SEARCH_BASE, search_base_url);
			}
		}

		String filter_base = ldapurl.getFilter();

		// Unlike the unpaged search, the translated filter is always wrapped in parentheses before
		// the URL filter is ANDed in.
		if ((filter_base != null) && (filter_base.length() > 0)) {
			if (!filter_base.startsWith("(")) {
				filter_base = "(" + filter_base + ")";
			}

			filter = "&(" + filter + ")" + filter_base;
		}

		// Translate the sortby fields.
		LDAPSortControl sorter = null;
		LDAPSortKey[] sort_keys = null;
		// sortby_fields must be non-null here. The first XML sort field is kept for iLdapSearch,
		// and the LDAP name of the first sort key is put first in the return attributes when
		// return fields are given.
		String main_sort_xml = (sortby_fields.size() > 0) ? (String) sortby_fields.get(0) : null;
		String mainSortLDAP = null;
		int sortby_count = 0;

		if ((sortby_count = sortby_fields.size()) > 0) {
			sort_keys = new LDAPSortKey[sortby_count];
			sorter = xlateSortbyFields(sortby_fields, sort_keys, etypes);

			if (sort_keys[0] != null) {
				mainSortLDAP = sort_keys[0].getKey();
			}
		}

		// Translate the return fields.
		String[] ret_attribs = xlateRetFields(ret_fields, etypes, mainSortLDAP);
		boolean have_fields = false;

		if ((ret_fields != null) && (ret_fields.size() > 0)) {
			have_fields = true;
		} else if (_ret_db_attribs) {
			ret_attribs = _dbTrans.getDbAttributeList(etypes);

			if (ret_attribs != null) {
				Vector tmp_ret_attribs = new Vector(Arrays
						.asList(ret_attribs));
				tmp_ret_attribs.add("objectclass");
				ret_attribs = (String[]) tmp_ret_attribs
						.toArray(new String[0]);

			} else {
				Logging.trace(Logging.DATABASE, "attribs null");
			}
		}

		// Get LDAP connection from pool.
		LDAPConnection ldapConn = getLDAPConn();
		LDAPSearchConstraints cons = (LDAPSearchConstraints) ldapConn
				.getSearchConstraints().clone();

		// Did the user specify a proxy login or not?
		// yes...we must set the proxy control.
		LDAPProxiedAuthControl pcntrl = null;

		if (_login_type.equalsIgnoreCase("PROXY") == true) {
			pcntrl = new LDAPProxiedAuthControl(user_session.getDN(),
					true);
		}

		// With VLV no result limit is set and the count arrives in a response control; otherwise
		// the lookthru limit caps the count.
		LDAPVirtualListControl vcon = null;

		if (this_search_vlv == true) {
			vcon = new LDAPVirtualListControl("A", 0, 2);
		} else {
			cons.setMaxResults(_lookthru_limit);
		}

		// Slot 0 always holds the sort control, null when there are no sort fields; the proxy
		// control and then the VLV control follow when present.
		LDAPControl[] controls = null;

		if ((vcon != null) && (pcntrl != null)) {
			controls = new LDAPControl[3];
			controls[1] = pcntrl;
			controls[2] = vcon;
		} else if ((vcon == null) && (pcntrl == null)) {
			controls = new LDAPControl[1];
		} else {
			controls = new LDAPControl[2];

			if (vcon != null) {
				controls[1] = vcon;
			} else {
				controls[1] = pcntrl;
			}
		}

		controls[0] = sorter;
		cons.setServerControls(controls);

		// Just load the objectclass attr.
		String[] this_rets = new String[1];
		this_rets[0] = new String("objectclass");
		int entrycount = 0;

		/*
		 * If the VLV search flag is true then the entry count is returned by
		 * the server. Otherwise, matching entries are retrieved from the
		 * server side and counted one by one on the client side.
		 */
		filter = addDelFlag(filter);

		try {
			// start the search but don't retrieve any data-- ONLY count!
			LDAPSearchResults sres = ldapConn.search(search_base,
					LDAPConnection.SCOPE_SUB, filter, this_rets, false, cons);

			if (this_search_vlv == true) {
				// The count is read from the LDAPVirtualListResponse among the response controls;
				// a missing control set or response is VLV_CONTROL_ERROR.
				LDAPControl[] c = ldapConn.getResponseControls();

				if (c == null) {
					// this should never happen!
					closeLdapConn(ldapConn);
					throw new piDbException(piDbException.VLV_CONTROL_ERROR);
				}

				LDAPVirtualListResponse vrcon = null;

				for (int i = 0; i < c.length; i++) {
					if (c[i] instanceof LDAPVirtualListResponse) {
						vrcon = (LDAPVirtualListResponse) c[i];

						break;
					}
				}

				if (vrcon == null) {
					// this should never happen!
					closeLdapConn(ldapConn);

					throw new piDbException(piDbException.VLV_CONTROL_ERROR);
				}

				entrycount = vrcon.getContentCount();
			} else {
				while (sres.hasMoreElements()) {
					sres.next();
					entrycount++;
				}
			}
		} catch (LDAPException ex) {
			closeLdapConn(ldapConn);

			if (ex.getLDAPResultCode() == LDAPException.UNAVAILABLE) {
				// Server disconnect, should return and not go on to other
				// DB's.

				throw new piDbException(piDbException.CLIENT_TIMEOUT, ex.toString());
			}

			throw new piDbException(piDbException.LDAP_RW_ERROR, ex.toString());
		}

		closeLdapConn(ldapConn);

		// The filter passed on already carries the deleted clause, so page fetches apply the same
		// exclusion.
		return new iLdapSearch(entries_per_page, search_base, filter,
				ret_attribs, have_fields, sort_keys, user_session, entrycount,
				main_sort_xml, vcon, this_search_vlv, _dbTrans, this);
	}

	/**
	 * Finds exactly one entry by ID under the base and translates it into resElt. Zero matches or
	 * NO_SUCH_OBJECT give ENTRY_NOT_FOUND, more than one gives DUPLICATE_ENTRY, and UNAVAILABLE
	 * gives CLIENT_TIMEOUT.
	 */
	public void getEntry(UserSession user_session, String search_base_url,
			String entry_id, Element resElt, int flags) throws piDbException {
		// Get base ldap url.
		LDAPUrl ldapurl = null;

		try {
			ldapurl = new LDAPUrl(search_base_url);
		} catch (java.net.MalformedURLException ex) {
			throw new piDbException(piDbException.BAD_SEARCH_BASE,
					search_base_url + " " + ex.getMessage());
		}

		String search_base = ldapurl.getDN();

		// Analyze the serch base and load user's dn if needed.
		if ((search_base == null)
				|| ((search_base != null) && (search_base.length() == 0))) {
			search_base = user_session.getDN();

			if (search_base == null) {
				throw new piDbException(piDbException.BAD_SEARCH_BASE, search_base_url);
			}
		}

		// Get the DOM document and verify result element.
		if (resElt == null) {
			throw new piDbException(piDbException.INVALID_PARAMETER, "searchBook: no resElt");
		}

		Document resultTree = resElt.getOwnerDocument();

		if (resultTree == null) {
			throw new piDbException(piDbException.INVALID_PARAMETER,
					"searchBook: resElt not attached to any doc");
		}

		// Translate the return fields.
		String[] ret_attribs = null;

		// Without retrieve_db_attribs the list stays null and the whole entry is read.
		if (_ret_db_attribs == true) {
			ret_attribs = _dbTrans.getAllDbAttributeList();
			Vector tmp_ret_attribs = new Vector(Arrays.asList(ret_attribs));
			tmp_ret_attribs.add("objectclass");
			ret_attribs = (String[]) tmp_ret_attribs
					.toArray(new String[0]);
		}

		// Get LDAP connection from pool.
		LDAPConnection ldapConn = getLDAPConn();
		LDAPSearchConstraints cons = (LDAPSearchConstraints) ldapConn
				.getSearchConstraints().clone();
		cons.setMaxResults(_lookthru_limit);
		// All results are read before getCount below, which otherwise also counts the messages
		// still queued.
		cons.setBatchSize(0);

		if (_login_type.equalsIgnoreCase("PROXY") == true) {
			LDAPProxiedAuthControl cntrl = new LDAPProxiedAuthControl(
					user_session.getDN(), true);
			cons.setServerControls(cntrl);
		}

		// Example with search_entry_types piEntryID,uid and ID e1: |(piEntryID=e1)(uid=e1). With a
		// single configured type the filter uses _entry_id_type instead. The ID is escaped so *,
		// parentheses and backslashes match literally.
		String[] search_types = _search_entry_types.split(",");
		String entry_str = null;

		if (search_types.length == 1) {
			entry_str = _entry_id_type + EQUAL + escapeFilterValue(entry_id);
		} else {
			entry_str = String.valueOf(OR_CHAR);

			for (int idx = 0; idx < search_types.length; idx++) {
				entry_str = entry_str + LEFT_PAREN + search_types[idx] + EQUAL
						+ escapeFilterValue(entry_id) + RIGHT_PAREN;
			}
		}

		entry_str = addDelFlag(entry_str);

		try {
			// Execute the search.
			LDAPSearchResults res = ldapConn.search(search_base,
					LDAPConnection.SCOPE_SUB, entry_str, ret_attribs, false,
					cons);

			if (res.getCount() == 0) {
				closeLdapConn(ldapConn);

				throw new piDbException(piDbException.ENTRY_NOT_FOUND,
						"invalid EntryID = " + entry_id);
			}

			if (res.getCount() > 1) {
				closeLdapConn(ldapConn);

				throw new piDbException(piDbException.DUPLICATE_ENTRY, entry_id);
			}

			LDAPEntry entry = res.next();
			LDAP2XMLTranslatable dbEntry = new LDAP2XMLTranslatable(entry);

			try {
				_dbTrans.translate(dbEntry, resElt);
			} catch (DbTransException de) {
				closeLdapConn(ldapConn);
				throw new piDbException(piDbException.XML_DB_ERROR,
						"Translate failed:" + de.toString());
			}
		} catch (LDAPException ex) {
			closeLdapConn(ldapConn);

			if (ex.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT) {
				throw new piDbException(piDbException.ENTRY_NOT_FOUND,
						"invalid EntryID = " + entry_id);
			}

			if (ex.getLDAPResultCode() == LDAPException.UNAVAILABLE) {
				// Server disconnect.
				throw new piDbException(piDbException.CLIENT_TIMEOUT, ex.toString());
			}

			throw new piDbException(piDbException.LDAP_RW_ERROR, ex.toString());
		}

		closeLdapConn(ldapConn);
	}

	// Escape the characters that have a special meaning in an LDAP filter value.
	static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}

		// Hex-escapes backslash, asterisk, both parentheses and NUL; e.g. a*(b) becomes
		// a\2a\28b\29, and null stays null.
		StringBuffer buf = new StringBuffer(value.length());

		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);

			switch (c) {
			case '\\':
				buf.append("\\5c");
				break;
			case '*':
				buf.append("\\2a");
				break;
			case '(':
				buf.append("\\28");
				break;
			case ')':
				buf.append("\\29");
				break;
			case '\0':
				buf.append("\\00");
				break;
			default:
				buf.append(c);
			}
		}

		return buf.toString();
	}

	// Escape the characters that have a special meaning in a DN attribute value.
	private static String escapeDNValue(String value) {
		if (value == null) {
			return null;
		}

		StringBuffer buf = new StringBuffer(value.length());
		int len = value.length();

		for (int i = 0; i < len; i++) {
			char c = value.charAt(i);

			// Special characters get a backslash prefix; # or space only at the start and space
			// only at the end. Example: ' a,b ' becomes '\ a\,b\ '. NUL becomes \00.
			if (c == ',' || c == '+' || c == '"' || c == '\\' || c == '<'
					|| c == '>' || c == ';'
					|| (i == 0 && (c == '#' || c == ' '))
					|| (i == len - 1 && c == ' ')) {
				buf.append('\\').append(c);
			} else if (c == '\0') {
				buf.append("\\00");
			} else {
				buf.append(c);
			}
		}

		return buf.toString();
	}

	/**
	 * Loads the store root at the URL's DN into _base_entry and _entry_dn. If it is missing,
	 * creates absent ancestors and a piPStoreRoot entry owned by the user with lastPurgeDate set
	 * to now, then copies ps_base content into it through syncStore. The cached purge date is
	 * cleared first.
	 */
	public void openUserStore(UserSession user_session, Element ps_base,
			String psRootURL, int flags) throws piDbException {
		boolean nostore = false;
		_last_purge_date = null;

		if (psRootURL == null) {
			throw new piDbException(piDbException.BAD_SEARCH_BASE);
		}

		// Get base ldap url.
		LDAPUrl ldapurl = null;

		try {
			ldapurl = new LDAPUrl(psRootURL);
		} catch (java.net.MalformedURLException ex) {
			throw new piDbException(piDbException.BAD_SEARCH_BASE, psRootURL);
		}

		_entry_dn = ldapurl.getDN();
		LDAPConnection ldapConn = getLDAPConn();

		try {
			_base_entry = ldapConn.read(_entry_dn);
			closeLdapConn(ldapConn);
		} catch (LDAPException ex) {
			closeLdapConn(ldapConn);

			if (ex.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT) {
				nostore = true;
			} else if (ex.getLDAPResultCode() == LDAPException.UNAVAILABLE) {
				// Server disconnect.
				throw new piDbException(piDbException.CLIENT_TIMEOUT, ex.toString());
			} else {
				throw new piDbException(piDbException.LDAP_RW_ERROR, ex.toString());
			}
		}

		if (nostore == true) {
			// With EXIST_OR_BAIL and nothing to copy in, a missing root is an error rather than
			// being created empty.
			if ((flags == EXIST_OR_BAIL) && (ps_base == null)) {
				throw new piDbException(piDbException.NO_STORE_OR_DEFAULT);
			}

			// No root yet, create it.
			DN dn = new DN(_entry_dn);
			String[] exploded_dn = dn.explodeDN(false);

			if (exploded_dn == null) {
				throw new piDbException(piDbException.BAD_SEARCH_BASE, _entry_dn);
			}

			// Make sure base_dn exists, if not create attr from RDN comp of DN.
			String partial_dn = exploded_dn[exploded_dn.length - 1];
			ldapConn = getLDAPConn();

			// Walks from the topmost component down. For ou=ab,o=corp,c=us it checks c=us, then
			// o=corp,c=us, creating whichever is absent; the root itself is added after the loop.
			for (int i = exploded_dn.length - 1; i > 0; i--) {
				Logging.trace(Logging.DATABASE, "trying patial dn: " + partial_dn);

				boolean add = false;
				String[] attrs = new String[1];
				attrs[0] = new String("objectclass");

				try {
					ldapConn.read(partial_dn, attrs);
				} catch (LDAPException ex) {
					// NO_SUCH_OBJECT keeps the connection open for the add below; other codes end
					// the method, so the connection is returned first.
					if (ex.getLDAPResultCode() != LDAPException.NO_SUCH_OBJECT) {
						closeLdapConn(ldapConn);
					}
					if (ex.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT) {
						add = true;
					} else if (ex.getLDAPResultCode() == LDAPException.UNAVAILABLE) {
						// Server disconnect.
						throw new piDbException(piDbException.CLIENT_TIMEOUT, ex.toString());
					} else {
						throw new piDbException(piDbException.LDAP_RW_ERROR, ex.toString());
					}
				}

				if (add == true) {
					int indx = exploded_dn[i].indexOf('=');

					if (indx <= 0) {
						closeLdapConn(ldapConn);
						throw new piDbException(piDbException.BAD_SEARCH_BASE,
								"no = sign in dn:" + _entry_dn);
					}

					String componentName = exploded_dn[i].substring(0, indx);
					String objName = componentName;

					// Objectclass for a new ancestor: organization for o, organizationalunit for
					// ou, otherwise the attribute name itself is used.
					if (componentName.equalsIgnoreCase("o")) {
						objName = new String("organization");
					} else if (componentName.equalsIgnoreCase("ou")) {
						objName = new String("organizationalunit");
					}

					LDAPAttribute[] ldap_attrs = new LDAPAttribute[2];
					ldap_attrs[0] = new LDAPAttribute("objectclass", objName);
					ldap_attrs[1] = new LDAPAttribute(componentName, exploded_dn[i]
							.substring(indx + 1));
					LDAPAttributeSet attr_set = new LDAPAttributeSet(ldap_attrs);
					LDAPEntry entry = new LDAPEntry(partial_dn, attr_set);

					try {
						ldapConn.add(entry);
					} catch (LDAPException l) {
						closeLdapConn(ldapConn);

						if (l.getLDAPResultCode() == LDAPException.UNAVAILABLE) {
							// Server disconnect.
							throw new piDbException(piDbException.CLIENT_TIMEOUT, l.toString());
						}
						throw new piDbException(piDbException.LDAP_RW_ERROR,
								" Unable to add dn: " + partial_dn + ". "
										+ l.toString());
					}
				}

				// Extends the prefix by the next component down, e.g. c=us becomes o=corp,c=us.
				partial_dn = exploded_dn[i - 1] + ',' + partial_dn;
			}

			// Now create the object.
			LDAPAttribute[] ldap_attrs = new LDAPAttribute[3];
			ldap_attrs[0] = new LDAPAttribute("objectclass", "piPStoreRoot");
			ldap_attrs[1] = new LDAPAttribute("piPStoreOwner", user_session
					.getUserId());

			DateTime dt = new DateTime();
			ldap_attrs[2] = new LDAPAttribute(LASTPURGEDATE, dt.toISOString());
			LDAPAttributeSet attr_set = new LDAPAttributeSet(ldap_attrs);
			LDAPEntry entry = new LDAPEntry(_entry_dn, attr_set);

			try {
				ldapConn.add(entry);
			} catch (LDAPException l) {
				closeLdapConn(ldapConn);

				if (l.getLDAPResultCode() == LDAPException.UNAVAILABLE) {
					// Server disconnect.
					throw new piDbException(piDbException.CLIENT_TIMEOUT, l.toString());
				}

				throw new piDbException(piDbException.LDAP_RW_ERROR, l.toString());
			}

			closeLdapConn(ldapConn);
			// Content is copied only after the root exists, since addEntry places each copied
			// entry under psRootURL.
			syncStore(user_session, ps_base, psRootURL);
			_base_entry = entry;

			// store should now be ready to use.
		} else { // store exists, check its object classes.
			boolean is_abs = false;
			LDAPAttribute base_ocs = _base_entry.getAttribute("objectclass");

			for (Enumeration oc_vals = base_ocs.getStringValues(); oc_vals
					.hasMoreElements();) {
				String oc_val = (String) oc_vals.nextElement();

				if (oc_val.equalsIgnoreCase("piPStoreRoot")) {
					is_abs = true;
				}
			}
		}
	}

	/**
	 * Adds each top-level element of ps_base with addEntry. Non-book elements have their
	 * memberofbook and memberofgroup text replaced by the new ID of an already added book or group
	 * with the same display name, so books and groups must come before the entries that refer to
	 * them.
	 */
	public void syncStore(UserSession user_session, Element ps_base,
			String psRootURL) throws piDbException {
		HashMap member_ids = new HashMap();
		Element ps_entry = null;

		if (ps_base != null) {
			try {
				// Works on a copy so rewriting member references leaves the caller's tree
				// unchanged.
				Document tmpDoc = _domBuilder.newDocument();
				Node tmpElt = _domBuilder.copyNode(ps_base, tmpDoc);
				ps_entry = (Element) tmpElt.getFirstChild();
			} catch (XMLProcessingException xpe) {
				throw new piDbException(piDbException.XSL_ERROR,
						"openUserSt: cant create xml:" + xpe.getMessage());
			}
		}

		// Now walk each of the copied elements.
		for (; ps_entry != null; ps_entry = (Element) ps_entry
				.getNextSibling()) {
			if (ps_entry.getNodeName().equals("book") == false) {
				// Resolve memberofbook string to entry ID.
				ArrayList found_nodes = new ArrayList(4);

				try {
					XPathTools.getNodesByXPath(ps_entry,
							"memberofbook", found_nodes);

					// Add any memberofgroups.
					XPathTools.getNodesByXPath(ps_entry,
							"memberofgroup", found_nodes);
				} catch (XSLProcessingException xpe) {
					throw new piDbException(piDbException.XSL_ERROR, xpe.toString());
				}

				for (int i = 0; i < found_nodes.size(); i++) {
					Node found_node = (Node) found_nodes.get(i);
					String member_val = null;
					Node value_node = found_node.getFirstChild();

					while ((value_node != null)
							&& (value_node.getNodeType() != Node.TEXT_NODE)) {
						value_node = value_node.getNextSibling();
					}

					if (value_node == null) {
						throw new piDbException(piDbException.MEMBEROF_ERROR, "empty memberofbook");
					}

					member_val = value_node.getNodeValue();

					// An empty map means no book or group has been added yet, so any reference
					// fails.
					if (member_ids.isEmpty()) {
						throw new piDbException(piDbException.MEMBEROF_ERROR, "No book defined before");
					}

					String replacement = (String) member_ids.get(member_val);

					if (replacement == null) {
						throw new piDbException(piDbException.MEMBEROF_ERROR,
								"memberofbook not matching any book");
					}

					value_node.setNodeValue(replacement);
				}


				// Also check that there is a memberofbook node
				Node membook = null;
				try {
					membook = XPathTools.getFirstNodeByXPath(ps_entry,
							"memberofbook");
				} catch (XSLProcessingException x) {
					throw new piDbException(piDbException.XSL_ERROR, x.toString());
				}

				// Each non-book element must end up with a memberofbook child, even if it also has
				// memberofgroup.
				if (membook == null) {
					throw new piDbException(piDbException.NO_MEMBEROFBOOK);
				}
			}

			String entryid = addEntry(user_session, psRootURL, ps_entry, 0);
			String entry_type = ps_entry.getNodeName();

			// Add the item entry ID to the book resolver hash.
			String fake_id = null;

			// Books and groups register display name to generated ID for later references; a
			// repeated name keeps the later ID.
			if (entry_type.equals("book") || entry_type.equals("group")) {
				try {
					fake_id = XPathTools.getValueByXPath(ps_entry,
							DEFAULT_SEARCH_FIELD);
				} catch (XSLProcessingException x) {
					throw new piDbException(piDbException.XSL_ERROR, x.toString());
				}

				if (fake_id != null) {
					member_ids.put(fake_id, entryid);
				}
			}
		}
	}

	/**
	 * Example: cn=x becomes &(cn=x)(!(deleted=true)); the result has no outer parentheses, the
	 * same form the other filters here use.
	 */
	private String addDelFlag(String filter) {
		if (_searchdel == false) {
			filter = "&(" + filter + ")(!(deleted=true))";
		}

		return filter;
	}

	/**
	 * Returns the numSubordinates value of the URL's DN from a base-scope search; the entry must
	 * match exactly once, else ENTRY_NOT_FOUND or DUPLICATE_ENTRY.
	 */
	public int getEntriesCount(String search_base) throws piDbException {
		String aVal = "1";
		int intvalue = 0;
		LDAPConnection ld = null;
		LDAPEntry findEntry = null;
		LDAPSearchResults res = null;

		// Get base ldap url.
		LDAPUrl ldapurl = null;

		try {
			ldapurl = new LDAPUrl(search_base);
		} catch (java.net.MalformedURLException ex) {
			throw new piDbException(piDbException.BAD_SEARCH_BASE,
					search_base + " " + ex.getMessage());
		}

		String entrydn = ldapurl.getDN();

		try {
			ld = getLDAPConn();
			String[] attrNames = { "numSubordinates" };
			String filter = "objectclass=*";
			filter = addDelFlag(filter);
			// All results are read before getCount, as in the search above.
			LDAPSearchConstraints cons = (LDAPSearchConstraints) ld
					.getSearchConstraints().clone();
			cons.setBatchSize(0);
			res = ld.search(entrydn, LDAPConnection.SCOPE_BASE, filter, attrNames,
					false, cons);

			int count = res.getCount();

			if (count != 1) {
				closeLdapConn(ld);

				if (count == 0) {
					throw new piDbException(piDbException.ENTRY_NOT_FOUND,
							"getEntriesCount: invalid base = " + entrydn);
				}

				throw new piDbException(piDbException.DUPLICATE_ENTRY,
						"getEntriesCount: invalid base = " + entrydn);
			}

			findEntry = res.next();

			LDAPAttribute anAttr = findEntry.getAttribute("numSubordinates");
			Enumeration enumVals = anAttr.getStringValues();

			aVal = (String) enumVals.nextElement();
			intvalue = Integer.valueOf(aVal).intValue();
		} catch (LDAPException e) {
			closeLdapConn(ld);

			if (e.getLDAPResultCode() == LDAPException.UNAVAILABLE) {
				// Server disconnect.
				throw new piDbException(piDbException.CLIENT_TIMEOUT, e.toString());
			}

			throw new piDbException(piDbException.LDAP_RW_ERROR, e.toString());
		}

		closeLdapConn(ld);

		return intvalue;
	}

	// Adds an entry with a generated entry ID.
	public String addEntry(UserSession user_session, String search_base_url,
			Element abEntry, int flags) throws piDbException {

		return addEntry(user_session, search_base_url, abEntry, flags, null,
				false);
	}

	/**
	 * Translates the XML entry to LDAP attributes, appends the entry-id attribute and adds the
	 * entry at entry_id_type=ID,base. An existing entry at that DN flagged deleted is removed
	 * first and the add proceeds; a live one gives ENTRYID_ALREADY_EXISTS. Returns the ID used.
	 */
	public String addEntry(UserSession user_session, String search_base_url,
			Element abEntry, int flags, String entry_id, boolean orderCheck)
			throws piDbException {
		// Get base ldap url.
		LDAPUrl ldapurl = null;

		try {
			ldapurl = new LDAPUrl(search_base_url);
		} catch (java.net.MalformedURLException ex) {
			throw new piDbException(piDbException.BAD_SEARCH_BASE,
					search_base_url + " " + ex.getMessage());
		}

		String search_base = ldapurl.getDN();
		// Get the next entry ID (hex time + sequence) if none was given.
		if (entry_id == null) {
			Logging.trace(Logging.DATABASE, "iLdapDb.addEntry: No entry_id provided");
		}

		entry_id = (entry_id == null) ? getEntryID() : entry_id;

		Logging.trace(Logging.DATABASE, "iLdapDb.addEntry: entry_id to add: " + entry_id);

		// The ID is DN-escaped in the DN but stored unescaped in the entry-id attribute.
		String entry_dn = new String(_entry_id_type + EQUAL
				+ escapeDNValue(entry_id) + COMMA + search_base);

		ArrayList ldapAttrs = new ArrayList();
		XML2LDAPTranslatable dbEntry = new XML2LDAPTranslatable(ldapAttrs,
				_skipAttrs);

		try {
			_dbTrans.reverseTranslate(abEntry, dbEntry, orderCheck);
		} catch (DbTransException dte) {
			if (dte.getReason() == DbTransException.XML_NOT_IN_ORDER) {
				throw new piDbException(piDbException.XML_NOT_IN_ORDER);
			} else {
				throw new piDbException(piDbException.CANT_READ_XLATE_FILE, dte.getMessage());
			}
		}

		// XML that translates to no attributes is rejected before any connection is taken.
		if (ldapAttrs.size() == 0) {
			throw new piDbException(piDbException.NO_WRITE_DATA);
		}

		LDAPAttribute eid_attr = new LDAPAttribute(_entry_id_type, entry_id);
		ldapAttrs.add(eid_attr);

		LDAPAttribute[] ldap_attrs = new LDAPAttribute[ldapAttrs.size()];
		ldap_attrs = (LDAPAttribute[]) ldapAttrs.toArray(new LDAPAttribute[ldapAttrs
				.size()]);

		LDAPAttributeSet attr_set = new LDAPAttributeSet(ldap_attrs);
		LDAPEntry entry = new LDAPEntry(entry_dn, attr_set);
		LDAPConnection ldapConn = getLDAPConn();

		if (check_purge_dup_entry(ldapConn, entry_dn) == true) {
			Logging.error(Logging.DATABASE, "iLdapDb.addEntry: THIS ENTRY ID ALREADY EXISTS!");

			closeLdapConn(ldapConn);
			throw new piDbException(piDbException.ENTRYID_ALREADY_EXISTS);
		}

		try {
			ldapConn.add(entry);
		} catch (LDAPException l) {
			closeLdapConn(ldapConn);

			if (l.getLDAPResultCode() == LDAPException.UNAVAILABLE) {
				// Server disconnect.
				throw new piDbException(piDbException.CLIENT_TIMEOUT, l.toString());
			}

			throw new piDbException(piDbException.LDAP_RW_ERROR, l.toString());
		}

		closeLdapConn(ldapConn);

		return entry_id;
	}

	/**
	 * Returns true when the DN is held by a live entry. A missing entry, or one whose first
	 * deleted value is 'true' (which is deleted here), returns false. An entry without the deleted
	 * attribute counts as live. Read errors other than NO_SUCH_OBJECT are logged and give false.
	 */
	private boolean check_purge_dup_entry(LDAPConnection ldapConn, String entry_dn) {
		LDAPEntry existing_entry = null;
		boolean entry_exists = true;

		try {
			existing_entry = ldapConn.read(entry_dn,
					new String[] { "deleted" });
		} catch (LDAPException e) {
			if (e.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT) {
				entry_exists = false;
			} else {
				Logging.trace(Logging.DATABASE,
						"iLdapDb.check_purge_dup_entry WARNING: LDAP Exception recieved, but not NO_SUCH_OBJECT");
			}
		}

		if (!entry_exists) {
			return false;
		}

		if (existing_entry == null) {
			Logging.error(Logging.DATABASE,
					"iLdapDb.check_purge_dup_entry : Entry could not be obtained");
			return false;
		}

		LDAPAttribute deleted_attr = existing_entry.getAttribute("deleted");

		if (deleted_attr == null) {
			Logging.trace(Logging.DATABASE,
					"iLdapDb.check_purge_dup_entry: deleted_attr could not be obtained");

			return true;
		}

		String[] deleted_vals = deleted_attr.getStringValueArray();

		if (deleted_vals.length < 1) {
			Logging.error(Logging.DATABASE,
					"iLdapDb.check_purge_dup_entry: deleted_attr_val could not be obtained");
			return true;
		}

		if (deleted_vals[0].equals("true")) {
			try {
				ldapConn.delete(entry_dn);
			} catch (LDAPException e) {
				Logging.error(Logging.DATABASE,
						"iLdapDb.check_purge_dup_entry: Could not delete duplicate entry");
			}

			Logging.trace(Logging.DATABASE,
					"iLdapDb.check_purge_dup_entry: Deleted duplicate entry");

			return false;
		} else {
			Logging.trace(Logging.DATABASE,
					"iLdapDb.check_purge_dup_entry: Entry not marked deleted");
			return true;
		}
	}

	/**
	 * Same as the six-argument form with the order check off.
	 */
	public void modifyEntry(UserSession user_session, String search_base_url,
			String entryID, Element abEntry, int flags)
			throws piDbException {
		modifyEntry(user_session, search_base_url, entryID, abEntry,
				flags, false);
	}

	/**
	 * Rejects entries flagged deleted as not found, reads the current entry, translates the XML
	 * into attributes to set and attributes to drop, and applies one modify that replaces existing
	 * attributes, adds new ones and deletes emptied or removed ones.
	 */
	public void modifyEntry(UserSession user_session, String search_base_url,
			String entryID, Element abEntry, int flags,
			boolean orderCheck) throws piDbException {
		// Get base ldap url.
		LDAPUrl ldapurl = null;

		try {
			ldapurl = new LDAPUrl(search_base_url);
		} catch (java.net.MalformedURLException ex) {
			throw new piDbException(piDbException.BAD_SEARCH_BASE,
					search_base_url + " " + ex.getMessage());
		}

		String search_base = ldapurl.getDN();

		String entry_dn = new String(_entry_id_type + EQUAL
				+ escapeDNValue(entryID) + COMMA + search_base);

		LDAPConnection ldapConn = getLDAPConn();

		if (isMarkedDeleted(ldapConn, entry_dn)) {
			closeLdapConn(ldapConn);
			throw new piDbException(piDbException.ENTRY_NOT_FOUND, "invalid EntryID = " + entryID);
		}

		LDAPEntry old_entry = null;

		try {
			old_entry = ldapConn.read(entry_dn);
		} catch (LDAPException x) {
			closeLdapConn(ldapConn);

			if (x.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT) {
				throw new piDbException(piDbException.ENTRY_NOT_FOUND, "invalid EntryID = " + entryID);
			}

			if (x.getLDAPResultCode() == LDAPException.UNAVAILABLE) {
				// Server disconnect.
				throw new piDbException(piDbException.CLIENT_TIMEOUT, x.toString());
			}

			throw new piDbException(piDbException.LDAP_RW_ERROR, x.toString());
		}

		ArrayList ldapModAttrs = new ArrayList();
		ArrayList ldapRemoveAttrs = new ArrayList();

		XML2LDAPTranslatable dbEntry = new XML2LDAPTranslatable(ldapModAttrs,
				ldapRemoveAttrs, _skipAttrs);

		try {
			_dbTrans.reverseTranslate(abEntry, dbEntry, orderCheck);
		} catch (DbTransException dte) {
			closeLdapConn(ldapConn);

			if (dte.getReason() == DbTransException.XML_NOT_IN_ORDER) {
				throw new piDbException(piDbException.XML_NOT_IN_ORDER);
			} else {
				throw new piDbException(piDbException.CANT_READ_XLATE_FILE,
						"Modify entry: reverseTranslate failed: " + dte.getMessage());
			}
		}

		if ((ldapModAttrs.size() == 0) && (ldapRemoveAttrs.size() == 0)) {
			closeLdapConn(ldapConn);
			throw new piDbException(piDbException.NO_WRITE_DATA, "modifyEntry: no data to modify");
		}

		// We have our modifications, now update the directory.
		LDAPModificationSet mod_set = new LDAPModificationSet();
		LDAPAttribute old_attr = null;

		// Processed in reverse list order. An empty attribute deletes the existing one. The XML
		// blob attribute is merged with its old values through handleXMLBlobAttr; old_attr is
		// re-read for it only when null, so a later blob value merges into the earlier merged
		// result.
		for (int i = ldapModAttrs.size() - 1; i >= 0; i--) {
			boolean attrReadAlready = false;

			// Write the new attribute.
			LDAPAttribute e_attr = (LDAPAttribute) ldapModAttrs.get(i);

			if (e_attr.size() == 0) { // Remove the attribute.
				old_attr = old_entry.getAttribute(e_attr.getName());

				if (old_attr != null) {
					mod_set.add(LDAPModification.DELETE, old_attr);
				}
			} else {
				boolean isXMLBlob = e_attr.getName().equalsIgnoreCase(
						XML_BLOB_PARAM);

				if ((old_attr == null) || !isXMLBlob) {
					old_attr = old_entry.getAttribute(e_attr.getName());
				}

				if (isXMLBlob) {
					e_attr = handleXMLBlobAttr(old_attr, e_attr);

					if (old_attr != null) {
						old_attr = e_attr;
					}
				}

				if (old_attr != null) {
					if (!isXMLBlob) {
						old_attr = null;
					}

					mod_set.add(LDAPModification.REPLACE, e_attr);
				} else {
					mod_set.add(LDAPModification.ADD, e_attr);
				}
			}
		}

		// Remove the requested attrs
		for (int i = ldapRemoveAttrs.size() - 1; i >= 0; i--) {
			// Attributes listed for removal are deleted only if the entry currently has them.
			LDAPAttribute e_attr = (LDAPAttribute) ldapRemoveAttrs.get(i);
			old_attr = old_entry.getAttribute(e_attr.getName());

			if (old_attr != null) {
				mod_set.add(LDAPModification.DELETE, old_attr);
			}
		}

		try {
			ldapConn.modify(entry_dn, mod_set);
		} catch (LDAPException l) {
			closeLdapConn(ldapConn);

			if (l.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT) {
				throw new piDbException(piDbException.ENTRY_NOT_FOUND, "invalid EntryID = " + entryID);
			}

			if (l.getLDAPResultCode() == LDAPException.UNAVAILABLE) {
				// Server disconnect.
				throw new piDbException(piDbException.CLIENT_TIMEOUT, l.toString());
			}

			throw new piDbException(piDbException.LDAP_RW_ERROR, l.toString());
		}

		closeLdapConn(ldapConn);
	}

	/**
	 * Merges multi-valued XML blob values keyed by each value's root element name. Old values
	 * whose root name is absent from the new ones are kept as they are. For names in both, each
	 * new child element replaces same-named elements in the old document, and an empty new child
	 * deletes them. New roots without an old match are kept if they have content.
	 */
	private LDAPAttribute handleXMLBlobAttr(LDAPAttribute old_attr,
			LDAPAttribute new_attr) throws piDbException {

		String[] xmlOldAttr = null;

		if (old_attr != null) {
			xmlOldAttr = old_attr.getStringValueArray();
		}

		String[] xmlNewAttr = new_attr.getStringValueArray();
		HashMap oldAttrDOMMap = new HashMap();
		HashMap newAttrDOMMap = new HashMap();

		// Create Table of Elements to iterate thru later on
		for (int i = 0; ((xmlOldAttr != null) && (i < xmlOldAttr.length)); i++) {
			String oldAttr = xmlOldAttr[i];
			Document oldAttrDOM = null;

			try {
				oldAttrDOM = _domBuilder.parse(new StringReader(oldAttr),
						true);
			} catch (XMLProcessingException xpe) {
				throw new piDbException(piDbException.XML_DB_ERROR,
						"Parsing failed[Existing attributes] - " +
						xpe.getMessage());
			}

			Element ele = oldAttrDOM.getDocumentElement();
			String eleName = ele.getNodeName();
			// A repeated root name overwrites the earlier one, so each name yields at most one
			// document.
			oldAttrDOMMap.put(eleName, oldAttrDOM);
		}

		for (int i = 0; i < xmlNewAttr.length; i++) {
			String newAttr = xmlNewAttr[i];
			Document newAttrDOM = null;

			try {
				newAttrDOM = _domBuilder.parse(new StringReader(newAttr),
						true);
			} catch (XMLProcessingException xpe) {
				throw new piDbException(piDbException.XML_DB_ERROR,
						"Parsing failed[New attributes] - " +
						xpe.getMessage());
			}

			Element ele = newAttrDOM.getDocumentElement();
			String eleName = ele.getNodeName();
			newAttrDOMMap.put(ele.getNodeName(), newAttrDOM);
		}

		ArrayList finalAttrList = new ArrayList();
		Set oldAttrKeySet = oldAttrDOMMap.keySet();
		// Keys are copied into an array before the loop, giving a fixed order for the kept old
		// values.
		String[] oldAttrkeys = (String[]) oldAttrKeySet.toArray(EMPTY_STRING_ARRAY);

		for (int i = 0; i < oldAttrkeys.length; i++) {
			String attrName = oldAttrkeys[i];

			if ((null != newAttrDOMMap) &&
					(newAttrDOMMap.containsKey(attrName) == false)) {
				try {
					String dataval = getStringFromDoc(
							(Document) oldAttrDOMMap.get(attrName));

					finalAttrList.add(dataval);
				} catch (Exception xpe) {
					throw new piDbException(piDbException.XML_DB_ERROR,
							"Error while getting changed XML[copying existing nodes] ->" +
							xpe.getMessage());
				}
			}
		}

		Set newAttrKeySet = newAttrDOMMap.keySet();
		String[] newAttrkeys = (String[]) newAttrKeySet.toArray(EMPTY_STRING_ARRAY);

		for (int i = 0; i < newAttrkeys.length; i++) {
			String attrName = newAttrkeys[i];

			Document oldAttrDOM = (Document) oldAttrDOMMap.get(attrName);
			Document newAttrDOM = (Document) newAttrDOMMap.get(attrName);
			Element newDocEle = newAttrDOM.getDocumentElement();
			// docToCopy is set only when a change touched the old document or the value is new;
			// when it stays null this root name adds no value to the result.
			Document docToCopy = null;

			// Taken when the old values contain a document with this root name.
			if ((null != oldAttrDOM) &&
					((null == oldAttrDOM) ||
					(oldAttrDOMMap.containsKey(attrName) == true))) {

				// Copy only the native tags.
				if (newDocEle.hasChildNodes() == true) {
					// This iterates thru all the nodes and either replaces
					// or adds the sibling nodes.

					NodeList nList = newDocEle.getChildNodes();
					Node nItem = null;

					Node prevNode = null;
					boolean mvOldNodeRemoved = false;

					for (int k = 0; k < nList.getLength(); k++) {
						boolean removeNode = false;
						nItem = nList.item(k);

						// Only element children are merged; text and other node types in the new
						// document are ignored.
						if (nItem.getNodeType() == Node.ELEMENT_NODE) {
							String val = nItem.getNodeValue();

							// An element's node value is null in DOM, so removal depends on having
							// no children: e.g. <phone/> deletes every phone element anywhere in
							// the old document.
							if (nItem.getNodeValue() == null &&
									nItem.hasChildNodes() == false) {
								removeNode = true;
							}

							Logging.trace(Logging.XSLT,
									"Remove " + nItem.getNodeName() +
									"? -> " + removeNode);

							// Find the tag in the old document.
							NodeList oldAttrNodes = oldAttrDOM.getElementsByTagName(
									nItem.getNodeName());

							if ((null != oldAttrNodes) &&
									((null == oldAttrNodes) ||
									(oldAttrNodes.getLength() != 0))) {
								// Check if we need to remove the tag
								// and it's contents
								if (removeNode == true) {
									Node oldNode = oldAttrNodes.item(0);
									oldNode.getParentNode().removeChild(
											oldNode);

									// Remove all the nodes with the same
									// name.

									while (true) {
										oldAttrNodes = oldAttrDOM.getElementsByTagName(
												nItem.getNodeName());

										if ((null == oldAttrNodes) ||
												((null != oldAttrNodes) &&
												(oldAttrNodes.getLength() == 0))) {
											break;
										} else {
											oldNode = oldAttrNodes.item(0);
											oldNode.getParentNode().removeChild(
													oldNode);
										}
									}

									docToCopy = oldAttrDOM;
								} else {
									// Have old element, replace it.
									// Need to detect if first in list and
									// remove all other nodes with same name.
									String curNodeName = nItem.getNodeName();

									try {
										// Old same-named elements are cleared only when this child
										// starts a run, so consecutive email children in the new
										// value all survive: the first clears the old ones, then
										// each is appended.
										if ((prevNode == null) || ((prevNode != null) &&
												(prevNode.getNodeName().equals(
														curNodeName) == false))) {
											Node oldNode = oldAttrNodes.item(0);
											oldNode.getParentNode().removeChild(
													oldNode);

											// Remove all the nodes with the
											// same name.
											while (true) {
												oldAttrNodes = oldAttrDOM.getElementsByTagName(
														nItem.getNodeName());

												if ((null == oldAttrNodes) ||
														((null != oldAttrNodes) &&
														(oldAttrNodes.getLength() == 0))) {
													break;
												} else {
													oldNode = oldAttrNodes.item(0);
													oldNode.getParentNode().removeChild(
															oldNode);
												}
											}
										}

										// Now append the new node
										Node curElt = _domBuilder.copyNode(
												nItem, oldAttrDOM);
										oldAttrDOM.getDocumentElement().appendChild(
												curElt);
										docToCopy = oldAttrDOM;
									} catch (XMLProcessingException xpe) {
										throw new piDbException(piDbException.XML_DB_ERROR,
												"Error while replacing node - " +
												xpe.getMessage());
									}
								}
							} else {
								Logging.trace(Logging.XSLT, "New Node so copying");

								// New node to add.
								if (removeNode == false) {
									try {
										Node curElt = _domBuilder.copyNode(nItem,
												oldAttrDOM);
										oldAttrDOM.getDocumentElement().appendChild(
												curElt);
										docToCopy = oldAttrDOM;
									} catch (XMLProcessingException xpe) {
										throw new piDbException(piDbException.XML_DB_ERROR,
												"Error while copying node - " +
												xpe.getMessage());
									}
								}
							}
						}

						if (prevNode != null) {
							if (prevNode.getNodeName() == nItem.getNodeName()) {
								mvOldNodeRemoved = false;
							}
						}

						prevNode = nItem;
					}
				} else { // isn't a child node.
					docToCopy = null;
				}
			} else { // Have a new element and we have no prev elements with
				// same Name.
				Logging.trace(Logging.DATABASE,
						"Olddom is null or it doesn't have so we will add it "
						+ attrName);

				// A new root is kept only when it has content; an empty one is dropped.
				if (newDocEle.getNodeValue() != null
						|| newDocEle.hasChildNodes() == true) {
					docToCopy = newAttrDOM;
				}
			}

			try {
				String dataval = getStringFromDoc(docToCopy);
				if (dataval != null) {
					finalAttrList.add(dataval);
				}
			} catch (Exception xpe) {
				throw new piDbException(piDbException.XML_DB_ERROR,
						"Error while getting changed XML ->" + xpe.getMessage());
			}
		}

		String attr_name = new_attr.getName();
		String[] finalAttrs = (String[]) finalAttrList.toArray(EMPTY_STRING_ARRAY);

		// The attribute's values are rebuilt entirely from the merged strings, which is why
		// modifyEntry sends it as a REPLACE.
		LDAPAttribute new_attr_list = new LDAPAttribute(attr_name, finalAttrs);
		return new_attr_list;
	}

	/**
	 * Serialises a node into the string stored as a blob value; null input yields null, which
	 * callers treat as no value. Output with no newline from index 2 on raises
	 * XMLProcessingException.
	 */
	private String getStringFromDoc(Node nodeToDump) throws XMLProcessingException {
		if (null == nodeToDump) {
			return null;
		}

		// Start with a larger buffer than the default one.
		ByteArrayOutputStream ostream = new ByteArrayOutputStream(128);
		XMLDOMBuilder.dumpNode(nodeToDump, ostream, true);

		String dataval = ostream.toString();
		int index1 = 0;

		// Drop the first line of the dump.
		if ((index1 = dataval.indexOf('\n', 2)) >= 0) {
			dataval = dataval.substring(index1 + 1);
		} else {
			throw new XMLProcessingException(
					"Error - Couldn't dump/analyze Elt");
		}

		return dataval;
	}

	/**
	 * Reads the entry's objectclasses; PITYPEPERSON or PITYPEGROUP entries (case-insensitive) are
	 * only flagged deleted=true when delete_perm is false, anything else is removed. Errors map to
	 * ENTRY_NOT_FOUND, CLIENT_TIMEOUT or LDAP_RW_ERROR.
	 */
	public void deleteEntry(UserSession user_session, String search_base_url,
			String entryID, int flags) throws piDbException {
		// Get base ldap url.
		LDAPUrl ldapurl = null;

		try {
			ldapurl = new LDAPUrl(search_base_url);
		} catch (java.net.MalformedURLException ex) {
			throw new piDbException(piDbException.BAD_SEARCH_BASE,
					search_base_url + " " + ex.getMessage());
		}

		String search_base = ldapurl.getDN();
		Logging.trace(Logging.DATABASE, "Deleting LDAP entry: " + entryID);

		String entry_dn = new String(_entry_id_type + EQUAL
				+ escapeDNValue(entryID) + COMMA + search_base);

		LDAPConnection ldapConn = getLDAPConn();

		try {
			LDAPEntry entry = ldapConn.read(entry_dn);
			LDAPAttribute oc = entry.getAttribute("objectclass");
			boolean canBeMarkedAsDeleted = false;
			String[] vals = oc.getStringValueArray();

			for (int i = 0; i < vals.length; i++) {
				if (vals[i].equalsIgnoreCase("PITYPEPERSON") ||
						vals[i].equalsIgnoreCase("PITYPEGROUP")) {
					canBeMarkedAsDeleted = true;
					break;
				}
			}

			// Flagged entries stay in place; search filters hide them and the purge methods remove
			// them later.
			if ((!_delete_perm) && (canBeMarkedAsDeleted == true)) {
				markAsDeleted(ldapConn, entry_dn, entry);
			} else {
				ldapConn.delete(entry_dn);
			}
		} catch (LDAPException x) {
			closeLdapConn(ldapConn);
			if (x.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT) {
				throw new piDbException(piDbException.ENTRY_NOT_FOUND, "invalid EntryID = " + entryID);
			}

			if (x.getLDAPResultCode() == LDAPException.UNAVAILABLE) {
				// Server disconnect.
				throw new piDbException(piDbException.CLIENT_TIMEOUT, x.toString());
			}

			throw new piDbException(piDbException.LDAP_RW_ERROR, x.toString());
		}

		closeLdapConn(ldapConn);
	}


	/**
	 * A purge is due when forced or when no last purge date is cached; otherwise only once the
	 * cached date plus a Duration built from purgeInterval is not after now.
	 */
	private boolean purgeRequired(boolean forcedPurge, int purgeInterval) throws ParseException, PropertiesException {
		int purgeCount = 0;
		boolean required = false;
		if ((forcedPurge != true) && (_last_purge_date != null)) {
			DateTime currentDate = new DateTime();
			DateTime lpd = new DateTime(_last_purge_date);

			lpd.add(new Duration(purgeInterval, 0, 0, 0));
			Logging.trace(Logging.DATABASE, "purgerq:" + lpd.toISOString() +
					" after " + currentDate.toISOString());

			if (lpd.after(currentDate) == false) {
				required = true;
			}
		} else {
			required = true;
		}
		Logging.trace(Logging.DATABASE, "purge required is:" + String.valueOf(required));
		return required;

	}

	/**
	 * Static, class-synchronized accessors for the flag shared by every instance in the JVM.
	 */
	public static synchronized boolean getPurgeState() {
		return _purgeInProgress;
	}
	public static synchronized void setPurgeInProgress(boolean state) {
		_purgeInProgress = state;
	}

	/**
	 * Test-and-set under the class lock; returns false when a purge is already running, so two
	 * callers cannot both start.
	 */
	private static synchronized boolean startPurge() {
		if (_purgeInProgress) {
			return false;
		}
		_purgeInProgress = true;
		return true;
	}

	/**
	 * Allowed only when admin_group_dn is configured and the user's own entry lists that DN,
	 * case-insensitively, in memberOf. The session is cast to ABUserSession to get the user DN; an
	 * LDAP error becomes LDAP_RW_ERROR.
	 */
	private boolean isAllowedToPurgeAll(UserSession user) throws piDbException {
		boolean isAllowed = false;

		LDAPConnection conn = null;

		try {
			ABUserSession a = (ABUserSession) user;
			conn = getLDAPConn();

			LDAPEntry entry = conn.read(a.getUserDN());
			Logging.trace(Logging.DATABASE, a.getUserDN());
			LDAPAttribute mem = entry.getAttribute("memberOf");

			if (mem != null) {
				String[] vals = mem.getStringValueArray();

				if ((vals != null) && (vals.length > 0)) {
					// get the name of the admin group
					// if not set then we don't allow to purge all user

					if ((_adminGroupDn != null) && (_adminGroupDn.length() > 0)) {
						Logging.trace(Logging.DATABASE, "AdmingroupDN:" + _adminGroupDn);

						for (int i = 0; i < vals.length; i++) {
							Logging.trace(Logging.DATABASE, "memberOf attribute value:" + vals[i]);

							if (_adminGroupDn.equalsIgnoreCase(vals[i])) {
								isAllowed = true;
								break;
							}
						}

					}
				}
			}
		} catch (LDAPException e) {
			if (conn != null) {
				closeLdapConn(conn);
			}

			throw new piDbException(piDbException.LDAP_RW_ERROR, e.getMessage());
		}

		closeLdapConn(conn);

		return isAllowed;
	}

	/**
	 * Deletes flagged entries older than expPeriod anywhere under the parent of the store root,
	 * for members of the admin group only, and returns parent DN mapped to a count string. The
	 * store root must have been loaded by openUserStore.
	 */
	public Hashtable purgeAllUserContacts(UserSession user, int expPeriod) throws piDbException {

		if (startPurge() == false) {
			throw new piDbException(piDbException.LDAP_RW_ERROR, "Purge is already in progress...");
		}

		setPurgeInProgress(true);

		if (isAllowedToPurgeAll(user) == false) {
			setPurgeInProgress(false);
			throw new piDbException(piDbException.LDAP_RW_ERROR,
					"You don't have permission to purge all user contacts..");
		}

		try {
			initLastPurgeDate();
		} catch (piDbException e) {
			setPurgeInProgress(false);
			throw e;
		}

		// strip the first RDN of the store root...this will give us the base
		// of the ldap DB
		String baseURL = _base_entry.getDN();

		Logging.trace(Logging.DATABASE, baseURL);

		// Drops the first RDN, e.g. cn=store,ou=u1,o=corp becomes ou=u1,o=corp; the result is a
		// plain DN passed straight to search.
		baseURL = baseURL.substring(baseURL.indexOf(',') + 1);

		Logging.trace(Logging.DATABASE, baseURL);

		LDAPConnection conn = getLDAPConn();
		Hashtable stat = null;

		try {
			stat = purgeAll(conn, baseURL, expPeriod);
		} catch (LDAPException e) {
			closeLdapConn(conn);

			setPurgeInProgress(false);

			// dump the stack
			dump_stack(e);

			Logging.error(Logging.DATABASE, e.getMessage());
			throw new piDbException(piDbException.LDAP_RW_ERROR, e.getMessage());
		} catch (Exception e) {
			closeLdapConn(conn);
			setPurgeInProgress(false);

			Logging.error(Logging.DATABASE, e.getMessage());
			dump_stack(e);
			throw new piDbException(piDbException.LDAP_RW_ERROR, e.getMessage());
		}

		closeLdapConn(conn);

		setPurgeInProgress(false);

		return stat;
	}

	private void dump_stack(Exception e) {
		Logging.error(Logging.DATABASE, "*** Start Stack Trace ******");

		StackTraceElement[] frames = e.getStackTrace();

		for (int i = 0; i < frames.length; i++) {
			StackTraceElement frame = frames[i];
			Logging.error(Logging.DATABASE, frame.getClassName() + "." + frame.getMethodName() + "@" +
					frame.getLineNumber());
		}

		Logging.error(Logging.DATABASE, "****** End Stack Trace ******");
	}

	/**
	 * Deletes every purge-filter match under the base, grouping by parent DN. The first hit of a
	 * new parent records "1" and stamps lastPurgeDate on that parent; a higher count is written
	 * when the parent changes and at the end. Example: hits a1, a2 under P then b1 under Q give P
	 * "2" and Q "1".
	 */
	private Hashtable purgeAll(LDAPConnection conn, String baseURL, int expPeriod) throws LDAPException,
			piDbException {
		Hashtable dns = new Hashtable();

		String[] ret_attribs = new String[1];
		ret_attribs[0] = "modifyTimestamp";

		int purgeCount = 0;
		LDAPSearchResults res = conn.search(baseURL, LDAPConnection.SCOPE_SUB, getPurgeFilter(expPeriod), ret_attribs,
				false);

		// iterate to purge and keep the strcuture of to be purged by a hashtable
		String currDate = getLdapDate(new DateTime().toISOString());
		String currentDn = null;

		// currDate, the stamp written to each parent, is the current time in getLdapDate form.
		while (res.hasMoreElements()) {
			LDAPEntry entry = res.next();

			String dn = entry.getDN();
			dn = dn.substring(dn.indexOf(',') + 1);

			if (dns.containsKey(dn) == false) {
				// persisted if there was entries to be purged
				if ((currentDn != null) && (purgeCount > 1)) {
					dns.put(currentDn, String.valueOf(purgeCount));
					Logging.error(Logging.DATABASE, "putting :" + currentDn + ":" + String.valueOf(purgeCount));
				}

				// first occurrence
				purgeCount = 1;

				dns.put(dn, String.valueOf(purgeCount));
				Logging.error(Logging.DATABASE, "putting :" + dn + ":" + String.valueOf(purgeCount));
				setLPD(conn, dn, currDate);
				currentDn = dn;
			} else {
				purgeCount++;
			}

			conn.delete(entry.getDN());
		}

		// the last one to insert
		if ((currentDn != null) && (purgeCount > 1)) {
			dns.put(currentDn, String.valueOf(purgeCount));
			Logging.error(Logging.DATABASE, "putting :" + currentDn + ":" + String.valueOf(purgeCount));
		}

		return dns;
	}

	/**
	 * Requires _base_entry from openUserStore; copies its first lastPurgeDate value into
	 * _last_purge_date in getISODate form, leaving the cache unchanged when the attribute is
	 * absent.
	 */
	private void initLastPurgeDate() throws piDbException {

		if (_base_entry == null) {
			throw new piDbException(piDbException.LDAP_RW_ERROR, "entry not found");
		}

		LDAPAttribute lp = _base_entry.getAttribute(LASTPURGEDATE);

		if (lp != null) {
			String[] vals = lp.getStringValueArray();

			if ((vals != null) && (vals.length > 0)) {
				_last_purge_date = getISODate(vals[0]);

			}
		}
	}

	/**
	 * Purges flagged entries under baseURL only when purgeRequired says one is due, returning the
	 * number deleted (0 when skipped); date errors become LDAP_RW_ERROR.
	 */
	public int purgeEntries(UserSession user, String baseURL, boolean forcedPurge, int purgeInterval, int expirePeriod)
			throws piDbException {
		int purgeCount = 0;

		// get the last purge date
		boolean p = false;

		initLastPurgeDate();

		try {
			p = purgeRequired(forcedPurge, purgeInterval);
		} catch (ParseException e) {
			throw new piDbException(piDbException.LDAP_RW_ERROR, e.getMessage());
		} catch (PropertiesException e) {
			throw new piDbException(piDbException.LDAP_RW_ERROR, e.getMessage());
		}

		if (p == true) {
			LDAPConnection conn = getLDAPConn();

			try {
				purgeCount = purge(conn, user, expirePeriod, baseURL);
			} catch (LDAPException e) {
				closeLdapConn(conn);

				throw new piDbException(piDbException.LDAP_RW_ERROR, e.toString());
			}

			closeLdapConn(conn);
		}

		return purgeCount;

	}

	/**
	 * Removes the character at index 8, the inverse of getISODate: e.g. ABCDEFGHTxyz becomes
	 * ABCDEFGHxyz.
	 */
	private String getLdapDate(String d) {

		if (d != null) {
			return d.substring(0, 8) + d.substring(9);
		}

		return null;
	}

	/**
	 * Inserts T after the first 8 characters, e.g. ABCDEFGHxyz becomes ABCDEFGHTxyz; the input
	 * needs at least 8 characters.
	 */
	private String getISODate(String d) {

		if (d != null) {
			return d.substring(0, 8) + "T" + d.substring(8);
		}

		return null;
	}

	/**
	 * Builds &(objectclass=*)(deleted=true)(modifyTimestamp<=cutoff) without outer parentheses,
	 * where cutoff is now plus a negatively signed Duration built from expirePeriod, in
	 * getLdapDate form.
	 */
	private String getPurgeFilter(int expirePeriod) throws piDbException {
		String cd = null;

		try {
			DateTime currDate = new DateTime();
			Duration d = new Duration(expirePeriod, 0, 0, 0);
			d.setSign(-1);
			currDate.add(d);
			cd = getLdapDate(currDate.toISOString());
		} catch (PropertiesException p) {
			throw new piDbException(piDbException.LDAP_RW_ERROR, p.getMessage());
		}

		String filter = "&(objectclass=*)" + "(deleted=true)" + LEFT_PAREN + "modifyTimestamp" + LESS_AND_EQUAL +
				cd + RIGHT_PAREN;
		Logging.trace(Logging.DATABASE, "purge filter:" + filter);

		return filter;
	}

	/**
	 * Deletes every purge-filter match under the URL's DN (an empty DN means the user's own DN),
	 * then stamps the current time as lastPurgeDate on the store root, so _base_entry must be
	 * loaded.
	 */
	private int purge(LDAPConnection conn, UserSession user_session, int expirePeriod, String baseURL)
			throws LDAPException, piDbException {
		// Get base ldap url.
		LDAPUrl ldapurl = null;

		Logging.trace(Logging.DATABASE, "in ildapdb purge");

		try {
			ldapurl = new LDAPUrl(baseURL);
		} catch (java.net.MalformedURLException ex) {
			throw new piDbException(piDbException.BAD_SEARCH_BASE, baseURL + " " + ex.getMessage());
		}

		String search_base = ldapurl.getDN();

		if ((search_base == null) || ((search_base != null) && (search_base.length() == 0))) {
			search_base = user_session.getDN();

			if (search_base == null) {
				throw new piDbException(piDbException.BAD_SEARCH_BASE, baseURL);
			}
		}

		String[] ret_attribs = new String[1];
		ret_attribs[0] = "modifyTimestamp";

		int purgeCount = 0;
		LDAPSearchResults res = conn.search(search_base, LDAPConnection.SCOPE_SUB, getPurgeFilter(expirePeriod),
				ret_attribs, false);

		while (res.hasMoreElements()) {
			LDAPEntry entry = res.next();
			conn.delete(entry.getDN());
			purgeCount++;
		}

		setLPD(conn, _base_entry.getDN(), getLdapDate(new DateTime().toISOString()));

		return purgeCount;
	}

	/**
	 * Writes lpd to lastPurgeDate on dn, ADD when absent and REPLACE otherwise, and caches its ISO
	 * form even when dn is not the store root.
	 */
	private void setLPD(LDAPConnection conn, String dn, String lpd) throws LDAPException {
		LDAPEntry entry = conn.read(dn);

		LDAPAttribute lp = entry.getAttribute(LASTPURGEDATE);

		LDAPAttribute lastPurgeDate = new LDAPAttribute(LASTPURGEDATE, lpd);

		LDAPModificationSet modSet = new LDAPModificationSet();

		if (lp == null) {
			modSet.add(LDAPModification.ADD, lastPurgeDate);
		} else {
			modSet.add(LDAPModification.REPLACE, lastPurgeDate);
		}

		conn.modify(dn, modSet);
		_last_purge_date = getISODate(lpd);
	}

	/**
	 * Returns the cached date in LDAP form, loading it from the store root on first use; a load
	 * failure is only traced and null is returned.
	 */
	public String getLastPurgeDate() {

		try {
			if (_last_purge_date == null) {
				initLastPurgeDate();
			}
		} catch (piDbException e) {
			Logging.trace(Logging.PSTORE, e.getMessage());
		}

		return getLdapDate(_last_purge_date);
	}

	/**
	 * Sets deleted=true, with ADD when the entry lacks the attribute and REPLACE otherwise.
	 */
	private void markAsDeleted(LDAPConnection ldapConn, String entryDn, LDAPEntry entry) throws LDAPException {
		LDAPModificationSet modSet = new LDAPModificationSet();
		LDAPAttribute setAsDeleted = new LDAPAttribute(DELETED, "true");

		LDAPAttribute delStatus = entry.getAttribute(DELETED);

		if (delStatus == null) {
			modSet.add(LDAPModification.ADD, setAsDeleted);
		} else {
			modSet.add(LDAPModification.REPLACE, setAsDeleted);
		}

		ldapConn.modify(entryDn, modSet);
	}

	/**
	 * True only when the first deleted value is exactly 'true' or the attribute has no values;
	 * missing entries, read errors and entries without the attribute give false, leaving
	 * modifyEntry's own read to decide those cases.
	 */
	private boolean isMarkedDeleted(LDAPConnection ldapConn, String entry_dn) {
		LDAPEntry existing_entry = null;
		boolean entry_exists = true;

		try {
			existing_entry = ldapConn.read(entry_dn, new String[] { "deleted" });
		} catch (LDAPException e) {
			if (e.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT) {
				entry_exists = false;
			} else {
				Logging.trace(Logging.DATABASE,
						"iLdapDb.isMarkedDeleted WARNING: LDAP Exception recieved, but not NO_SUCH_OBJECT");
			}
		}

		if (entry_exists == false) {
			return false;
		}

		if (existing_entry == null) {
			Logging.error(Logging.DATABASE, "iLdapDb.isMarkedDeleted : Entry could not be obtained");

			return false;
		}

		LDAPAttribute deleted_attr = existing_entry.getAttribute("deleted");

		if (deleted_attr == null) {
			Logging.trace(Logging.DATABASE,
					"iLdapDb.check_purge_dup_entry: deleted_attr could not be obtained");

			return false;
		}

		String[] deleted_vals = deleted_attr.getStringValueArray();

		if (deleted_vals.length < 1) {
			Logging.error(Logging.DATABASE,
					"iLdapDb.check_purge_dup_entry: deleted_attr_val could not be obtained");

			return true;
		}

		if (deleted_vals[0].equals("true") == true) {
			return true;
		} else {
			return false;
		}
	}

	// /////////////////// Internal Method Implementation /////////////////////
	private void removeUselessEntryTypes(ArrayList entry_types)
			throws piDbException {
		// Removes in place each type with no DB mapping; the index advances only when nothing was
		// removed, so adjacent unmapped types are all caught.
		int i = 0;

		while (i < entry_types.size()) {
			if (_dbTrans.getDbTypeForXMLType((String) entry_types.get(i)) == null) {
				entry_types.remove(i);
			} else {
				i++;
			}
		}

		if (entry_types.size() <= 0) {
			throw new piDbException(piDbException.NO_ENTRY_TYPES);
		}
	}

	// Get access to the LDAP connection pool and return a free connection.
	protected LDAPConnection getLDAPConn() throws piDbException {
		LDAPConnection ldapConn = null;

		try {
			ldapConn = _ldapConnPool.getConnection();
		} catch (LDAPException ex) {
			// Report error.
			throw new piDbException(piDbException.LDAP_CONNECT_ERROR, ex.getMessage());
		}

		// A null from the pool is reported as a connect error, the same as a pool exception.
		if (ldapConn == null) {
			throw new piDbException(piDbException.LDAP_CONNECT_ERROR,
					"request for a connection from pool time out");
		}

		return ldapConn;
	}

	protected void closeLdapConn(LDAPConnection ldapConn) {
		_ldapConnPool.close(ldapConn);
	}

	// Filter parser stuff.
	private String xlateSearchFilter(String search_filter, ArrayList entry_types,
			boolean is_vlv) throws piDbException {
		// level tracks parenthesis depth and indexes action_and, so nesting must stay below 10
		// levels.
		int level = 0;
		boolean[] action_and = new boolean[10];
		action_and[0] = false;

		int end_index = 0;

		// We'll build up the new filter using a string buffer.
		StringBuffer ret_str_buf = new StringBuffer(search_filter);
		// ret_str_buf is the output, rewritten one comparison at a time; parse_str is the
		// unconsumed rest of the input.
		String parse_str = new String(search_filter);

		// Scans left to right: (, &, | and ! are consumed; on ) the depth drops, and depth 0 with
		// nothing left ends the scan. Any other character starts a field comparison.
		while (true) {
			char char_at = parse_str.charAt(0);

			if (char_at == LEFT_PAREN) {
				level++;
				parse_str = parse_str.substring(1);
				continue;
			} else if (char_at == AND_CHAR) {
				action_and[level] = true;
				parse_str = parse_str.substring(1);
				continue;
			} else if ((char_at == OR_CHAR) || (char_at == NOT_CHAR)) {
				parse_str = parse_str.substring(1);
				continue;
			} else if (char_at == RIGHT_PAREN) {
				if (action_and[level]) {
				}
				parse_str = parse_str.substring(1);

				if (--level < 0) {
					throw new piDbException(piDbException.FILTER_PARSE_ERROR, search_filter);
				}

				if ((level != 0) || (parse_str.length() != 0)) {
					continue;
				}
				// This is the end of the filter.
			} else {
				String field = null;
				boolean breakout = false;
				String rest_of_expr = null;
				// end_index is the first =, alt_end the first ) not preceded by a backslash, taken
				// as the end of this comparison.
				end_index = parse_str.indexOf("=");

				int alt_end = -1; // this should be end of sub expression!
				int tempCount = 0;

				for (tempCount = 0; tempCount < parse_str.length(); tempCount++) {
					if ((parse_str.charAt(tempCount) == ')') && (parse_str.charAt(tempCount - 1) != '\\')) {
						alt_end = tempCount;
						break;
					}
				}

				// Check for fields starting with a bracket.
				if (parse_str.charAt(0) == LEFT_BRACKET) {
					int xend = parse_str.indexOf(RIGHT_BRACKET);
					String tmp_str = parse_str.substring(xend);
					end_index = tmp_str.indexOf("=");
				}

				if (end_index > 0) {
					// For >=, <= and ~= the operator's first character moves into rest_of_expr,
					// e.g. sn>=b gives field sn and rest >=b.
					if ((parse_str.charAt(end_index - 1) == '>') ||
							(parse_str.charAt(end_index - 1) == '<') ||
							(parse_str.charAt(end_index - 1) == '~')) {
						end_index--;
					}

					field = parse_str.substring(0, end_index);

					if (alt_end < 0) { // assume no next expr
						rest_of_expr = parse_str.substring(end_index, parse_str.length());
					} else {
						rest_of_expr = parse_str.substring(end_index, alt_end);
					}
				}

				// No ) left means this comparison is the last in the input.
				if (alt_end < 0) { // we are probably done with expr.
					breakout = true;

					if (end_index < 0) {
						end_index = parse_str.length();
						field = parse_str.substring(0, end_index);
					}
				} else if ((alt_end < end_index) || (end_index < 0)) {
					// assumption that we had multiple exprs at this
					// point is wrong.
					rest_of_expr = null;
					// A ) before any = means the text is a bare field with no comparison.
					end_index = alt_end;
					field = parse_str.substring(0, end_index);
				}

				if (alt_end > 0) {
					parse_str = parse_str.substring(alt_end);
				}

				// Each field maps through the translation to one or more LDAP attributes for the
				// allowed entry types; no mapping is MUST_BE_DB.
				if ((field != null) && (field.length() > 0)) { // process query
					// Got a constraint, process it.
					ArrayList rep_fields = null;

					try {
						rep_fields = _dbTrans.xlateXPathField(field, false, entry_types);
					} catch (DbTransException dtx) {
						throw new piDbException(piDbException.MUST_BE_DB,
								"error while prcessing field: " + field + ":" + dtx.toString());
					}

					if ((rep_fields == null) || (rep_fields.size() == 0)) {
						// Not a valid LDAP field.
						throw new piDbException(piDbException.MUST_BE_DB,
								"error while prcessing field: " + field + "(no translation)");
					} else if (rep_fields.size() == 1) { // replace in place
						// Single attribute: the first occurrence of the field text in the output
						// is swapped for the attribute name, e.g. entry/displayname=Jo* becomes
						// cn=Jo* if the field maps to cn.
						String tStr = ret_str_buf.substring(ret_str_buf.indexOf(field) + field.length());

						ret_str_buf = new StringBuffer(ret_str_buf.substring(0, ret_str_buf.indexOf(field))
								+ rep_fields.get(0));

						boolean getCollationRule = false;

						// With a collation rule, a field listed in search_fields, or the display
						// name field when that list is unset, has its operator and value rewritten
						// by getFilterWCollationRule.
						if (this._collationRule != null) {
							if (this._searchFields != null) {
								String[] searchFieldsArray = this._searchFields.split(",");

								if (arrayContainsString(searchFieldsArray, field)) {
									getCollationRule = true;
								}
							} else {
								if (DEFAULT_SEARCH_FIELD.equalsIgnoreCase(field)) {
									getCollationRule = true;
								}
							}
						}

						if (getCollationRule) {
							ret_str_buf.append(getFilterWCollationRule(tStr));

						} else {
							ret_str_buf.append(tStr);
						}
					} else {
						// Several attributes: the comparison becomes an OR over the distinct
						// names, e.g. a field mapping to a and b with =x gives |(a=x)(b=x);
						// repeated names are emitted once.
						int tmpint = ret_str_buf.indexOf(field);
						String tmp_str = ret_str_buf.substring(0, tmpint)
								+ OR_CHAR;

						// Replace with multiple filters.
						ArrayList old_str = new ArrayList();
						int nbFilters = 0;

						for (int i = 0; i < rep_fields.size(); i++) {
							if (old_str.indexOf(rep_fields.get(i)) == -1) {
								tmp_str = tmp_str + LEFT_PAREN + rep_fields.get(i);

								boolean getCollationRule = false;

								if (this._collationRule != null) {
									if (this._searchFields != null) {
										String[] searchFieldsArray = this._searchFields.split(",");

										if (arrayContainsString(searchFieldsArray, field)) {
											getCollationRule = true;
										}
									} else {
										if (DEFAULT_SEARCH_FIELD.equalsIgnoreCase(field)) {
											getCollationRule = true;
										}
									}
								}

								if (getCollationRule) {
									tmp_str = tmp_str + getFilterWCollationRule(rest_of_expr);
								} else {
									tmp_str = tmp_str + rest_of_expr;
								}

								tmp_str = tmp_str + RIGHT_PAREN;
								nbFilters++;
							}

							old_str.add((String) rep_fields.get(i));
						}

						// case of only 1 filter (|(a=b)) -> a=b
						if (nbFilters <= 1) {
							tmp_str = tmp_str.substring(0, tmpint)
									+ tmp_str.substring(tmpint + 2, tmp_str.length() - 1);
						}

						// The text after the original comparison (field plus rest_of_expr) is
						// reattached after the rewritten part.
						String tStr = ret_str_buf.substring(ret_str_buf.indexOf(field)
								+ field.length() + rest_of_expr.length());

						ret_str_buf = new StringBuffer(tmp_str);
						ret_str_buf.append(tStr);
					}
				} // end if rep_field != null or size > 0

				// A comparison followed by more input sends the loop round again; the last one
				// ends parsing.
				if (breakout == false) {
					continue;
				}

				if (level != 0) {
					throw new piDbException(piDbException.FILTER_PARSE_ERROR, search_filter);
				}

				if (action_and[0]) {
				}

			} // end if (RIGHT_PAREN)

			// VLV searches return the bare translated filter without the objectclass clause.
			if (is_vlv == true) {
				return ret_str_buf.substring(0);
			}

			// Now add the objectclass piece.
			String tmp_str = null;

			// One type gives objectclass=T, several give |(objectclass=T1)(objectclass=T2), using
			// each XML type's DB type.
			if (entry_types.size() == 1) {
				tmp_str = "objectclass="
						+ _dbTrans.getDbTypeForXMLType((String) entry_types
								.get(0));
			} else {
				tmp_str = String.valueOf(OR_CHAR);

				for (int i = 0; i < entry_types.size(); i++) {
					tmp_str = tmp_str + LEFT_PAREN + "objectclass="
							+ _dbTrans.getDbTypeForXMLType(
									(String) entry_types.get(i)) +
							RIGHT_PAREN;
				}
			}

			if (ret_str_buf == null) {
				ret_str_buf.append(tmp_str);
			} else {
				// Result form &(translated)(objectclass clause) without outer parentheses; e.g.
				// entry/displayname=Jo* with one type mapped to person gives
				// &(cn=Jo*)(objectclass=person) if the field maps to cn.
				StringBuffer tStrBuf = ret_str_buf;
				ret_str_buf = new StringBuffer(String.valueOf(AND_CHAR)
						+ LEFT_PAREN);

				ret_str_buf.append(tStrBuf);
				ret_str_buf.append(String.valueOf(RIGHT_PAREN) + LEFT_PAREN);
				ret_str_buf.append(tmp_str);
				ret_str_buf.append(RIGHT_PAREN);
			}

			return ret_str_buf.substring(0);
		}
	}


	/**
	 * Rewrites the operator-and-value text after a field into :rule:=op value. With rule R:
	 * >=smith gives :R:=>= smith, <b gives :R:=< b, and =jo* gives :R:=* jo*; any other start has
	 * its first character dropped and * used.
	 */
	public String getFilterWCollationRule(String fieldExpr) {

		StringBuffer tStrBuf = new StringBuffer(COLON);
		tStrBuf.append(this._collationRule);
		tStrBuf.append(COLON_EQUAL);

		if ((fieldExpr.startsWith(GREATER_AND_EQUAL)) || (fieldExpr.startsWith(EQUAL_AND_GREATER))) {
			tStrBuf.append(GREATER_AND_EQUAL);
			tStrBuf.append(SPACE);
			tStrBuf.append(fieldExpr.substring(2));
		} else if ((fieldExpr.startsWith(LESS_AND_EQUAL)) || (fieldExpr.startsWith(EQUAL_AND_LESS))) {
			tStrBuf.append(LESS_AND_EQUAL);
			tStrBuf.append(SPACE);
			tStrBuf.append(fieldExpr.substring(2));
		} else if (fieldExpr.startsWith(LESS_THAN)) {
			tStrBuf.append(LESS_THAN);
			tStrBuf.append(SPACE);
			tStrBuf.append(fieldExpr.substring(1));
		} else if (fieldExpr.startsWith(GREATER_THAN)) {
			tStrBuf.append(GREATER_THAN);
			tStrBuf.append(SPACE);
			tStrBuf.append(fieldExpr.substring(1));
		} else {
			tStrBuf.append(STAR);
			tStrBuf.append(SPACE);
			tStrBuf.append(fieldExpr.substring(1));
		}

		return tStrBuf.substring(0);

	}

	// Sortby fields don't need to be boolean processed.
	LDAPSortControl xlateSortbyFields(Vector sortby_fields,
			LDAPSortKey[] sort_keys, ArrayList entryTypes)
			throws piDbException {
		// Fills sort_keys in place (the caller sizes it to the field count); a leading - sorts
		// descending, + or no sign ascending, and each field uses only its first translated
		// attribute.
		int sortby_count = sortby_fields.size();

		for (int s = 0; s < sortby_count; s++) {
			boolean reverse = false;
			String sortby = (String) sortby_fields.get(s);

			if (sortby.charAt(0) == '-') {
				sortby = sortby.substring(1);
				reverse = true;
			} else if (sortby.charAt(0) == '+') {
				sortby = sortby.substring(1);
			}

			ArrayList sortByAttrs = null;

			try {
				sortByAttrs = _dbTrans.xlateXPathField(sortby, false, entryTypes);
			} catch (DbTransException dtx) {
				throw new piDbException(piDbException.MUST_BE_DB,
						"error while prcessing field: " + sortby + ":"
						+ dtx.toString());
			}

			// Only take the first one.
			if ((sortByAttrs == null) ||
					((sortByAttrs != null) && (sortByAttrs.size() == 0))) {
				throw new piDbException(piDbException.MUST_BE_DB,
						"error while prcessing field: " + sortby +
						"(no translation)");
			}

			sort_keys[s] = new LDAPSortKey((String) sortByAttrs.get(0), reverse);
		}

		// The false says don't require sort
		LDAPSortControl ret = new LDAPSortControl(sort_keys, false);

		return ret;
	}

	// Load up the attribute list
	private String[] xlateRetFields(Vector ret_fields, ArrayList entryTypes,
			String sortAttr) throws piDbException {
		// Returns null when no return fields are given, so all attributes come back; otherwise
		// sortAttr first, then the attributes each field translates to, appended by
		// xlateXPathField, then objectclass.
		String[] ret_attribs = null;
		ArrayList ret_LDAP_attrs = null;

		if ((ret_fields != null) && (ret_fields.size() != 0)) {
			int ret_count = ret_fields.size();
			ret_LDAP_attrs = new ArrayList(10);

			if (sortAttr != null) {
				ret_LDAP_attrs.add(sortAttr);
			}

			int rc = 0;

			while (rc < ret_count) {
				try {
					_dbTrans.xlateXPathField((String) ret_fields.get(rc),
							true, entryTypes, ret_LDAP_attrs);
					rc++;
				} catch (DbTransException dx) {
					throw new piDbException(piDbException.XSL_ERROR, dx.toString());
				}
			}

			ret_LDAP_attrs.add("objectclass");
			int size = ret_LDAP_attrs.size();
			ret_attribs = new String[size];
			ret_LDAP_attrs.toArray(ret_attribs);
		}
		return ret_attribs;
	}

	/**
	 * Synchronized so counter increments are not lost between threads; the ID is e plus hex
	 * milliseconds plus hex counter, e.g. time 255 and counter 10 give effa.
	 */
	private synchronized String getEntryID() {
		Date date = new Date();
		return "e" + Long.toHexString(date.getTime()) +
				Integer.toHexString(_idCount++);
	}

	/**
	 * Logs a DOM subtree at PSTORE trace level: attributes at depth+2 and children at depth+1,
	 * each with name, namespace parts, class, type and value.
	 */
	public static void dump(Node node, int depth) {
		if (Node.ATTRIBUTE_NODE == node.getNodeType()) {
			String value = node.getNodeValue();
			Logging.trace(Logging.PSTORE, "node:(" + depth + ")Attr> " + node.getNodeName() +
					" (" + node.getPrefix() + "|" + node.getNamespaceURI() + "|" + node.getLocalName() +
					")" + " [" + value + "]");
		} else {
			Logging.trace(Logging.PSTORE, "node:(" + depth + ")Name> " + node.getNodeName() + " ("
					+ node.getPrefix() + "|" + node.getNamespaceURI() + "|" + node.getLocalName() + ")");

			Logging.trace(Logging.PSTORE, "node:(" + depth + ")Class> " + node.getClass().getName() + " Type > " + node.getNodeType());
			String value = node.getNodeValue();

			if (null != value) {
				Logging.trace(Logging.PSTORE, "node:(" + depth + ")Value> " + value);
			}


			if (node.hasAttributes()) {
				NamedNodeMap map = node.getAttributes();

				for (int i = 0; i < map.getLength(); i++) {
					Node n = map.item(i);
					dump(n, depth + 2);
				}
			}

			if (node.hasChildNodes()) {
				NodeList nl = node.getChildNodes();

				for (int i = 0; i < nl.getLength(); i++) {
					Node n = nl.item(i);
					dump(n, depth + 1);
				}
			}
		}
	}

	/**
	 * Returns the DN part of an LDAP URL; null or malformed input is BAD_SEARCH_BASE.
	 */
	private String getBaseEntryDN(String psRootURL) throws piDbException {
		if (psRootURL == null) {
			throw new piDbException(piDbException.BAD_SEARCH_BASE);
		}

		// Get base ldap url.
		LDAPUrl ldapurl = null;

		try {
			ldapurl = new LDAPUrl(psRootURL);
		} catch (java.net.MalformedURLException ex) {
			throw new piDbException(piDbException.BAD_SEARCH_BASE, psRootURL);
		}

		return ldapurl.getDN();
	}

	/**
	 * Reads the first piDefaultAB value of the entry at the URL's DN; null when the attribute is
	 * absent or empty, LDAP_RW_ERROR when the read fails.
	 */
	public String getDefaultBookID(String psRootURL) throws piDbException {
		String defaultBookID = null;

		// Get the base entry distinguished name
		String base_entry_dn = getBaseEntryDN(psRootURL);
		LDAPEntry base_entry = null;

		LDAPConnection ldapConn = getLDAPConn();

		try {
			base_entry = ldapConn.read(base_entry_dn);
		} catch (LDAPException ex) {
			closeLdapConn(ldapConn);
			throw new piDbException(piDbException.LDAP_RW_ERROR, ex.toString());
		}

		LDAPAttribute piDefaultAB = base_entry.getAttribute("piDefaultAB");

		if (piDefaultAB != null) {
			Enumeration vals = piDefaultAB.getStringValues();

			if (vals.hasMoreElements() == true) {
				defaultBookID = (String) vals.nextElement();
			}
		}

		closeLdapConn(ldapConn);

		return defaultBookID;
	}

	/**
	 * Replaces piDefaultAB on the entry at the URL's DN with the single given ID.
	 */
	public void setDefaultBookID(String entryID, String psRootURL) throws piDbException {
		String base_entry_dn = getBaseEntryDN(psRootURL);
		LDAPConnection ldapConn = null;

		try {
			ldapConn = getLDAPConn();
		} catch (piDbException e) {
			Logging.error(Logging.DATABASE,
					"iLdapDB.setDefaultBookID(): got exception while getting connection fom LDAPPool ");
			Logging.errorPrintStackTrace(e);
			closeLdapConn(ldapConn);
			throw e;
		}

		try {
			LDAPAttribute attr = new LDAPAttribute("piDefaultAB", entryID);
			LDAPModification mod = null;
			mod = new LDAPModification(LDAPModification.REPLACE, attr);
			ldapConn.modify(base_entry_dn, mod);
		} catch (LDAPException e) {
			Logging.error(Logging.DATABASE,
					"iLdapDB.setDefaultBookID(): got exception while setting piDefaultAB for " + _entry_dn);

			Logging.errorPrintStackTrace(e);
			closeLdapConn(ldapConn);

			throw new piDbException(piDbException.LDAP_RW_ERROR, e.toString());
		}

		closeLdapConn(ldapConn);
	}
	//////////////////////// Member Variables /////////////////////////////////
	private LDAPPool _ldapConnPool = null;
	private ArrayList _allXMLEntryTypes = null;
	/**
	 * Per-instance counter appended to generated IDs, only changed inside synchronized getEntryID.
	 */
	private int _idCount = 0;
	protected HashMap _shared_vars = null;
	/**
	 * False by default, so addDelFlag hides flagged entries until searchDeletedEntries(true) is
	 * called.
	 */
	private boolean _searchdel = false;
	/**
	 * Lowercased attribute names handed to XML2LDAPTranslatable on add and modify.
	 */
	private HashSet _skipAttrs = null;
	/**
	 * XML/LDAP mapping used for filter, sort and return-field names and for entry translation in
	 * both directions.
	 */
	private TwoWayDbTranslation _dbTrans = null;
	/**
	 * Store root set by openUserStore; initLastPurgeDate, purge and purgeAllUserContacts depend on
	 * it.
	 */
	private LDAPEntry _base_entry = null;
	/**
	 * DN of the store root taken from openUserStore's URL.
	 */
	private String _entry_dn = null;
	/**
	 * ISO-form cache of lastPurgeDate; cleared by openUserStore and refreshed by initLastPurgeDate
	 * and setLPD.
	 */
	private String _last_purge_date = null;
	/**
	 * Static builder shared by all instances for parsing blob values and copying nodes; it stays
	 * null if creation in the static block fails.
	 */
	private static XMLDOMBuilder _domBuilder = null;

	/**
	 * Name of the soft-delete flag attribute, used by markAsDeleted.
	 */
	public static final String DELETED = "deleted";
	/**
	 * Guard for purgeAllUserContacts, read and written through the synchronized static methods
	 * above.
	 */
	public static boolean _purgeInProgress = false;
	/**
	 * Static, assigned by each constructor from admin_group_dn and read by isAllowedToPurgeAll.
	 */
	public static String _adminGroupDn = null;

	static {
		// Built once at class load; a failure is only logged.
		try {
			_domBuilder = new XMLDOMBuilder(Logging.getLogHandler());
		} catch (XMLProcessingException xpe) {
			Logging.error(Logging.DATABASE,
					"Cant create XMLDOMBuilder: " + xpe.getMessage());
		}
	}
}
