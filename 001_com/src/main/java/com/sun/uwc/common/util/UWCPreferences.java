/*
 * An in-memory Preferences tree in which each node keeps its own string settings in a Properties
 * object. Those settings are filled from a properties file, an XML stream or put calls. Paths are
 * resolved by walking down from the root, and each child is created on first use and cached in its
 * parent's kidCache. loadNode stores a pending file name in _filename, and node() passes it down
 * the walk so that only the last node of the path reads the file, and only when that node is newly
 * created. Typed getters parse the stored strings and return the caller's default when parsing
 * fails. The date and time getters build non-lenient formats from stored patterns, fall back to
 * locale styles, and cache the results.
 */
package com.sun.uwc.common.util;

import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.sun.uwc.common.UWCException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.NodeChangeListener;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/* This is one implementation of Preferences API */
public class UWCPreferences extends Preferences {

    private static final Logger _logger = UWCLogger.getLogger("uwc");
    private static final String NODE_DELIMITER = ";";
    /**
     * Directory put in front of file names given to loadNode; when null, names are used as given.
     */
    private String _rootdir = null;
    /**
     * File pending for the current loadNode call; node() reads it and hands it down the path walk,
     * and loadNode resets it to null afterwards.
     */
    private String _filename = null;
    private final String _name;
    private final String _absolutePath;
    private final UWCPreferences _parent;
    private final UWCPreferences _root;
    /**
     * Settings of this node alone; a child has its own Properties, so a value put on the root is
     * not returned by get on a child.
     */
    private final Properties _config = new Properties();
    /**
     * Caches of built formats, keyed by a key or pattern string, or, for fallback formats, by a
     * list of style and locale.
     */
    private Hashtable dateFormatTable = new Hashtable();
    private Hashtable timeFormatTable = new Hashtable();
    /**
     * Guards _filename while loadNode and getNode resolve a path.
     */
    protected final Object lock = new Object();
    /**
     * Direct children by name; this map is the only record of which nodes exist, so a name missing
     * here counts as absent.
     */
    private Map kidCache = new HashMap();


    private boolean removed = false;
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /** Returns a new, empty root node */
    public static Preferences userRoot() {
        // Each call creates a separate root, so two calls share no children or settings.
        return new UWCPreferences();
    }

    /** Returns a new, empty root node */
    public static Preferences systemRoot() {
        return new UWCPreferences();
    }

    /**
     * A root must be named "" and gets the path "/"; a child's name must be non-empty and free of
     * '/'. Example: root, then "mail", then "prefs" gives "/mail/prefs", because a root's child is
     * handled separately to avoid a double slash.
     */
    private UWCPreferences(UWCPreferences parent, String name,
        boolean loadFile, String workingFile)
        throws IOException {

        if (name == null) {
            throw new IllegalArgumentException("Name must be provided to the " +
                "node");
        }
        if (parent == null) {
            if (!name.equals("")) {
                throw new IllegalArgumentException("Root name '" + name +
                    "' must be \"\"");
            }
            this._absolutePath = "/";
            this._root = this;
        } else {
            if (name.indexOf(47) != -1) {
                throw new IllegalArgumentException("Name '" + name +
                    "' contains '/'");
            }
            if (name.equals("")) {
                throw new IllegalArgumentException("Illegal name: " + "empty " +
                    "string");
            }
            this._root = parent._root;
            this._absolutePath = (parent == this._root ? ("/" + name) :
                (parent.absolutePath() + "/" + name));
        }
        this._name = name;
        this._parent = parent;

        // The file is read only when the path walk marks this node as the last one and a file is
        // pending.
        if ((loadFile) && (workingFile != null)) {
            updateNodeCache(workingFile);
        }
    }

    /**
     * Builds a root directly, without the name checks of the other constructor.
     */
    private UWCPreferences() {
        this._absolutePath = "/";
        this._root = this;
        this._name = "";
        this._parent = null;
    }

    /** Root instance of the Preferences class for UWC system preferences.
     * If no filename has been loaded, this instance will be a generic instance
     * with no config properties loaded.
     */
    public static UWCPreferences getSystemRootInstance() {
        return getSystemRootInstance(null);
    }

