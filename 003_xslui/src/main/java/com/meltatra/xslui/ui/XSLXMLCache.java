package com.meltatra.xslui.ui;

import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XMLTranslator;
import com.meltatra.xslui.xslutil.XSLProcessorPool;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.w3c.dom.Document;

/** XSLXMLCache is a cache of XML templates and corresponding XSL transforms, plus
 * any other DOM objects that are cached. 
 *
 * For files in any of the caches that have changed the flag "reloadOnChange" controls
 * if the file should be rechecked for an update.
 */
 
public class XSLXMLCache {
  /**
   * When false, cached entries are returned without checking their files for changes.
   */
  private boolean     _reloadOnChange  = false;

  /**
   * XML and processor keys are the first path + filename, plus "." + dictionary when there is one.
   * Translator keys are path + filename.
   */
  private Hashtable   _xmlHashtable    = null; 
  private Hashtable   _transHashtable  = null;
  private Hashtable   _xslHashtable    = null;

  private XSLXMLLogHandler _logHandler = null;
  private String      _uiRootPath      = null;

  /** Constructor
   *
   * @param reloadOnChange is false (default) then a template that has been updated will not be reloaded
   * @param logHandler is an XSLXMLLogHandler that controls output
   * @param uiRootPath is the root path of the UI files, stripped from the processor names
   */
  public XSLXMLCache(boolean           reloadOnChange, 
                     XSLXMLLogHandler  logHandler,
                     String            uiRootPath)  {
    _reloadOnChange = reloadOnChange;
    // initialize different caches
    _xmlHashtable = new Hashtable();
    _transHashtable = new Hashtable();
    _xslHashtable = new Hashtable();
    _logHandler = logHandler;
    _uiRootPath = uiRootPath;
  }
  
 
  /** Constructor
   *
   * @param reloadOnChange is false (default) then a template that has been updated will not be reloaded
   * @param logHandler is an XSLXMLLogHandler that controls output
   */
  public XSLXMLCache(boolean           reloadOnChange, 
                     XSLXMLLogHandler  logHandler)  {
    // _uiRootPath stays null here, so processor names keep their full file path.
    _reloadOnChange = reloadOnChange;
    // initialize different caches
    _xmlHashtable = new Hashtable();
    _transHashtable = new Hashtable();
    _xslHashtable = new Hashtable();
    _logHandler = logHandler;
  }
   
  /** Returns an XML document from the cache using the table name and a pathlist, this
   * is used to find top-level xml templates 
   *
   * @param tablename key for document
   * @param pathlist list of paths by which expanded tablename will be searched
   */
  public Document getXMLTemplateDocument(String   tablename, 
                                         String[] pathlist)
                                throws XMLProcessingException {
    return getXMLTemplateDocument(tablename, null, pathlist); 
  }

   
  /** Returns an XML cacheable object from the cache using the file name and a pathlist, this
   * is used to find top-level xml templates 
   *
   * @param filename key for document
   * @param pathList list of paths by which expanded filename will be searched
   */
  public CacheableXML getXMLTemplateCacheable(String  filename, String pathList[]) 
                                                throws XMLProcessingException {
    return getXMLTemplateCacheable(filename, null, pathList);
  }

  /** Returns a document from the cache using the table name and dictionary name, and a pathlist, this
   * is used to find xml templates and translate them using the dictionary of the name.
   *
   * @param tableName name of xml file to process
   * @param dictionaryName name of a dictionary datafile that is used for xsl translation of the xml template.
   * @param pathList list of paths by which expanded tableName will be searched
   */
  public Document getXMLTemplateDocument(String tableName, String dictionaryName, String pathList[]) 
                                       throws XMLProcessingException {
    CacheableXML cacheable = getXMLTemplateCacheable(tableName, dictionaryName, pathList);
    if(cacheable == null)
      return null;
    return (Document)(cacheable.getObject());
  }    

