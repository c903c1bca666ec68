package com.meltatra.xslui.ui;

import com.meltatra.xslui.dbtrans.DbTranslation;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;

/**
 * abstract base class for handlers that perform some processing on the DOM
 *
 * the process method gets the incoming request and a DOM document
 * and writes its output to the client through the output stream parameter.
 * use the _domBuilder instance to create new documents.
 *
 */
public abstract class ProcessingHandler {

	protected XSLXMLLogHandler _logHandler = null;
	protected XMLDOMBuilder _domBuilder = null;
	protected DbTranslation _dbTranslation = null;

	/**
	 * initializes the handler and creates its DOM builder.
	 * the dbtranslation instance is set later
	 * through setTranslator()
	 */

	public boolean init(PropertyReader propertyReader,
						XSLXMLLogHandler handler) {

		_logHandler = handler;
		try {
			_domBuilder = new XMLDOMBuilder(handler);
		} catch (XMLProcessingException exception) {
			if (handler != null) {
				handler.error("Couldn't create XMLDOMBuilder: " +
							  exception.getMessage());
			}

			return false;
		}

		return true;
	}

	public void setTranslator(DbTranslation translator) {
		_dbTranslation = translator;
	}

	/**
	 * this is the work horse of this class
	 *
	 * @param request incoming request	 
	 * @param document document to process
	 * @param ostream write any output here	  
	 *
	 */
	public abstract void process(HttpServletRequest request,
								 Document document,
								 OutputStream ostream);
}