    /*
     * Returns a system root instance whose property files are looked up
     * in the given directory.
     * @param rootDir	directory where these property files resided
     */
    public static UWCPreferences getSystemRootInstance(String rootDir) {
        // A fresh root on each call, so nodes loaded through one instance cannot be reached from
        // another.
        UWCPreferences instance = (UWCPreferences)
            new UWCPreferencesFactory().systemRoot();
        instance.setRootPath(rootDir);

        return instance;
    }

    /** Root instance of the Preferences class for UWC userroot preferences.
     * If no filename has been loaded, this instance will be a generic instance
     * with no config properties loaded.
     */
    public static UWCPreferences getUserRootInstance() {

        return getUserRootInstance(null);
    }

    /**
       * Return user root instance from given directory
       */
    public static UWCPreferences getUserRootInstance(String rootDir) {

        UWCPreferences instance = (UWCPreferences)
            new UWCPreferencesFactory().userRoot();
        instance.setRootPath(rootDir);
        return instance;
    }

    /**
     * Sets the location of resource files where all the configurable properties 
     * resided.
     * @param rootDir	directory where these property files resided
     */
    public void setRootPath(String rootDir) {
        this._rootdir = rootDir;
    }

    /**
     * Properties.load merges the file's entries into this node's settings and replaces keys that
     * already exist; a missing or unreadable file raises IOException, which node() turns into
     * IllegalArgumentException.
     */
    private void updateNodeCache(String filename)
        throws IOException {

        java.util.Properties _props = null;

        File xsl = new File(filename);

        try (FileInputStream in = new FileInputStream(xsl)) {
            _config.load(in);
        }
    }

    /** Loads the config properties from a configuration file */
    public UWCPreferences loadNode(String filename) throws UWCException {
        // Path "/" loads the file into this node and returns the root.
        return loadNode(filename, "/");
    }

    /** Loads the config properties from a configuration file and from specified node 
     */
    public UWCPreferences loadNode(String filename, String path)
        throws UWCException {

        UWCPreferences instance;

        try {
            if (filename == null) {
                throw new UWCException(UWCException.CONFIG_FILE_PARSE_ERROR,
                    "Filename to be loaded must be provided");
            }
            // The file name is set and the path resolved in one locked block, so node() sees this
            // call's file.
            synchronized (lock) {
                if (this._rootdir == null) {
                    this._filename = filename;
                } else {
                    // Example: root dir "/opt/cfg" with "mail.properties" gives
                    // "/opt/cfg/mail.properties".
                    this._filename = this._rootdir + File.separator + filename;
                }
                instance = (UWCPreferences)node(path);
            }
        } catch (IllegalArgumentException iae) {
            // Load failures arrive as IllegalArgumentException, including file IO errors wrapped
            // by node(), and are reported as NODE_LOAD_FAILED.
            throw new UWCException(UWCException.NODE_LOAD_FAILED, iae.getMessage());
        } finally {
            synchronized (lock) {
                // Clearing in finally stops a later node() call from rereading this file, even
                // after a failure.
                this._filename = null;
            }
        }

        return instance;
    }

    /** Returns a UWCPreferences object corresponding to this path, or null */
    public UWCPreferences getNode(String path) {
        try {

            UWCPreferences instance;
            synchronized (lock) {
                // With no pending file this only walks or creates nodes, and each newly created
                // node starts with empty settings.
                instance = (UWCPreferences)node(path);
            }
            return instance;
        } catch (IllegalArgumentException iae) {
            _logger.warning(iae.getMessage());
        }
        return null;
    }

    /** Returns a Properties object corresponding to this path, or an
     * empty Properties object if the path does not exist in 
     * the properties file.
     */
    public Properties getProperties() {
        // Returns the live object, so changes made through it show up in get and keys.
        return _config;
    }