  /** Returns an cacheable XML object using the file name and dictionary name, and a pathlist, this
   * is used to find xml templates and translate them using the dictionary of the name.
   *
   * @param filename name of xml file to process
   * @param dictionaryName name of a dictionary datafile that is used for xsl translation of the xml template.
   * @param pathList list of paths by which expanded filename will be searched
   */
   public CacheableXML getXMLTemplateCacheable(String  filename, String dictionaryName, String pathList[]) 
                         throws XMLProcessingException {
    CacheableXML           retval = null;
    String                 templateName = null;

    // The key must match the one findCacheableXML builds. Example: pathList {"ui/en/","ui/"},
    // "a.xml" and dictionary "d" give "ui/en/a.xml.d".
    if(dictionaryName != null )
       templateName  = pathList[0] +  filename  + "." + dictionaryName; 
    else
       templateName  = pathList[0] + filename;

    // This lookup runs without holding the lock. findCacheableXML repeats it while synchronized.
    retval = (CacheableXML)_xmlHashtable.get(templateName);
    if( retval != null ) {
      boolean outdated = false;
      if( _reloadOnChange ) {
        outdated = retval.isOutdated();
      }
      if( !outdated ) {
        // file is in map and is the right version.
        return retval;
      } 
      else {
        // out of date, remove current 
        _xmlHashtable.remove(templateName);
      }
    }

    // Passing true allows a fallback to the later entries in pathList.
    retval = findCacheableXML(filename, dictionaryName, pathList, true);
    if(retval == null)
      return null;
    
    return retval;
      
  }
  
  /**
   * Search order: the cache, then the plain file or the translated template at the first path,
   * then the same lookup on the remaining paths. Each result found further down is wrapped and
   * cached under this level's key.
   */
  protected synchronized CacheableXML findCacheableXML(String   filename,
                                                        String   dictionaryName,
                                                        String[] pathList,
                                                        boolean  parentPath) 
                      throws XMLProcessingException {


    CacheableXML           translatedCacheable = null;
    CacheableXML           xmlCacheable = null; //translated or not
    String                 templateName = null;  
    String                 path  = null;
    String                 fileName = null;

    path = pathList[0];
    fileName = path + filename; 

    if( dictionaryName != null ) {
      templateName  = fileName  + "." + dictionaryName;
    }
    else
      templateName = fileName;

    
    xmlCacheable = (CacheableXML)_xmlHashtable.get(templateName);
    if( xmlCacheable != null ) {
      boolean outdated = false;
      if( _reloadOnChange ) {
        outdated = xmlCacheable.isOutdated();
      }
      if( !outdated ) {
        // file is in map and is the right version
        return xmlCacheable;
      } else {
        // out of date, remove current 
        _xmlHashtable.remove(templateName);
      }
    }
      
    // file is not in cache, we have to look for the file
    // without a dictionary name, look for the plain XML file
    if( dictionaryName == null ) {
      // Only the first path is checked here. Later paths are reached through the recursion further
      // down.
      File   xmlfile = new File(fileName);
      
      if( xmlfile.isFile() ) {
        // if there is a file at this level create the cacheable
        // and return the object. Don't look further up the chain

        xmlCacheable = new CacheableXML(xmlfile, _logHandler);   
        _xmlHashtable.put(templateName, xmlCacheable);
        return  xmlCacheable;
      }
    } else {
      // first get the template
      xmlCacheable = findCacheableXML(filename, null, pathList, false);
      // The untranslated template is looked up at this level only, because parentPath is false.
      if((xmlCacheable != null) && (xmlCacheable.getType() == 1)) {
        // we have the xml document, look for the translator
        CacheableTranslator cahbableTranslator = findCacheableTranslator(dictionaryName, pathList, false);
        // The dictionary translator is searched only in the first path (checkSubPaths false).
        if(cahbableTranslator != null) {
          XMLTranslator xmlTransObject = (XMLTranslator)cahbableTranslator.getObject();
          Document xmlObject = (Document)xmlCacheable.getObject();
          Document outXmlObject = null;
          // now, the translation
          outXmlObject = xmlTransObject.translate(xmlObject);
          
          translatedCacheable = new CacheableXML(_logHandler);
          translatedCacheable.setObject(outXmlObject);
          
          // now the dependencies
          translatedCacheable.dependsOn(xmlCacheable);
          translatedCacheable.dependsOn(cahbableTranslator);
          _xmlHashtable.put(templateName, translatedCacheable);
          return translatedCacheable;
        }
        else {
          // we didn't find a dictionary so parent to the XML
          translatedCacheable = new CacheableXML(_logHandler);
          // Without a dictionary file, the key maps to a child of the untranslated XML.
          translatedCacheable.setParent(xmlCacheable);
          _xmlHashtable.put(templateName, translatedCacheable);
          return translatedCacheable;
        }
      }    
    }
    // Calls with parentPath false stop here, so the template lookup above never walks down the
    // path list.
    if(!parentPath) 
      return  null;
    
    if(pathList.length<=1) {
      return  null;  
    }
    // This drops the first path and retries. For example, {"a/","b/"} becomes {"b/"}. A hit is
    // wrapped as a child and stored under this level's key, so the next lookup finds it directly.
    String tmpArray[] = new String[pathList.length - 1];  
    System.arraycopy(pathList, 1, tmpArray, 0, pathList.length-1);  
    xmlCacheable = findCacheableXML(filename, dictionaryName, tmpArray, true);
    if(xmlCacheable != null) {
        translatedCacheable = new CacheableXML(_logHandler);
        translatedCacheable.setParent(xmlCacheable);   
        _xmlHashtable.put(templateName, translatedCacheable);
        return translatedCacheable;
    }
    return null;
  }

