package com.meltatra.xslui.ui;

/** XSLUILocator holds and stores the XML Template root
 * name, the list of pathnames to be used by the
 * XSLXMLCache object to generate a list of XML
 * and XSL caches, and a boolean indicating whether
 * or not client-side transform is allowed for this
 * request. This is to support client-side XSLT transform
 * on MS Internet Explorer
 */
public class XSLUILocator {

  private String _xmlTemplate     = null;
  private String _xslTemplate     = null;
  private String _dictionaryName  = null;
  /**
   * The first entry is searched first. The cache builds paths by string concatenation, so each
   * entry needs its trailing separator.
   */
  private String[] _pathList      = null;
  private boolean  _supportClientXSL = false;
   
  
  /**
   * XSLUILocator identifies the xml, dictionary and xsl files to
   * use for processing.
   *
   * @param        xmlTemplate name of XMLTemplate
   * @param    dictionaryName name of dictionary to use
   * @param           pathList pathlist for directory,file search
   * @param supportClientXSL boolean, "true" if Internet Explorer is the browser type
   */
  public XSLUILocator(String  xmlTemplate,
                      String  dictionaryName,
                      String  pathList[],
                      boolean supportClientXSL) {

    // The path array is stored without copying, so later changes the caller makes to it show up
    // here.
    _xmlTemplate    = xmlTemplate;
    _dictionaryName = dictionaryName;
    _pathList       =  pathList;
    _supportClientXSL = supportClientXSL;
  }

  /**
   * getXMLTemplate(); - getter method to return the XMLTemplate
   */
  public String getXMLTemplate() {
    return _xmlTemplate;
  }

  /**
   * getDictionaryName(); - getter method to return the dictionary
   */
  public String getDictionaryName() {
    return _dictionaryName;
  }

  /**
   * getPathList(); - getter method to return the pathlist
   */
  public String[] getPathList() {
    // Returns the stored array itself, so changing it changes this locator.
    return _pathList;
  }

  /**
   * supportClientXSLProcessing(); - getter method to return
   * the status of client-side XSLT support.
   */
  public boolean supportClientXSLProcessing() {
    return _supportClientXSL;
  }

}
