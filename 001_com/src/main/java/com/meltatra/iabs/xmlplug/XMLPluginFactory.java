/*
 * Opens XML-backed connections: only a location that is an existing directory yields an XMLPlugin,
 * any other path raises error 77, and the PS-root lookups return null.
 */
package com.meltatra.iabs.xmlplug;

import com.meltatra.iabs.dbinterface.DBPlugin;
import com.meltatra.iabs.dbinterface.DBPluginFactory;
import com.meltatra.iabs.dbinterface.piDbException;

import java.io.File;

public class XMLPluginFactory implements DBPluginFactory
{
	public DBPlugin initConnection (String location,int timeout) throws piDbException
	{
		File file = new File(location);

		// Missing paths and plain files both fail this check.
		if (file.isDirectory())
		{
			return (new XMLPlugin(location,timeout));
		}
		else
		{
			throw new piDbException(77,
					"initConnection: wrong path:"+location);
		}
	}
	
	/**
	 * filePath is ignored, so this behaves exactly like the two-argument form.
	 */
	public DBPlugin initConnection (String location,int timeout,String filePath) throws piDbException {
		return(initConnection(location,timeout));
	} 

	public String getDefaultPsRoot(String option1, String option2) throws piDbException
	{
		return null;
	}

	public String getDbKeyFromPSRoot(String option1, String option2) throws piDbException
	{
		return null;
	}
}
