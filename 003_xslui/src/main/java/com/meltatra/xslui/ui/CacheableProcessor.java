/*
 * Caches a pooled XSL processor built from a stylesheet found through XSLXMLCache. Each stylesheet
 * it loads is recorded as a dependency, so a change to any of them makes the processor report
 * itself modified. The full constructor looks up the main stylesheet and hands its Document to a
 * new XSLProcessorPool, with this object as the include resolver. getXSLInclude later resolves
 * each include through the same cache, dictionary name and path list, and adds it as a further
 * dependency.
 */
package com.meltatra.xslui.ui;

import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XSLIncludeResolver;
import com.meltatra.xslui.xslutil.XSLProcessingException;
import com.meltatra.xslui.xslutil.XSLProcessorPool;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import org.w3c.dom.Document;

public class
CacheableProcessor
extends CacheableObject
implements XSLIncludeResolver
{
    private String		_fileName = null;
    private String		_dictionaryName = null;
    private String[]		_pathList = null;
    /**
     * Used for both the main and the included stylesheets; it is set only by the full constructor.
     */
    private XSLXMLCache		_cache = null;

    public
    CacheableProcessor(XSLXMLLogHandler errorHandler)
    {
	super( errorHandler );
    }

    public
    CacheableProcessor(String fileName, String dictionaryName, String[] pathList, XSLXMLCache cache, XSLXMLLogHandler errorHandler, String id )
    throws XMLProcessingException
    {
	super( errorHandler );

	_fileName = fileName;
	_dictionaryName = dictionaryName;
	_pathList = pathList;
	_cache = cache;

	CacheableXML	cacheableDocument = cache.findCacheableXML(_fileName, _dictionaryName, _pathList, true);
	if ( cacheableDocument == null )
	{
	    // The message uses the first entry of the path list as the directory prefix.
	    throw( new XMLProcessingException("CacheableProcessor: Couldn't find " + _pathList[0] + _fileName + "." + _dictionaryName) );
	}

	Document	includeDocument = (Document)cacheableDocument.getObject();

	XSLProcessorPool	xslProcessorPool = new XSLProcessorPool();
	xslProcessorPool.setXSLDoc( includeDocument );	
	// Makes this object answer the pool's include lookups through getXSLInclude.
	xslProcessorPool.setCacheHandler( this );
	xslProcessorPool.setErrorHandler( _errorHandler );
	xslProcessorPool.setId(id);

        super.setObject( xslProcessorPool );

	super.dependsOn( cacheableDocument );
    }

    public Document
    getXSLInclude(String fileName)
    throws XSLProcessingException
    {
	CacheableXML	cacheableXML = null;

	try
	{
	    cacheableXML = _cache.findCacheableXML(fileName, _dictionaryName, _pathList, true);
	}
	catch ( XMLProcessingException e )
	{
	    throw( new XSLProcessingException("CacheableProcessor: Can't find cache for " + _pathList[0] + fileName + "." + _dictionaryName + " : " + e.getMessage() ) );
	}

	if ( cacheableXML == null )
	{
	    throw( new XSLProcessingException("CacheableProcessor: Couldn't find " + _pathList[0] + fileName + "." + _dictionaryName) );
	}

	Document	xslDocument = (Document)cacheableXML.getObject();

	// Each resolved include becomes a dependency, so modifiedSince also reports changes to
	// included files and not only to the main stylesheet.
	super.dependsOn( cacheableXML );

	return( xslDocument );
    }

    public boolean
    checkReloadLeaf()
    throws XMLProcessingException
    {
	// Objects built with the full constructor always have at least one dependency, so
	// modifiedSince never takes the leaf branch for them.
	throw( new XMLProcessingException("CacheableProcessor: checkReloadLeaf() method should never be called from here.") );
    }
}
