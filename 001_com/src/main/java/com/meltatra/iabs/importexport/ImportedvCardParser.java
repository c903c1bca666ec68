package com.meltatra.iabs.importexport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * In ImportedvCardParser we will open the address book and try to map the
 * address book values with the enterprise address book scheme
 */

public class ImportedvCardParser implements ImportedABParser {

  /**
   * Declared with a return type, so this is a method, not a constructor, and it does not run when
   * an instance is created.
   */
  public void ImportedvCardParser() {
  }

  /*
   * Initialise the specific parser itself with the input stream and the type
   * of file to read.
   */
  public void loadFile(InputStream in, String xlateSuffix, String encoding, Hashtable defaultFields) throws IOException {

    _xlate = xlateSuffix;

    if (in == null)
        throw new IOException("Empty vCard inputstream !");

    if ((defaultFields != null) && (!defaultFields.isEmpty())) {
      _tableToTranslate = new Hashtable(defaultFields);
    } else {
      _tableToTranslate = new Hashtable();
    }

    _vCardParser = new vCard2_1Parser();
    // vCard2_1Parser is used for every file, whatever its VERSION line says.
    _vCardParser.init(in, encoding);
  }

  public ImportTranslatableEntry getNextEntry() throws IOException {
     
    ImportTranslatableEntry entry = null;
    // Defaults are copied for each entry and handed to the parser. A null result is taken as end
    // of input.
    Hashtable fields = new Hashtable(_tableToTranslate);
     
    try {
      fields = (Hashtable) _vCardParser.getNextMap(fields);
    } catch (Exception e) {
       throw new IOException("Error while getting next vCard Entry : "+e.toString());
    }
    
    if (fields != null) {
      entry = new ImportTranslatableEntry(_xlate, fields);
    } else { return null; }
     
      return entry;
  }
  
  //Parses the version from the vcard file
  private String getVersion(InputStreamReader reader) 
      throws IOException {
    // Returns "2.1" when no VERSION line exists. A line like "version: 3.0" gives "3.0".
    String sVersion = _default_parser_version;
    BufferedReader br = null;

    try {
         br = new BufferedReader(reader);
         String line = br.readLine();

         while (line != null) {

         line = line.trim(); 
         line = line.toUpperCase();
         //-- look for version
         if (line.startsWith("VERSION")) {
              int idx = line.indexOf(':');
              sVersion = line.substring(idx+1,line.length());

              break;
         }
         line = br.readLine();
         }
     } catch (Exception e) {     
        throw new IOException("Unable to get version from vCard file" + e.toString());
     } finally {
         try {
              // Closing br also closes the reader passed in.
              br.close();
         } catch (IOException xe) {
              throw new IOException("Unable to close buffered reader for vCard file" + xe.toString());
         }
     }
     return sVersion.trim();
  }

  private String _xlate;
  private InputStream _s; // stream in input
  private String _default_parser_version = "2.1";
  private vCardParser  _vCardParser = null;
  private Hashtable _tableToTranslate = null;
}
