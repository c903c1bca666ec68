/*
 * Keeps an XMLTranslator loaded from one XML file, acting as a cache leaf, and rebuilds it
 * whenever the file's modification time is newer than the one last loaded.
 */
package com.meltatra.xslui.ui;

import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XMLTranslator;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.File;

public class CacheableTranslator
extends CacheableObject
{
    private File		_xmlFile = null;
    private long		_lastModified = 0;

    public
    CacheableTranslator(XSLXMLLogHandler errorHandler)
    {
	super( errorHandler );
    }

    public
    CacheableTranslator(File xmlFile, XSLXMLLogHandler errorHandler)
    throws XMLProcessingException
    {
	super( errorHandler );

	_xmlFile = xmlFile;

	// The first call always loads the translator, because _lastModified starts at 0; a missing
	// file makes the constructor throw.
	checkReloadLeaf();

	// We need to set the lastMod stamp
	super.setLastLoaded();
    }

    protected synchronized boolean
    checkReloadLeaf()
    throws XMLProcessingException
    {
	if ( _xmlFile == null )
	{
	    throw( new XMLProcessingException("xmlFile is null") );
	}

	if ( !_xmlFile.exists() )
	{
	    throw( new XMLProcessingException("CacheableTranslator.checkReloadLeaf: xmlFile (" + _xmlFile.toString() + ") doesn't exist") );
	}

	long	xmlLastModified = _xmlFile.lastModified();
	// A file time equal to or older than the stored one means no reload: stored 5000 and file 5000
	// returns false.
	if ( _lastModified >= xmlLastModified )
	{
	    return( false );
	}

	XMLTranslator	xmlTranslator = new XMLTranslator( _xmlFile, _errorHandler );
	super.setObject( xmlTranslator );
	// The new stamp is what modifiedSince compares callers' timestamps against.
	super.setLastLoaded();

	_lastModified = xmlLastModified;

	return( true );
    }
}
