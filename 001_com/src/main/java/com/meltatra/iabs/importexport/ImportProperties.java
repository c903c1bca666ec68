/*
 * Reads import.properties from a directory and keeps, for each import format, a parser object, a
 * translation path and an encoding. The constructor enumerates the format keys through the
 * reader's "import." prefix and ".class" suffix lookup and loads each one. Any failure aborts
 * construction. The three getters look a format up in the same table and return null for an
 * unknown one.
 */
package com.meltatra.iabs.importexport;

import com.meltatra.xslui.tools.PropertyReader;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

public class ImportProperties
{
    /**
     * Maps a format key to a Hashtable holding the parser under ".class", the translation path
     * under ".xlatePath" and the encoding under ".encoding".
     */
    private Hashtable _importTable;

    public ImportProperties(File configPath)
        throws Exception
    {
        // The config fiels
        PropertyReader reader = null;
        
        try {
            // Any failure opening the configuration is rethrown as a plain Exception that names
            // the directory.
            reader = new PropertyReader(configPath, 
                                                     ImportConstants.CONFIG_FILENAME);
        } catch (Exception e) {
            throw new Exception("ImportProperties.constructor: can't open configuration file at " + configPath.toString()
                                + " : " + e.getMessage());
        }

        if (reader == null)
            throw new Exception("ImportHandler.init: could'nt create a property reader with path :" + configPath.toString());
                

        // load all parsers and mapping files
        Enumeration e;
        
        // load all import parsers
        _importTable = new Hashtable();
        e = reader.getKeyProperty(ImportConstants.CONFIG_IMPORT_PREFIX,
                                   ImportConstants.CLASS_IMPORT_SUFFIX);
        while(e.hasMoreElements()) {
            String key = (String) e.nextElement();
            // A single format that fails to load aborts construction, so no partial table is ever
            // handed out.
            if(loadParser(reader, key) == false)
                throw new Exception("ImportHandler.init: can't load parser " + key);
        }
    }    

    public ImportedABParser getParser(String ifmt)
    {
        // An unknown format returns null, which importEntry turns into a PStoreException.
        Hashtable e = (Hashtable) _importTable.get(ifmt);
        if(e==null)
            return null;
        return (ImportedABParser) e.get(ImportConstants.CLASS_IMPORT_SUFFIX);
    }
    
    public String getXlate(String ifmt)
    {
        Hashtable e = (Hashtable) _importTable.get(ifmt);
        if(e==null)
            return null;
        return (String) e.get(ImportConstants.XLATE_IMPORT_SUFFIX);
    }

    public String getEncoding(String ifmt)
    {
        Hashtable e = (Hashtable) _importTable.get(ifmt);
        if(e==null)
            return null;
        return (String) e.get(ImportConstants.ENCOD_IMPORT_SUFFIX);
    }
    
    private boolean loadParser(PropertyReader reader, String key) 
        throws Exception
    {
        String receiveClass = null;
        String xlate = null;
        ImportedABParser receiveFile   = null;
        String encoding = null;

        // A key already in the table with a parser or a translation path is kept as it is, so a
        // duplicate key is not loaded twice.
        Hashtable e = (Hashtable) _importTable.get(key);
        if(e != null) {
            receiveFile = (ImportedABParser) e.get(ImportConstants.CLASS_IMPORT_SUFFIX);
            xlate = (String) e.get(ImportConstants.XLATE_IMPORT_SUFFIX);
            if(receiveFile != null || xlate != null) {
                return true;
            }
        } else {
            e = new Hashtable();
        }

        // read parser, translation and encoding
        try {
            // get parser name and instanciate parser
            receiveFile = (ImportedABParser) reader.getObjectProperty(
                                                           ImportConstants.CONFIG_IMPORT_PREFIX + key, true);

            // get name of translation
            xlate = reader.getStringProperty(ImportConstants.CONFIG_IMPORT_PREFIX + key + ImportConstants.XLATE_IMPORT_SUFFIX, 
                                                      null);
            //get locale encoding
            encoding = reader.getStringProperty(ImportConstants.CONFIG_IMPORT_PREFIX + key + ImportConstants.ENCOD_IMPORT_SUFFIX, 
                                                      null);
        } catch (Exception ex) {
            return false;
        }

        // put all parameters
        e.put(ImportConstants.CLASS_IMPORT_SUFFIX, receiveFile);
        // Hashtable refuses null values, so if getStringProperty returns null for the translation
        // or encoding, put throws NullPointerException. That exception is outside the try, so it
        // leaves loadParser and the constructor.
        e.put(ImportConstants.XLATE_IMPORT_SUFFIX, xlate);
        e.put(ImportConstants.ENCOD_IMPORT_SUFFIX, encoding);
        _importTable.put(key, e);

        return true;
    }
    
}
