/*
 * Moves address-book entries between a personal store and external file formats, using one shared
 * object built from a configuration root. On import, the format's parser from ImportProperties
 * yields flat entries. DbTranslation turns each into a store tree, entries with a display name are
 * added to the book, and group members are then found by searching the book for their display
 * names. The outcome is written as attributes on a caller-supplied element. On export, persons and
 * groups are searched sorted by display name, then run through an XSL template or, for ldif,
 * written as LDIF entries.
 */
package com.meltatra.iabs.importexport;

import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.iabs.iabsapi.PersonalStore;
import com.meltatra.iabs.ldapplug.XML2LDAPTranslatable;
import com.meltatra.xslui.dbtrans.DbTransException;
import com.meltatra.xslui.dbtrans.DbTranslation;
import com.meltatra.xslui.dbtrans.TwoWayDbTranslation;
import com.meltatra.xslui.ui.XSLXMLCache;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;
import com.meltatra.xslui.xslutil.XSLProcessorPool;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPEntry;
import netscape.ldap.util.LDIFWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Import/Export utility methods
 */
public class ImportExport  
{
    // instance to make a singleton
    private static ImportExport instance;

    // handles configuration of imports for file formats
    private ImportProperties _importProperties;

    // handles translation of a flat entry from imported format into a tree (recoded/remodeled)
    // corresponding to personal store model
    private DbTranslation _dbTranslator;
    
    // logger class
    private XSLXMLLogHandler _logHandler;

    // handles translation of a entry tree (PS) to flat format
    TwoWayDbTranslation _exportdbTranslator = null;

    /**
     * Cache of XSL processor pools from which transformXMLdoc fetches export templates by file
     * name; it is created as the last step of the constructor.
     */
    private XSLXMLCache _xslxmlCache = null;

    // path to xsl config templates for export
    private String xslconfigpath;

    /**
     * internal representation of config directory
     */
    private File _configRoot;
    
    // get an instance of the utility object 
    public static synchronized ImportExport getInstance(File choot, XSLXMLLogHandler logHandler) 
        throws IOException 
    {
        // The first call builds the shared object; later calls return that same object and ignore
        // their arguments. The method is synchronized so two concurrent first calls cannot build
        // two objects.
        if (instance == null) {
            instance = new ImportExport(choot, logHandler);
        }
        return instance;
    }

    /** Base constructor, normally reached through getInstance.
     */
    public ImportExport(File choot, XSLXMLLogHandler logHandler) 
        throws IOException
    {
        // Assigned before the try block so that the catch block below can log through _logHandler
        // even when the first step fails.
        _configRoot = choot;
        _logHandler = logHandler;

        try {
            File cp = new File(choot, ImportConstants.CONFIG_IMPORTPATH);

            if (cp == null) {
                _logHandler.error("importexport: Config path null");
                return;
            }
            _importProperties = new ImportProperties(cp);

            String chootPath = new String(choot.getName());
            StringBuffer buf = new StringBuffer();
            String configPath = buf.append(chootPath)
                .append("/").append(ImportConstants.CONFIG_IMPORTPATH)
                .toString();

            // The same choot/import directory feeds the DbTranslation that importEntry uses to
            // turn parsed flat entries into personal store trees.
            cp = new File(choot, ImportConstants.CONFIG_IMPORTPATH);

            if (cp != null) {
                _dbTranslator = new DbTranslation(cp);
            } 
            
            // choot/export feeds the reverse translator used by doXML2LDAPtranslation, and its
            // path plus a slash becomes the template directory; for example, choot "/cfg" gives
            // xslconfigpath "/cfg/export/".
            File ep = new File(choot, ImportConstants.CONFIG_EXPORTPATH);

            if (ep != null) {
                _exportdbTranslator = new TwoWayDbTranslation(ep);
                StringBuffer xslconfigpathBuffer = new StringBuffer();
                xslconfigpath = xslconfigpathBuffer.append(ep.getPath()).
                                append("/").
                                toString();
            }

            // create the xsl/xml cache used for export templates
            _xslxmlCache = new XSLXMLCache(false, _logHandler);
        } 
        catch (Exception e) 
        {
            // Every failure is logged and then rethrown as an IOException, so callers see one
            // exception type; for example, a DbTransException with message "bad map" becomes
            // IOException "importexport: bad map".
            _logHandler.error("ImportExport: " + e.getMessage());
            if (e instanceof FileNotFoundException) {
                throw new IOException("importexport: " 
                                      + ImportConstants.CONFIG_FILENAME 
                                      + " not found in " + choot.getPath());
            } 
            else if ( (e instanceof IOException) 
                      || (e instanceof DbTransException) ) {
                throw  new IOException("importexport: " + e.getMessage());
            } 
            else if (e instanceof XMLProcessingException) {
                throw new IOException("importExport: Couldn't create XMLDOMBuilder: " 
                                      + e.getMessage());
            } 
            else {
                throw  new IOException("importExport: " + e.getMessage());
            }
        }
    }