  public XMLTranslator getXMLTranslator(String  filename, String pathList[]) 
                                           throws XMLProcessingException {
    CacheableTranslator translator = null;
    String              translatorName = null;

    // The key uses only the first path, but a translator found there is also stored under its real
    // file name.
    translatorName = pathList[0] + filename;

    translator = (CacheableTranslator)_transHashtable.get(translatorName);
    if( translator != null ) {
      boolean outdated = false;
      if( _reloadOnChange ) {
        outdated = translator.isOutdated();
      }
      if( !outdated ) {
        // file is in map and is the right version.
        return (XMLTranslator)translator.getObject();
      } else {
        // out of date, remove current 
        _transHashtable.remove(translatorName);
      }
    }
    
    // Only the first path is searched for translators requested here.
    translator = findCacheableTranslator(filename, pathList, false);
    if(translator == null)
      return null;

    return (XMLTranslator)translator.getObject();
      
  }


  /** Returns an XSLProcessorPool object using the file name and dictionary name, and a pathlist, this
   * is used to find xml templates and translate them using the dictionary of the name.
   *
   * @param filename name of xml file to process
   * @param dictionaryName name of a dictionary datafile that is used for xsl translation of the xml template.
   * @param pathList list of paths by which expanded filename will be searched
   */
  public XSLProcessorPool getXSLProcessorPool(String  filename, String dictionaryName, String pathList[]) 
                                              throws XMLProcessingException {
    CacheableProcessor  processor = null;
    String              processorName = null;

    if( dictionaryName != null )
      processorName = pathList[0] + filename + "." + dictionaryName;       
    else
      processorName = pathList[0] + filename;

    processor = (CacheableProcessor)_xslHashtable.get(processorName);
    if( processor != null ) {
      boolean outdated = false;
      if( _reloadOnChange ) {
        outdated = processor.isOutdated();
      }
      if( !outdated ) {
        // file is in map and is the right version.
        return (XSLProcessorPool)processor.getObject();
      } else {
        // out of date, remove current 
        _xslHashtable.remove(processorName);
      }
    }
    
    processor = findCacheableProcessor(filename, dictionaryName, pathList, true);
    if(processor == null)
      return null;

    return (XSLProcessorPool)processor.getObject();
      
  }

  public void clear() {
     _xmlHashtable.clear();
     _transHashtable.clear();
     _xslHashtable.clear();
  }
  
