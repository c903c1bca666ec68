package com.meltatra.xslui.ui;

import com.meltatra.xslui.dbtrans.DbTranslation;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * abstract base class for handlers that process form data.
 * the process method is called with the incoming
 * HttpServletRequest. if the process method returns
 * false, then we have errors; in that case the view set by
 * setErrorView() is used, otherwise the one set by setNextView().
 * you get a translator instance (as _dbTranslation)
 * to do your ddl translations. 
 *
 */
public abstract class FormHandler {

	protected XSLXMLLogHandler _logHandler = null;
	protected DbTranslation _dbTranslation = null;
	protected Document _errorDoc = null;
	private String _nextView = null;
	private String _errorView = null;
	private String _actionName = null;


	/**
	 * initializes the handler. the dbtranslation
	 * instance is set later through setTranslator()
	 */

	public boolean init(String name,
						PropertyReader propertyReader,
						XSLXMLLogHandler handler) {
		_logHandler = handler;
		_actionName = name;
		return true;
	}

	public void setTranslator(DbTranslation translator) {
		_dbTranslation = translator;
	}

	/**
	 * this is the work horse of this class
	 * it should figure out the fields in the incoming 
	 * request and set error messages as needed 
	 *
	 * the errors element argument can be used to 
	 * flag error conditions in a non form specific
	 * manner. just add a child node to it with
	 * the desired component
	 *
	 * @param request incoming request	 
	 * @param errors element for error messages 
	 * @return true if we do not have any errors
	 */
	public abstract boolean process(HttpServletRequest request, Element errors);

	public void setNextView(String view) {
		_nextView = view;
	}

	public String getNextView() {
		return _nextView;
	}

	public void setErrorView(String view) {
		_errorView = view;
	}

	public String getErrorView() {
		return _errorView;
	}
}
