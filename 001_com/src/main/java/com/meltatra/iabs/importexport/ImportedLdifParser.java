package com.meltatra.iabs.importexport;

import com.meltatra.xslui.tools.StringUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.util.LDIF;
import netscape.ldap.util.LDIFAttributeContent;
import netscape.ldap.util.LDIFRecord;

/**
 * In ImportedLdifParser, we will open the address book and try to map the
 * address book values with the enterprise address book scheme
 */

public class ImportedLdifParser implements ImportedABParser {

    /**
     * Declared with a return type, so this is an ordinary method, not a constructor. _parser is
     * already null as a field default.
     */
    public void ImportedLdif(){
        _parser = null;
    }

    /*
    * Initialise the specific parser itself with the input stream 
    * and the type of file to read.
    */
    public void loadFile( InputStream in, 
			 	String xlateSuffix, 
			 	String encoding, 
			 	Hashtable defaultFields ) 
    throws IOException
    {
            
        // encoding is not used here. The LDIF reader is given the raw stream as a DataInputStream.
        DataInputStream s = new DataInputStream(in);

        _xlate = xlateSuffix;

        String key = null;

        // Each entry starts from a copy of these defaults, and the caller's table is not changed.
        if ((defaultFields != null) && (!defaultFields.isEmpty())) {
            _tableToTranslate = new Hashtable(defaultFields);
        } else {
            _tableToTranslate = new Hashtable();
        }

        try { 
            _parser = new netscape.ldap.util.LDIF(s);
        } catch (IOException e) {
            throw new IOException(
                            "Error while creating LDIF component : "
                        + e.toString() + " " + e.getMessage());               
        }     
    }

    /*
    * Get the next ImportTranslatableEntry from the LDIF parser.
    */
    public ImportTranslatableEntry getNextEntry() throws IOException {

        LDIFRecord nextRec=null;
        ImportTranslatableEntry entry = null;
        Enumeration values = null;
        String key = null;
        String entryType = _xlate;

        Hashtable hTable = null;
        // Defaults and group state are reset on every call, so nothing carries over from the
        // previous record.
        hTable = new Hashtable(_tableToTranslate);
        _isGroup = false;
        _groupMembers = new ArrayList();

        try { 
            nextRec = _parser.nextRecord();

        } catch (IOException e) {
            throw new IOException
                ("Error while getting Ldif next Entry : "
                        + e.toString() + " " + e.getMessage());               
        }

        int i=0;

        if ( _parser != null ){
            if (nextRec != null) {
                i++; 

                // Type 0 is attribute content. Any other record type yields an entry holding only
                // the defaults.
                switch ( nextRec.getContent().getType()) {

                    case 0: // attribute content

                    LDIFAttributeContent attrContent;
                    LDAPAttribute[] attr;
                    attrContent = (LDIFAttributeContent) nextRec.getContent();
                    attr = attrContent.getAttributes ();


                    for ( int j = 0; j < attr.length; j++) {
                        values = null;
                        values = attr[j].getStringValues();
                        // The base name drops attribute options, e.g. "cn;lang-en" becomes "cn".
                        String name = attr[j].getBaseName();

                        while (values.hasMoreElements()) {
                            String attrValue = (String) values.nextElement();
                            // replace CRLF line terminators by \n
                            
                            attrValue = StringUtils.replaceSubstring(attrValue, "\r\n", "\n");
                            // The attribute name is matched ignoring case. The entry type becomes
                            // "group-" plus the suffix.
                            if (name.equalsIgnoreCase("objectclass") && attrValue.equals("groupOfNames")) {
                            	entryType = "group-"+_xlate;
                            	_isGroup = true;
                            }
                            // member values are collected only once groupOfNames has been seen, so
                            // members listed before that objectclass value are not kept.
                            if (_isGroup && name.equals("member")) {
                            	_groupMembers.add(attrValue);
                            }
                             // For a multi-valued attribute each value overwrites the previous
                             // one, so only the last is stored.
                             hTable.put(name, attrValue);
                        }
                    }
                break;

                default :
                break;
                }

                // Might have some value to add to the table
                entry = new ImportTranslatableEntry(entryType, hTable);
                entry.setGroupStatus(_isGroup);
                entry.setGroupMembers(_groupMembers);
                
            } else return null;
        } else  return null;

        return entry;
    }

    /*
    *  Strip off the carriage returns (CR's / \r) that are directly
    *  followed by a new line.
    */
    private String stripCR(String s){

        int begin = 0;
        int indexCR = 0;
        int indexLF = 0;

        while((begin < s.length()) && (indexCR != -1)){

            indexCR = s.indexOf('\r', begin);
            indexLF = s.indexOf('\n', begin);


            if ((indexCR != -1) && (indexLF == indexCR +1)){
                //strip out CR
                s = s.substring(begin, indexCR) + s.substring(indexCR+1, s.length());
                begin = indexCR+1;
            } else { // no CRLF at this position

                begin = indexCR+1;
            }
        }
        return s;
    }

    private LDIF _parser;
    private String _xlate;

  // Group
  private boolean _isGroup;
  private Hashtable _tableToTranslate;
  private ArrayList _groupMembers;


}