  private synchronized CacheableTranslator findCacheableTranslator(String    filename, 
                                                                   String[]  pathList,
                                                                   boolean   checkSubPaths) {
    CacheableTranslator translator = null;
    String              translatorName = null;
    String              realFileName = null;
    String              path  = null;
    CacheableTranslator parentTranslator = null;
    int                 loops = 1;

    translatorName = pathList[0] + filename; 

    // only the first path is searched unless sub paths are requested
    if( checkSubPaths ) {
      loops = pathList.length;
    }


    // The loop runs once unless checkSubPaths asks for every path.
    for(int i = 0; i < loops; i++) {
      path = pathList[i];
      realFileName = path + filename; 
      
      translator = (CacheableTranslator)_transHashtable.get(realFileName);
      if( translator != null ) {
        boolean outdated = false;
        if( _reloadOnChange ) {
          // If the staleness check fails, the error is logged and the entry is treated as current,
          // because outdated stays false.
          try {
            outdated = translator.isOutdated(); 
          } catch (XMLProcessingException exp) {
            _logHandler.error("XSLXMLCache.findCacheableTranslator: got " + exp.getMessage() + " while processing " +realFileName);
          }
        }
        if( !outdated ) {
          // file is in map and is the right version.
          if(i != 0) {
            CacheableTranslator newCacheable = new CacheableTranslator(_logHandler);
            newCacheable.setParent(translator); // the translator, the parent of this
            _transHashtable.put(translatorName, newCacheable);
            return newCacheable;
          }
          return translator;
        } else {
          // out of date, remove current 
          _transHashtable.remove(realFileName);
        }
      }

      // key for translator
      File      xslfile = new File(realFileName);
      
      if( xslfile.isFile() ) {
        // Make a new item    
        try {
          translator = new CacheableTranslator(xslfile, _logHandler);
        } catch (XMLProcessingException exp) {
          // A parse failure is logged and returns null instead of throwing.
          _logHandler.error("XSLXMLCache.findCacheableTranslator: Couldn't parse " + realFileName + " : " +exp.getMessage());
          return null;
        } 
        _transHashtable.put(realFileName, translator);
        if(i != 0) {
          CacheableTranslator newCacheable = new CacheableTranslator(_logHandler);
          newCacheable.setParent(translator); // the translator, the parent of this
          _transHashtable.put(translatorName, newCacheable);
          return newCacheable;
        }
        return translator;
      }
    }
    return null;
  }

  private synchronized CacheableProcessor findCacheableProcessor(String   filename, 
                                                                  String   dictionaryName,
                                                                  String[] pathList,
                                                                  boolean  parentPath)  
                                  throws XMLProcessingException{

    CacheableProcessor translatedCacheable = null;
    CacheableProcessor processorCacheable = null;
    String                 processorName = null;  
    String                 path  = null;
    String                 fileName = null;

    path = pathList[0];
    fileName = path + filename; 

    if( dictionaryName != null ) {
      processorName  = fileName  + "." + dictionaryName;
    }
    else
      processorName = fileName;

    // Remove UI root from the processor name
    if (_uiRootPath != null) {
       try { 
          processorName = new File(processorName).getCanonicalPath();
          // The canonical root is written back to the field, so later calls compare against the
          // same form.
          _uiRootPath  = new File(_uiRootPath).getAbsoluteFile().getCanonicalPath();
       } catch (IOException ex) {
          ex.printStackTrace();
          throw new XMLProcessingException("findCacheableProcessor: Trouble getting the canonical "+
                                            "path of either: " + processorName + " or " + _uiRootPath);
       }
       // The processor path must start with the root, which is then stripped. Example: root "/ui"
       // and "/ui/en/main.xsl.d" give "/en/main.xsl.d", then "_en_main_xsl_d".
       processorName = processorName.substring(_uiRootPath.length());
       processorName = processorName.replace('.','_');
       processorName = processorName.replace('-','_');
       processorName = processorName.replace('/','_');
    }

    processorCacheable = (CacheableProcessor)_xslHashtable.get(processorName);
    if( processorCacheable != null ) {
      boolean outdated = false;
      if( _reloadOnChange ) {
        outdated = processorCacheable.isOutdated();
      }
      if( !outdated ) {
        // file is in map and is the right version
        return processorCacheable;
      } else {
        // out of date, remove current 
        _xslHashtable.remove(processorName);
      }
    }

    // the first path is a directory, create the processor for it
    if( (new File(pathList[0]).isDirectory() == true ))  {
       // The processor is created once the first path is a directory. Whether the file exists is
       // not checked here.
       processorCacheable = new CacheableProcessor(filename, dictionaryName, pathList, this, _logHandler,processorName);
       _xslHashtable.put(processorName,processorCacheable);
       return processorCacheable;
    }

    if(pathList.length<=1) {
      return  null;
    }
    // As with XML templates, this retries without the first path and caches a child entry under
    // this level's name.
    String tmpArray[] = new String[pathList.length - 1];  
    System.arraycopy(pathList, 1, tmpArray, 0, pathList.length-1);  
    processorCacheable = findCacheableProcessor(filename, dictionaryName, tmpArray, true);
    if(processorCacheable != null) {
        translatedCacheable = new CacheableProcessor(_logHandler);
        translatedCacheable.setParent(processorCacheable);   
        _xslHashtable.put(processorName,translatedCacheable);
        return translatedCacheable;
    }

    return null;
  }

 }
