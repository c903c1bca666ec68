/*
 * Contract for reading vCard input: init opens a stream, then each getNextMap call returns one
 * record.
 */
package com.meltatra.iabs.importexport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;

public interface vCardParser 
{
    void init(InputStream in, String encoding) throws IOException;
    Map getNextMap(Hashtable hTable) throws IOException;
}