    /** Method that imports a given file into the personal store
     */
    public void importEntry(PersonalStore ps, String book, String ifmt, InputStream file, Element errorResult)
        throws PStoreException, IOException 
    {
        // Counters feed the attributes written to errorResult at the end. Only the argument checks
        // below throw; anything that fails during loading, the entry loop or group resolution is
        // caught and reported as errnum 271 instead.
        int nbImported = 0;
        int nbBadEntries = 0;
        // Works as a 0/1 flag, set to 1 only when the store reports QUOTA_EXCEEDED.
        int quotaExceedWhileImport = 0;
        // addEntry takes an array of book names, so the target book is wrapped in a one-element
        // array.
        String[] tmpBook = new String[1];
        tmpBook[0] = book;
        Element fields = null;
        String displayName= null;
        Element groupMembers = null;
        // This hashtable is handed to the parser when loading the file
        Hashtable emailHash = new Hashtable();
        // This hashtable stores, per member name, the entryIDs of the groups it belongs to
        Hashtable groupHash = new Hashtable();
        // entries the personal store refused to add
        int nbNotAdded = 0;

        if (file == null)
            throw new PStoreException(PStoreException.INVALID_ENTRY, 
                                      "import: Import file input is invalid");
        // Mark the stream to reset it when required later
        file.mark(10000000);

        if(ps == null)
            throw new PStoreException(PStoreException.CANT_OPEN_PS, 
                                      "import: Unable to access personal store");
        
        // getParser returns the single parser object stored for this format when the configuration
        // was loaded, so every import of the same format reuses that instance.
        ImportedABParser parser = _importProperties.getParser(ifmt);
        if(parser == null) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON, 
                                      "import: No parser corresponding to " + ifmt);
        }
        
        // this is much like loadFile(ifmt) can check and read (the first time)
        // will return the xlatePath stored in parser's state
        String xlatePath = _importProperties.getXlate(ifmt);
        // A null or empty translation path rejects the format before any of the stream is read.
        if(xlatePath == null || xlatePath.length() == 0) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON, 
                                      "import: No translation file loaded for :" + ifmt);
        }

        String encoding = "";
        // May be null when the format has no encoding recorded, and is passed to loadFile as it
        // is.
        encoding = _importProperties.getEncoding(ifmt);

        try
        {
            // this is much like loadFile(ifmt) can check and read
            // will return the xlatePath stored in parser's state
            parser.loadFile(file, xlatePath, encoding, emailHash);
            
            // The loop ends when getNextEntry returns null, or through the break on a quota
            // failure; an IOException for a single entry only counts it as bad.
            while(true) {

                try {
                    ImportTranslatableEntry i = parser.getNextEntry();
                
                    if(i == null)
                        break;
                    
                    // Cleared for each entry, so that a name left over from the previous entry
                    // cannot let this one be added when its translation fails.
                    displayName = null;
                    try {
                        // Translation errors are only logged; displayName then stays null, and the
                        // entry is counted as bad by the else branch below.
                        fields = _dbTranslator.translate(i);

                        if (fields != null){
                            // get display name of this entry
                            displayName = XPathTools.getValueByXPath(fields, "entry/displayname");
                        }
                        
                    }
                    catch(DbTransException e) {
                        _logHandler.error("import: corrupted entry - " + e.getMessage());
                    }
                    catch (XSLProcessingException e)
                    {
                        _logHandler.error("import: Last entry had no displayname " + e.getMessage());
                    }
                    
                    String entryID = null;
                    if (displayName != null && displayName.length() > 0)
                    {
                        try
                        {
                            // The returned entryID is what group membership is recorded under; it
                            // stays null when addEntry throws, which skips the group step.
                            entryID = ps.addEntry(tmpBook, fields);
                            nbImported++;
                        }
                        catch(PStoreException e)
                        {
                            _logHandler.error("import: Can not add entry into personal store: " + e.getMessage());
                            nbNotAdded++;
                            // A quota failure leaves the whole entry loop, since this break
                            // applies to the enclosing while(true). Any other add failure only
                            // increments nbNotAdded. The entry that hit the quota is also counted
                            // in nbNotAdded.
                            if (e.getReason() == PStoreException.QUOTA_EXCEEDED)
                            {
                                quotaExceedWhileImport = 1;
                                break;
                            }    
                        }

                        // For an added group entry, each member string is reduced to a name: the
                        // part from ",mail=" on is cut off, then the text after the first "=" is
                        // kept. For example, "cn=Alice,mail=a@x" becomes "cn=Alice" and then
                        // "Alice". With no "=", indexOf gives -1 and the whole string is kept.
                        if (i.getGroupStatus() && (entryID != null))
                        {
                            ArrayList gMembers = i.getGroupMembers();
                            for(int i1=0; i1 < gMembers.size(); i1++)
                            {
                                String dn = (String)gMembers.get(i1);
                                int mailIndex = dn.indexOf(",mail=");
                                if (mailIndex > -1)
                                {
                                    dn = dn.substring(0, mailIndex);
                                }
                                String gName = dn.substring(dn.indexOf("=")+1);
                                ArrayList e = new ArrayList();
                                // groupHash maps a member name to the list of group entryIDs that
                                // name belongs to; a name seen for the first time gets a fresh
                                // list stored under it.
                                if (!groupHash.isEmpty())
                                {
                                    if (groupHash.containsKey(gName))
                                    {
                                        e = (ArrayList)groupHash.get(gName);
                                    }   
                                }

                                // Keeps a group ID from being listed twice when the same member
                                // appears twice in one group.
                                if (!e.contains(entryID))
                                {
                                    e.add(entryID);
                                    groupHash.put(gName, e);
                                }
                            }
                        }                        
                            
                    }
                    else
                    {
                       _logHandler.error("import: corrupted entry - no displayname can be obtained");
                       nbBadEntries++;                                                                
                    }
                }catch (IOException e){
                    // The entry is counted as bad and the loop moves on to the next one, so one
                    // unreadable entry does not end the import.
                    _logHandler.error("import: corrupted entry - " + e.getMessage());
                    nbBadEntries++;
                    continue;
                }
            }

            // Get the enumeration of group names
            Enumeration gNames = null;
            if (groupHash != null)
            {
                gNames = groupHash.keys();
            }
            
            // Group resolution runs only when at least one member name was collected from an added
            // group.
            if (gNames.hasMoreElements()) 
            {
                try
                {
                      XSLProcessorPool pool = null;
                      org.w3c.dom.Document doc = new XMLDOMBuilder().newDocument();
                      if (doc == null) 
                      {
                        throw new PStoreException ( 20,
                              "import: failed to create document");
                      }
                      
                      Element root = doc.createElement("searchresult");
                      doc.appendChild(root);

                      // create filter
                      String filter = "";
                      Vector returnAttributes = null;
                      Vector searchTypes = new Vector(1);
                      searchTypes.add("abperson");
                      String sortBy = null; 
                      String[] names = new String[groupHash.size()]; 
                      int i1 = 0;
                      // Builds a prefix OR filter with one term per collected name, inserting each
                      // name verbatim. For example, names Alice and Bob give
                      // "|(entry/displayname=Alice)(entry/displayname=Bob)". The order follows the
                      // Hashtable key enumeration.
                      filter = "|";
                      while (gNames.hasMoreElements())
                      {
                          names[i1] = (String)gNames.nextElement();
                          StringBuffer buf = new StringBuffer ();
                          buf.append(filter).append("(entry/displayname=")
                              .append(names[i1]);
                          filter = buf.append(")").toString();
                          i1 ++;
                      }

                      // search for users
                      ps.searchBook(book, filter, null, searchTypes, sortBy,root);
                      // searchBook appends the abperson matches under root, and they are read back
                      // from the whole owner document.
                      NodeList abpersons = root.getOwnerDocument().getElementsByTagName(
                                             "abperson");
        
                      // An empty result is only logged; the loop below then makes no changes.
                      if(abpersons == null) {
                          _logHandler.error("import - group membership updation failed: unable to fetch the entries");
                      } else if ((abpersons != null) && (abpersons.getLength() == 0)) {
                          _logHandler.error("import - group membership updation failed: unable to fetch the entries");
                      }

                      String email;
                      String gEntryID;
                      ArrayList newm;
                      for(int i3=0; i3<abpersons.getLength(); i3++) 
                      {
                          Node n = abpersons.item(i3);

                          // The variable named email holds the person's entry/@entryID, and that
                          // ID is what addGroupMember receives.
                          email  = XPathTools.getValueByXPath(n, "entry/@entryID");
                          String gName = XPathTools.getValueByXPath(n, "entry/displayname");
                          // Every person whose display name matches is added to every group
                          // recorded for that name, so two persons sharing a display name are both
                          // added.
                          newm = (ArrayList)groupHash.get(gName); 
                          for (int i2=0; i2 < newm.size(); i2++)
                          {
                              gEntryID = (String)newm.get(i2);
                              ps.addGroupMember(book, gEntryID, new String[]{ email });
                          }
                      }
                }catch(XMLProcessingException e){
                    // A failure to build the result document becomes PStoreException code 20,
                    // which the outer catch reports as errnum 271.
                    throw new PStoreException ( 20,
                                          "import - group membership updation failed: " + e.getMessage());
                }

            }
        }
        catch(Exception e) { //here for both IOException and PStoreException
            // Any exception from loading, the entry loop or group resolution ends here. It sets
            // errtype 2, errnum 271 and the count imported so far, logs the stack, and returns
            // without throwing.
            errorResult.setAttribute("errtype", "2");
            errorResult.setAttribute("errnum", "271"); // IMPORT_UNEXPECTED_ERROR
            errorResult.setAttribute("nbimported", Integer.toString(nbImported));
            _logHandler.error("import : problem reading an entry : " + e.getMessage());
            dump_stack(e);
            return;
        } 


        // No entry was seen at all, so the stream is reported as a format error (errnum 272).
        if(nbImported == 0 && nbBadEntries == 0 && nbNotAdded == 0)
        {
            // IMPORT_FORMAT_ERROR : not a single entry
            errorResult.setAttribute("errtype", "1");
            errorResult.setAttribute("errnum", "272"); 
            errorResult.setAttribute("nbimported", Integer.toString(nbImported));
            return;
        }

        // Bad entries take precedence. When there are any, only their count is reported, and
        // neither nbNotAdded nor the quota attribute is written.
        if((nbBadEntries != 0)) 
        {
            // IMPORT_WARNING_SEE_DETAILS
            errorResult.setAttribute("errtype", "1");
            errorResult.setAttribute("errnum", "64"); 
            errorResult.setAttribute("nbbadentries", Integer.toString(nbBadEntries));
        }
        else 
        {
            if ((nbNotAdded > 0) || (quotaExceedWhileImport != 0))
            {
                // IMPORT_WARNING_SEE_DETAILS
                errorResult.setAttribute("errtype", "1");
                errorResult.setAttribute("errnum", "64");
            if (quotaExceedWhileImport == 1)
            {
                // Reports how many entries reached addEntry before the quota stop; for example, 5
                // added plus 1 refused for quota gives "6".
                errorResult.setAttribute("quotaexceedwhileimport", Integer.toString(nbImported + nbNotAdded));
            } 
            if (nbNotAdded > 0)
            {
                    errorResult.setAttribute("nbbadentries", Integer.toString(nbNotAdded));
            }
            } 
            else
            {
                errorResult.setAttribute("errtype", "0");
                errorResult.setAttribute("errnum", "0"); // IMPORT_OK
            }
        }

        // Written on every path that reaches the end; the 272 path returns early after writing it
        // itself.
        errorResult.setAttribute("nbimported", Integer.toString(nbImported));
    }
    
    /**
     * Sends each stack frame to the log handler as class.method@line, between start and end
     * markers.
     */
    private void dump_stack(Exception e) 
    {
        _logHandler.error("*** Start Stack Trace ******");
        StackTraceElement[] ste = e.getStackTrace();
        for(int i=0; i<ste.length; i++) 
        {
            StackTraceElement st = ste[i];
            _logHandler.error(st.getClassName() + "." + st.getMethodName() 
                              + "@" + st.getLineNumber());
        }
        _logHandler.error("****** End Stack Trace ******");
    }

    /** Method that exports a given book from the personal store
     */
    
    public void exportEntry(PersonalStore ps, String book, String filter, String ifmt, String locale, OutputStream operationFile)
    throws PStoreException, IOException 
    { 
        // Searches the book with the caller's filter, then writes the result to operationFile,
        // either through an XSL template or as LDIF when ifmt is exactly "ldif". ifmt must be
        // non-null because equals is called on it. The stream is written to but not closed here.
        if(ps == null)
            throw new PStoreException(PStoreException.CANT_OPEN_PS, 
                  "export: Unable to access personal store");
        Element fields = null;
        PStoreException pse = null;
        Document doc = null;
        Element root = null;
        // For LDIF output, maps a group key taken from persons' memberofgroup values to the list
        // of member DN strings written on that group.
        Hashtable groupMembership = new Hashtable();

        try
        {
                doc = new XMLDOMBuilder().newDocument();
        if (doc == null) throw new PStoreException(PStoreException.UNKNOWN_REASON, 
                       "wabp/search_entry: failed to create document");

        root = doc.createElement("searchresult");
        doc.appendChild(root);

        // sortBy is a non-null constant, so the branch below always runs and the search is always
        // limited to abperson and group entries.
        String sortBy = "+entry/displayname";

        Vector searchTypes = null;
        if (sortBy != null) 
        { 
          searchTypes = new Vector(); 
              searchTypes.add("abperson");
              searchTypes.add("group");
        }
        ps.searchBook(book, filter, null, searchTypes, sortBy ,root);
        }catch(XMLProcessingException e){
                throw new PStoreException(PStoreException.UNKNOWN_REASON, 
                      "wabpc failed :" + e.getMessage());
        } 
   
        Document doc1 = root.getOwnerDocument();

        // The comparison is exact and case-sensitive: "LDIF" would be sent to the XSL path and
        // look for an export-LDIF.xsl template.
        if (!ifmt.equals("ldif"))
        {
            transformXMLdoc(doc1, operationFile, ifmt, locale);   
        }
        else 
        // handle LDIF format
        {
            // With no abperson results the method returns before the group loop, so groups are not
            // written either.
            NodeList abpersons = doc1.getElementsByTagName("abperson");
            if(abpersons == null)
                return;
            if (abpersons.getLength() == 0)
                return;
            
            String email;
            //check whether User is a part of any group
            for(int i=0; i < abpersons.getLength(); i++) 
            { 
                Node n = abpersons.item(i);
                 
                try
                {   
                    // Failures in these lookups are swallowed by the catch below, so a person
                    // without membership data is still written.
                    String[] memberOfGroups = XPathTools.getValuesByXPath(n, "memberofgroup");

                    String displayName = XPathTools.getValueByXPath(n, "entry/displayname");

                    email = XPathTools.getValueByXPath(n, "email");

                    if(memberOfGroups != null)
                    {
                        for (int i1=0; i1<memberOfGroups.length; i1++)
                        {
                            ArrayList e = new ArrayList();
                            if (groupMembership != null && (groupMembership.size() >0))
                            {
                                if (groupMembership.containsKey(memberOfGroups[i1]))
                                {
                                    e = (ArrayList)groupMembership.get(memberOfGroups[i1]);
                                }
                            }
                            // Builds the member DN in the same shape importEntry parses back; for
                            // example, displayname Alice and email a@x give "cn=Alice,mail=a@x",
                            // or "cn=Alice" when email is null.
                            String dn = "cn=" + displayName ;
                            dn += (email == null) ? "":
                                  ((new StringBuffer()).append
                                  (",mail=").append(email).
                                  toString());

                            e.add(dn);
                            groupMembership.put(memberOfGroups[i1], e);
                                 
                        }
                    }    
                }catch (Exception e) {
                    //Entry which does not have membership information
                } 
                                
                // Persons are translated with no extra attributes. A new auto-flushing PrintWriter
                // and LDIFWriter wrap the same stream for each entry, so entries are appended in
                // search order.
                LDAPEntry entry = doXML2LDAPtranslation((Element)abpersons.item(i), null);

                PrintWriter out = new PrintWriter(operationFile, true);
                LDIFWriter writer = new LDIFWriter(out, false, ":", false, false);
                writer.printEntry(entry);
            }
        
            NodeList groups = doc1.getElementsByTagName("group");
            if((groups == null) || (groups != null && groups.getLength() ==0))
                return;
        
            for(int i=0; i < groups.getLength(); i++) 
            {
                Node n = groups.item(i);
                String entryID = new String();
                LDAPAttribute[] attr = null;

                try
                {   
                    // When the lookup fails, entryID stays an empty string. Member lists are keyed
                    // by the persons' memberofgroup values, so only groups whose entryID equals
                    // such a value get members.
                    entryID = XPathTools.getValueByXPath(n, "entry"+ "/" + "@entryID");
                }catch (Exception e) {
                    //Entry which does not have an entryID
                }
                ArrayList values = (ArrayList)groupMembership.get(entryID);
            
                // Every group gets an objectclass groupOfNames attribute. A member attribute is
                // added only when at least one person named this group.
                int length = 1;
                if ((values != null) && (values.size() > 0))
                {
                    length = 2;
                }

                attr = new LDAPAttribute[length];

                attr[0] = new LDAPAttribute("objectclass", "groupOfNames");
            
                if ((values != null) && (values.size() > 0))
                {
                    String[] e1 = new String[values.size()];
                    attr[1] = new LDAPAttribute("member", (String[])values.toArray(e1));
                }

                // The extra group attributes are appended after the translated ones in
                // doXML2LDAPtranslation.
                LDAPEntry entry = doXML2LDAPtranslation((Element)n, attr);
                PrintWriter out = new PrintWriter(operationFile, true);
                LDIFWriter writer = new LDIFWriter(out, false, ":", false, false);
                writer.printEntry(entry);
            }
        }
    }

    private void transformXMLdoc(Document doc,OutputStream operationFile, String format, String locale)
    throws PStoreException{
        
        // The template name is built as "export-FORMAT", plus "-LOCALE" for csv only ("us" when
        // locale is null), plus ".xsl". For example, csv with locale fr gives "export-csv-fr.xsl",
        // and vcard gives "export-vcard.xsl".
        String exportFileName = new String();
        StringBuffer xslbuf1 = new StringBuffer();
        exportFileName = "export";
        exportFileName = xslbuf1.append(exportFileName).append("-").append(format).toString();
        xslbuf1 = new StringBuffer();
        if (format.equals("csv"))
        {
            if (locale != null)
            {
                exportFileName = xslbuf1.append(exportFileName).append("-").append(locale).toString();
            }
            else
            {
                exportFileName = xslbuf1.append(exportFileName).append("-").append("us").toString();
            }
        }
        xslbuf1 = new StringBuffer();
        exportFileName = xslbuf1.append(exportFileName).append(".xsl").toString();
        XSLProcessorPool pool = null;
        
        // The template is searched for only in xslconfigpath, the export directory set by the
        // constructor.
        String[] xslpathfull = new String[1];(xslpathfull)[0]=xslconfigpath;
        try {
                pool = _xslxmlCache.getXSLProcessorPool( exportFileName, null, xslpathfull);
        }catch(XMLProcessingException e){
               throw new PStoreException(PStoreException.UNKNOWN_REASON,
                                         "Couldn't get XSLProcessorPool : " + e.getMessage());
        }

        if(pool == null) 
            throw new PStoreException(PStoreException.UNKNOWN_REASON, 
                                      "Couldn't get XSLProcessorPool");
        try {
            // Transformation errors and a missing pool both surface as PStoreException
            // UNKNOWN_REASON, so nothing reaches the stream through this path on those failures.
            pool.process(doc, operationFile, false);
        }catch (XSLProcessingException e){
            throw new PStoreException(PStoreException.UNKNOWN_REASON,
                                      "Couldn't parse xslfile : " + e.getMessage());
        }
    }


