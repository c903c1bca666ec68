/*
 * Base for handlers that expand an element of an XML document for a request. It gives each
 * subclass a log handler, a property reader, a DOM builder and an optional database translator.
 */
package com.meltatra.xslui.ui;

import com.meltatra.xslui.dbtrans.DbTranslation;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

public abstract class
ElementHandler
{
	protected XSLXMLLogHandler _logHandler = null;
	protected PropertyReader _propertyReader = null;
	protected XMLDOMBuilder _domBuilder = null;
	protected DbTranslation _dbTranslation = null;

	/**
	 * Returns false, leaving _domBuilder null, if the DOM builder cannot be created; with a null
	 * log handler that failure is not logged.
	 */
	public boolean
	init(PropertyReader propertyReader, XSLXMLLogHandler logHandler)
	{
		_logHandler = logHandler;
		_propertyReader = propertyReader;

		try
		{
			_domBuilder = new XMLDOMBuilder( logHandler );
		}
		catch ( XMLProcessingException xmlProcessingException )
		{
			if ( logHandler != null )
			{
				logHandler.error("Couldn't create XMLDOMBuilder: " + xmlProcessingException.getMessage() );
			}
			return( false );
		}

		return( true );
	}

	public void
	setTranslator(DbTranslation dbTranslation)
	{
		// _dbTranslation stays null until this is called.
		_dbTranslation = dbTranslation;
	}

	/**
	 * The default does nothing; subclasses override it when they need it.
	 */
	public void
	preExpand(HttpServletRequest request, Element element, Element parentElement)
	{
	}

	/**
	 * Each concrete handler supplies its own expansion of the element for the given request.
	 */
	public abstract void
	expand(HttpServletRequest request, Element element, Element newRoot);
}
