package com.meltatra.iabs.importexport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/** This interface pattern defines how a parser should work : it is loaded
 *  with a file, iterated through getNextEntry that returns each entry.
 */
public interface ImportedABParser 
{
    /** Method that load information for parsing.
	 * @param file the file containing an address book content in a
     * format supported by the parser
	 * @param xslt path of the mapping of extracted fields to personal
     * store fields
	 * @param enc encoding of the file
	 */
    public void loadFile(InputStream file, String xslt, String enc, Hashtable attr)  throws IOException;

	/** returns each address an parse it.
     * @return an initialised ImportTranslatableEntry.
	 */ 
    public ImportTranslatableEntry getNextEntry() throws IOException;
}