//    ---------- This method does the job of the DBTranslatable interface ---------  //
    private LDAPEntry doXML2LDAPtranslation(Element entry, LDAPAttribute[] attrset) 
    throws PStoreException
    {
        // The DN is "piEntryID=" followed by the entryID attribute of the first descendant entry
        // element; when there is none, string concatenation gives "piEntryID=null".
        String dnPrefix = new String ("piEntryID=");
        String je = null;
        NodeList entries = entry.getElementsByTagName("entry");
        if ((entries != null) && (entries.getLength() != 0))
        {
            Node n = entries.item(0);
            je = n.getAttributes().getNamedItem("entryID").getNodeValue();
        }
        String dn = dnPrefix + je;
        ArrayList ldapAttrs = new ArrayList();
        LDAPAttribute[] attrs = null;
        // These three lowercase names are handed to XML2LDAPTranslatable together with the list it
        // is to fill while reverseTranslate walks the entry.
        HashSet localMappingSet = new HashSet ();
        localMappingSet.add("pientryid");
        localMappingSet.add("memberofpibook");
        localMappingSet.add("memberofpigroup");

        XML2LDAPTranslatable dbt = new XML2LDAPTranslatable(
                                        ldapAttrs, localMappingSet);
        try
        {
           _exportdbTranslator.reverseTranslate(entry, dbt);
        }
        catch (DbTransException e)
        {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,
                                      e.getMessage());
        }
        // check here to ensure that nothing has surprised us
        if(ldapAttrs.size() == 0) 
        {
            throw new PStoreException(PStoreException.UNKNOWN_REASON);
        }
        // The array is sized for the translated attributes plus the extras, so toArray fills the
        // front and the loop fills the tail from the end. For example, 3 translated attributes and
        // extras [objectclass, member] give length 5, with attrs[4]=objectclass and
        // attrs[3]=member.
        attrs = (LDAPAttribute[]) ldapAttrs.toArray (
                                    new LDAPAttribute[ldapAttrs.size() +
                                    (attrset == null?0:attrset.length)]);
        for ( int i=0; (attrset != null) && (i < attrset.length); i++)
        {
            attrs [attrs.length - i - 1] = attrset[i];
        }
        LDAPAttributeSet as = new LDAPAttributeSet(attrs);
        LDAPEntry ldapentry = new LDAPEntry(dn, as);
        
        return ldapentry;
    }
}