    /* Paths are always resolved from the root node. Requesting "/" loads
     * the pending file, if any, into this node and returns the root.
     */
    public Preferences node(String path) {
        // A null or empty path returns this node without loading any pending file.
        if ((path == null) || (path.equals("")))
            return this;

        if (path.equals("/")) {
            if (_filename != null) {
                try {
                    // The file goes into this node's settings, even though the root is what gets
                    // returned.
                    updateNodeCache(this._filename);

                } catch (IOException e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
            }
            return this._root;
        }
        // Relative and absolute paths both resolve from the root, because StringTokenizer drops
        // leading and repeated slashes.
        return this._root.node(new StringTokenizer(path, "/"),
            this._filename);


    }

    /**
     * Handles one path segment per call and recurses into the child until the tokens run out.
     */
    private Preferences node(StringTokenizer path, String fileToLoad) {
        String token = path.nextToken();
        if ((token == null) || (token.length() == 0)) {
            throw new IllegalArgumentException("Consecutive slashes in path");
        }

        UWCPreferences kid = (UWCPreferences)kidCache.get(token);

        boolean load = false;
        // Only the final segment may load the file; nodes in between are created empty.
        if (path.hasMoreTokens()) {
            load = false;
        } else {
            load = true;
        }


        // A cached child is returned as it is, so a second loadNode on the same path does not
        // reread. Example: loadNode("a.properties", "/mail") followed by loadNode("b.properties",
        // "/mail") leaves only the entries of a.properties in /mail.
        if (kid == null) {
            // Names over 80 characters are refused, the same limit put applies to keys.
            if (token.length() > 80) {
                throw new IllegalArgumentException("Node name " + token +
                    " too long");
            }
            try {
                kid = new UWCPreferences(this, token, load, fileToLoad);
            } catch (IOException e) {
                _logger.severe("Could not load the file: " +
                    e.getMessage());
                throw new IllegalArgumentException(e.getMessage());
            }
            // The child is cached only after construction succeeds, so a failed file load leaves
            // no child behind.
            kidCache.put(token, kid);
        }

        if (load == true) {
            return kid;
        } else {
            return kid.node(path, fileToLoad);
        }
    }

    public boolean nodeExists(String path) throws BackingStoreException {
        // Unlike node(), a path without a leading slash is resolved from this node, so
        // nodeExists("prefs") on /mail checks /mail/prefs.
        if (path.equals("")) {
            return true;
        }
        if (path.equals("/")) {
            return true;
        }
        if (path.charAt(0) != '/') {
            StringTokenizer tokens = new StringTokenizer(path, "/");

            return nodeExists(tokens);
        }

        return this._root.nodeExists(new StringTokenizer(path.substring(1),
            "/"));
    }

    private boolean nodeExists(StringTokenizer path)
        throws BackingStoreException {
        String token = path.nextToken();
        if (token.equals("/")) {
            throw new IllegalArgumentException("Consecutive slashes in path");
        }

        // Existence means the name is in kidCache; nothing is created here.
        UWCPreferences kid = (UWCPreferences)kidCache.get(token);
        if (kid == null) {
            kid = getChild(token);
        }

        if (kid == null) {
            return false;
        }

        // The last segment was found, so the whole path exists.
        if (!(path.hasMoreTokens())) {
            return true;
        }
        return kid.nodeExists(path);

    }


    public void put(String key, String value) {
        // The limits follow the Preferences API maximums: keys up to 80 characters and values up
        // to 8192.
        if ((key == null) || (value == null)) {
            throw new NullPointerException();
        }

        if (key.length() > 80) {
            throw new IllegalArgumentException("Key too long: " + key);
        }

        if (value.length() > 8192) {
            throw new IllegalArgumentException("Value too long: " + value);
        }

        _config.setProperty(key, value);
    }

    /** Returns the property corresponding to this key, or def 
     * if none is found
     */
    public String get(String key, String def) {
        if (key == null) {
            throw new NullPointerException("Null key");
        }
        if (_config == null)
            return def;
        else
            return _config.getProperty(key, def);
    }

    /**
     * Returns list of property based on the pattern
     */
    public static String[] getKeyProperty(Preferences nodeRef, String key, 
        String postfix) {
        // Takes each key name of nodeRef that matches the prefix key, the suffix postfix, or both,
        // strips the matched parts and returns what remains. String.split reads key and postfix as
        // regular expressions. Example: with key "mail." and postfix ".bg", the entry
        // "mail.color.bg" splits on key into ["", "color.bg"], then on postfix into ["color"], so
        // "color" is collected. A null node or a BackingStoreException gives null; when both key
        // and postfix are null nothing matches and the array is empty.
        try {
            if (nodeRef == null)
                return null;

            String[] keysInNode = nodeRef.keys();
            ArrayList keyList = new ArrayList();
            for (int i = 0; i < keysInNode.length; i++) {
                boolean startMatch = false;
                boolean middleMatch = false;
                boolean endMatch = false;
                boolean validKey = false;

                String myKey = keysInNode[i];

                if ((key != null) && (postfix == null) && (myKey.startsWith(key))) {
                    startMatch = true;
                    validKey = true;
                }

                if ((postfix != null) && (key == null) && (myKey.endsWith(postfix))) {
                    endMatch = true;
                    validKey = true;
                }

                if ((key != null) && (postfix != null) && (myKey.startsWith(key)) &&
                    (myKey.endsWith(postfix))) {
                    middleMatch = true;
                    validKey = true;
                }

                if (validKey == true) {
                    String val = null;

                    if (middleMatch) {
                        // Index 1 is only the text between the first and second match of key, so
                        // "a.x.a.y" with key "a." yields "x.".
                        String head = part(myKey.split(key), 1);
                        val = (head == null) ? null : part(head.split(postfix), 0);

                    } else if (startMatch) {
                        val = part(myKey.split(key), 1);
                    } else
                        val = part(myKey.split(postfix), 0);

                    // Empty remainders are dropped; a key equal to the prefix, such as "mail."
                    // split on "mail.", yields no parts, so part() gives null.
                    if ((val != null) && (val.length() > 0))
                        keyList.add(val);
                }

            }
            // Convert returned ArrayList to String array
            return (String[])keyList.toArray(EMPTY_STRING_ARRAY);
        } catch (BackingStoreException bex) {
            _logger.severe("Can't obtain the node to get the keys");
            return null;
        }
    }

    /**
     * Protects against split returning fewer parts than needed, which happens because it drops
     * trailing empty strings.
     */
    private static String part(String[] parts, int index) {
        return (parts.length > index) ? parts[index] : null;
    }

    /** Removing a single property is not supported; this does nothing.
     */
    public void remove(String key) {
    }

    public void clear() throws BackingStoreException {
        // remove does nothing, so clear leaves every key in place.
        String[] children = keys();
        for (int i = 0; i < children.length; i++) {
            remove(children[i]);
        }
    }

    public void putInt(String key, int value) {
        put(key, Integer.toString(value));
    }

    public int getInt(String key, int def) {
        // Missing or unparseable values give def; for example "12a" returns def.
        int ret = def;
        try {
            String val = get(key, null);
            if (val != null) {
                ret = Integer.parseInt(val);
            }
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    public void putLong(String key, long value) {
        put(key, Long.toString(value));
    }

    public long getLong(String key, long def) {
        long ret = def;
        try {
            String val = get(key, null);
            if (val != null) {
                ret = Long.parseLong(val);
            }
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    public void putBoolean(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    public boolean getBoolean(String key, boolean def) {
        boolean ret = def;
        String val = get(key, null);
        // Only "true" or "false", in any letter case, change the result; "yes" or "1" return def.
        if (val != null) {
            if (val.equalsIgnoreCase("true")) {
                ret = true;
            } else if (val.equalsIgnoreCase("false")) {
                ret = false;
            }
        }
        return ret;
    }

    public void putFloat(String key, float value) {
        put(key, Float.toString(value));
    }

    public float getFloat(String key, float def) {
        float ret = def;
        try {
            String val = get(key, null);
            if (val != null) {
                ret = Float.parseFloat(val);
            }
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    public void putDouble(String key, double value) {
        put(key, Double.toString(value));
    }

    public double getDouble(String key, double def) {
        double ret = def;
        try {
            String val = get(key, null);
            if (val != null) {
                ret = Double.parseDouble(val);
            }
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    public void putByteArray(String key, byte[] value) {
    }

    public byte[] getByteArray(String key, byte[] def) {
        byte[] ret = def;
        get(key, null);
        return ret;
    }

    public DateFormat getDateFormat(String key, int style, Locale locale) {
        // The cache is checked with the key first, but a newly built format is stored under its
        // pattern text.
        DateFormat myDateFormat = (DateFormat)dateFormatTable.get(key);
        if (myDateFormat != null)
            return myDateFormat;
        String _dfPattern = get(key, null);

        if ((_dfPattern != null) && (_dfPattern.length() > 0)) {
            // Apostrophes may arrive as the entity &#39;. SimpleDateFormat needs a literal ' to
            // quote text in a pattern.
            _dfPattern = _dfPattern.replaceAll("&#39;", "'");
            try {
                myDateFormat = new java.text.SimpleDateFormat(_dfPattern, locale);
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them over.
                myDateFormat.setLenient(false);
                dateFormatTable.put(_dfPattern, myDateFormat);
            } catch (IllegalArgumentException iae) {
                _logger.warning("The date format " + _dfPattern + " for locale " +
                    locale.getLanguage() + " is illegal" + iae.getMessage());
            }
        }
        // Reached when the key has no pattern, the pattern is empty, or SimpleDateFormat rejected
        // it.
        if (myDateFormat == null) {
            _logger.warning("Date Pattern missing or invalid. Hence falling-back to " +
                "style =" + style);
            // Fallback formats are cached by style and locale. They are shared by every key whose
            // pattern is missing or invalid.
            myDateFormat = (DateFormat)dateFormatTable.get(Arrays.asList(new Integer(style), locale));
            // Arrays.asList compares by its elements, so a new list with the same style and locale
            // finds the stored format.
            if (myDateFormat == null) {
                myDateFormat = DateFormat.getDateInstance(style, locale);
                myDateFormat.setLenient(false);
                dateFormatTable.put(Arrays.asList(new Integer(style), locale), myDateFormat);
            }
        }
        return myDateFormat;
    }

    public DateFormat getTimeFormat(String key, int style, Locale locale) {
        DateFormat myTimeFormat = (DateFormat)timeFormatTable.get(key);
        if (myTimeFormat != null)
            return myTimeFormat;
        String tfPattern = get(key, null);
        // AM/PM text comes from this node's "uwc-common-am" and "uwc-common-pm" keys, with "am"
        // and "pm" as defaults.
        DateFormatSymbols symbolForAmPm = new DateFormatSymbols(locale);
        //Need to overide default am/pm symbolds...
        symbolForAmPm.setAmPmStrings(new String[]{get("uwc-common-am", "am"), get("uwc-common-pm", "pm")});

        // Unlike getDateFormat, an empty pattern is accepted here and builds a format with no
        // fields.
        if (tfPattern != null) {
            try {
                myTimeFormat = new java.text.SimpleDateFormat(tfPattern, locale);
                myTimeFormat.setLenient(false);
                ((SimpleDateFormat)myTimeFormat).setDateFormatSymbols(symbolForAmPm);
                timeFormatTable.put(tfPattern, myTimeFormat);
            } catch (IllegalArgumentException iae) {
                _logger.warning("The date format " + tfPattern + " for locale " +
                    locale.getLanguage() + " is illegal" + iae.getMessage());
            }
        }
        // Fallback formats keep the locale's own AM/PM strings, because symbolForAmPm is applied
        // only to formats built from a pattern.
        if (myTimeFormat == null) {
            _logger.warning("Time Pattern missing or invalid. Hence falling-back to " +
                "style =" + style);
            myTimeFormat = (DateFormat)timeFormatTable.get(Arrays.asList(new Integer(style), locale));
            if (myTimeFormat == null) {
                myTimeFormat = DateFormat.getTimeInstance(style, locale);
                myTimeFormat.setLenient(false);
                timeFormatTable.put(Arrays.asList(new Integer(style), locale), myTimeFormat);
            }
        }

        return myTimeFormat;
    }

    public String[] keys() throws BackingStoreException {
        // Includes entries from loaded files, from put and from importXMLPreferences.
        Set allkeys = _config.keySet();
        return (String[])allkeys.toArray(EMPTY_STRING_ARRAY);
    }

    /** Returns all sub-nodes.  This method will return only the nodes cached
     * during a loadFile operation.  It cannot dig through lower levels.
     */
    public String[] childrenNames() throws BackingStoreException {
        // Only direct children created through node() or loadNode.
        Set kidSet = kidCache.keySet();
        return (String[])kidSet.toArray(EMPTY_STRING_ARRAY);
    }

    public Preferences parent() {
        return this._parent;
    }

    public void removeNode() throws BackingStoreException {
        // The root is not in any parent's cache, so it cannot be removed.
        if (this == this._root) {
            throw new UnsupportedOperationException("Can't remove the root!");
        }

        // Dropping the cache entry is the whole removal: the next node() call for this name
        // creates a new empty child, while this object keeps its settings for any caller that
        // still holds it.
        _parent.kidCache.remove(_name);
    }

    /** Returns the name of the node corresponding to this UWCPreferences
     * object
     */
    public String name() {
        return this._name;
    }

    public String absolutePath() {
        return this._absolutePath;
    }

    public boolean isUserNode() {
        return this._root == Preferences.userRoot();
    }

    private UWCPreferences getChild(String nodeName)
        throws BackingStoreException {

        String[] kidNames = childrenNames();
        for (int i = 0; i < kidNames.length; i++) {
            if (kidNames[i].equals(nodeName))
                try {
                    // Builds a new, empty node object for a name found in kidCache, without adding
                    // it to the cache.
                    return new UWCPreferences(this, kidNames[i], false, null);
                } catch (IOException e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
        }
        return null;
    }

    /* This method should ideally register the node with the Preference Change Watchdog.
     * For the time being, not implemented.
     * The API Spec specifies that a null check is needed to be implemented
     */
    public void addPreferenceChangeListener(PreferenceChangeListener pcl) {
        if (pcl == null) {
            throw new NullPointerException("Change listener is null.");
        }
    }

    /* This method should ideally register the node with the Preference Change Watchdog.
     * For the time being, not implemented.
     */
    public void removePreferenceChangeListener(PreferenceChangeListener pcl) {

    }

    /* This method should ideally register the node with the Node Change Watchdog.
     * The API Spec specifies that a null check is needed to be implemented
     * For the time being, not implemented.
     */
    public void addNodeChangeListener(NodeChangeListener ncl) {
        if (ncl == null) {
            throw new NullPointerException("Change listener is null.");
        }
    }

    /*
     * This method should ideally register the node with the Node Change Watchdog.
     * For the time being, not implemented.
     */
    public void removeNodeChangeListener(NodeChangeListener ncl) {

    }

    public String toString() {
        return (this.isUserNode() ? "User" : "System") + " Preference Node: " +
            this.absolutePath();
    }

    public void sync() throws BackingStoreException {

    }

    public void flush() throws BackingStoreException {

    }

    /**
     * Each element directly under the document element becomes one setting, named by its tag and
     * valued by its first child's node value. For example, <color>blue</color> stores color=blue
     * and an empty <color/> stores "". Existing keys are overwritten, and text or comment nodes
     * between elements are skipped.
     */
    public void importXMLPreferences(java.io.InputStream inStream)
        throws UWCException {

        Document _doc = null;
        XMLDOMBuilder _xmlBuilder = null;
        NodeList _children = null;
        Node root = null;

        try {
            _xmlBuilder = new XMLDOMBuilder();
            _doc = _xmlBuilder.parse(inStream, true);
            root = _doc.getDocumentElement();
            _children = root.getChildNodes();
            for (int i = 0; i < _children.getLength(); i++) {
                Node _child = _children.item(i);
                if (_child.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                String key = _child.getNodeName();
                Node _first = _child.getFirstChild();
                String value = (_first == null) ? "" : _first.getNodeValue();
                if (_config != null) {
                    _config.put(key, value);
                }
            }
        } catch (XMLProcessingException xmlpx) {
            // Parse failures become a UWCException that carries only the message.
            throw new UWCException(xmlpx.getMessage());
        }
    }

    public void exportNode(OutputStream os)
        throws IOException, BackingStoreException {

    }

    public void exportSubtree(OutputStream os)
        throws IOException, BackingStoreException {

    }
}
