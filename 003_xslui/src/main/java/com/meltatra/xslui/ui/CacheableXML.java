/*
 * Caches the parsed DOM of one XML file together with its serialized bytes, and reparses the file
 * when its modification time moves past the one last loaded. checkReloadLeaf parses the file and
 * calls setObject, which stores the Document and dumps it into _xmlContent. getXMLContent returns
 * those bytes, or the parent's bytes for a link.
 */
package com.meltatra.xslui.ui;

import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.w3c.dom.Document;

public class
CacheableXML
extends CacheableObject
{
    private File		_xmlDocFile = null;
    private long		_lastModified = 0;
    /**
     * Serialized form of the current Document; it stays null until a dump succeeds.
     */
    private byte[]		_xmlContent;

    public
    CacheableXML(XSLXMLLogHandler errorHandler)
    {
	super( errorHandler );
    }

    public
    CacheableXML(File xmlDocFile, XSLXMLLogHandler errorHandler)
    throws XMLProcessingException
    {
	super( errorHandler );

	_xmlDocFile = xmlDocFile;

	checkReloadLeaf();

	// We need to set the lastLoaded stamp
	super.setLastLoaded();
    }

    protected synchronized boolean
    checkReloadLeaf()
    throws XMLProcessingException
    {
	if ( _xmlDocFile == null )
	{
	    throw( new XMLProcessingException("xmlDocFile is null") );
	}

	if ( !_xmlDocFile.exists() )
	{
	    throw( new XMLProcessingException("xmlDocFile (" + _xmlDocFile.toString() + ") doesn't exist") );
	}

	long	xmlLastModified = _xmlDocFile.lastModified();
	// As with the translator, the file is parsed again only when its time is strictly newer than
	// the one last loaded.
	if ( _lastModified >= xmlLastModified )
	{
	    return( false );
	}

	XMLDOMBuilder	xmlParser = new XMLDOMBuilder( _errorHandler );
	Document	xmlDocument = xmlParser.parse( _xmlDocFile );
	setObject( xmlDocument );

	// We need to set the lastMod stamp
	super.setLastLoaded();

	_lastModified = xmlLastModified;

	return( true );
    }

    public void
    setObject(Object object)
    {
	// The object must be a Document, since it is cast for the dump below.
	super.setObject( object );

	ByteArrayOutputStream	byteArrayOutputStream = new ByteArrayOutputStream();
	try
	{
	    XMLDOMBuilder.dumpNode( (Document)object, byteArrayOutputStream );
	}
	catch ( XMLProcessingException xmlProcessingException )
	{
	    _errorHandler.error("CacheableXML.setObject: Can't dump XML document to ByteArrayOutputStream: " + xmlProcessingException.getMessage() );
	    // On failure the new Document is kept, but _xmlContent still holds the previous document's
	    // bytes, or null.
	    return;
	}

	_xmlContent = byteArrayOutputStream.toByteArray();
    }

    public byte[]
    getXMLContent()
    {
	if ( (getType() == CacheableObject.LEAF) || (getType() == CacheableObject.COMPOSITE) )
	{
	    return( _xmlContent );
	}

	CacheableObject	cacheableObject = getParent();
	// A link's parent must itself be a CacheableXML for this cast to succeed.
	return( ((CacheableXML)cacheableObject).getXMLContent() );
    }
}
