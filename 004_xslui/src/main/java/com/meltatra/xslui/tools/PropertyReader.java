package com.meltatra.xslui.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The <code>PropertyReader</code> provides capability to retrieve the
 * specific configuration keys using the <code>Properties</code> object.
 */

public class PropertyReader {

   /**
    * sufffix used to read the java class to load reflectively in the config  
    */
   public static final String CONFIG_CLASS_SUFFIX = ".class";
   /**
    * sufffix used to read the path for the configuration file used in the
    * <code>init</code> Method of the class that needs to be loaded reflectively  
    */
   public static final String CONFIG_CONFIGPATH_SUFFIX = ".configpath";
   private File _configFile = null;
   private Properties _config = null;


   /**
    * The config file's parent directory is later the base for relative file properties.
    */
   public PropertyReader(File file) throws IOException {
      if (!file.isFile()) {
         throw new IOException(
                              "PropertyReader: config is not a file: " + file.toString());
      }
      _configFile = file;
      FileInputStream fis = null;
      try {
         fis = new FileInputStream(file);
      } catch (Exception e) {
         throw new IOException(
                              "PropertyReader: couldn't open configuration file" + file.toString()
                              + " : " + e.getMessage());
      }
      _config = new Properties();
      try {
         _config.load(fis);
      } catch (IOException e) {
         throw new IOException("PropertyReader: cant load config " + file.toString()
                               + " : " + e.getMessage());
      } finally {
         try {
            fis.close();
         } catch (IOException e) {
         }
      }
   }

   public PropertyReader(File path, String name) throws IOException {
      _configFile = new File(path, name);
      if (!_configFile.isFile()) {
         throw new IOException("PropertyReader: config is not a file: "
                               + _configFile.toString());
      }
      FileInputStream fis = null;
      try {
         fis = new FileInputStream(_configFile);
      } catch (Exception e) {
         throw new IOException(
                              "PropertyReader: couldn't open configuration file" + _configFile.toString()
                              + " : " + e.getMessage());
      }
      _config = new Properties();
      try {
         _config.load(fis);
      } catch (IOException e) {
         throw new IOException("PropertyReader: cant load config "
                               + _configFile.toString() + " : " + e.getMessage());
      } finally {
         try {
            fis.close();
         } catch (IOException e) {
         }
      }
   }


   /**
    * Method to retrieve a string property from the <code>Properties</code>
    * @param key the String key to read from the property object
    */
   public final String getStringProperty(String key, String defaultValue) {
      // Found values are trimmed, but defaultValue is returned exactly as given.
      String tmpS = _config.getProperty(key);
	if (tmpS == null)
		tmpS = defaultValue;
	else
         tmpS = tmpS.trim();
	return tmpS;
   }
   /**
    * Method to retrieve a string property in <code>lowercase</code>
    * from the <code>Properties</code>
    * @param key the String key to read from the property object
    */
   public final String getLowerCaseStringProperty(String key, String deflt) {
      // Unlike getStringProperty, this value is not trimmed.
      String tmpS = _config.getProperty(key, deflt);
      return (tmpS == null ? null : tmpS.toLowerCase());
   }

   /**
   * return array of string values for the given key
   * @param key
   * @return array of string tokens for the given key
   */
   public final String [] getStringArrayProperty(String key, String deflt) {
      // Splits on commas. StringTokenizer drops empty tokens, so "a,,b" gives {"a","b"}. Only the
      // whole value is trimmed, so "a, b" gives {"a"," b"}. A value made only of commas, or an
      // empty value, returns null.
      String tmp = getStringProperty(key, deflt);
      if(tmp == null)
         return null;
      StringTokenizer st = new StringTokenizer(tmp, ",");
      int cnt = st.countTokens();
      if(cnt <= 0)
         return null;
      String [] tokens = new String[cnt];
      for(int index = 0; st.hasMoreTokens() ; index ++){
         tokens[index] = st.nextToken();
      }
      return tokens;
   }

	public final int getIntProperty(String key, int defaultValue){
		int intProperty =defaultValue;
		try{
			// A missing key yields "", which fails to parse, so defaultValue is returned.
			// Non-numeric values are handled the same way.
			intProperty = Integer.parseInt(getStringProperty(key,""));
		}catch(NumberFormatException nfe){
		}
		return intProperty;
	}

   public final boolean getBooleanProperty(String key, String deflt) {
      // Only "true", ignoring case, yields true. Anything else, including null, yields false.
      return Boolean.valueOf(getStringProperty(key, deflt)).booleanValue();
   }


   /*
    * Load files from configuration path if not absolute, return null if
    * none found
    */
   public final File getFileProperty(String key, String deflt) {

      // Relative paths resolve against the config file's directory. For example, "xsl/main.xsl"
      // with config /etc/ui/app.properties gives /etc/ui/xsl/main.xsl. An empty or missing value
      // returns null.
      String tmp = getStringProperty(key, deflt);
      if (tmp == null || tmp.length() <= 0)
         return null;
      File retval = new File(tmp);
      if (retval.isAbsolute())
         return retval;
      else
         return new File(getConfigPath(), tmp);
   }


   // cached Class object for java.io.File
   static Class fileClass;
   
   /**
    * Instantiates the class named by key + ".class" through its no-arg constructor, and returns
    * null when that key is missing. With doInit, a public init(File) is called only if key +
    * ".configpath" is also set. It must return Boolean true, or an IOException is thrown.
    */
   public final Object getObjectProperty(String key, boolean doInit)
	 throws IOException, InvocationTargetException, IllegalAccessException, IllegalArgumentException
   {
      String className = getStringProperty(key+CONFIG_CLASS_SUFFIX, null);
      if (className == null)
         return null;

      Object retval = null;
      try {
         retval = Class.forName(className).newInstance();
      } catch (Exception e) {
         throw new IOException("getObjectProperty: couldn't load " + className
                               + " : " + e.getMessage());
      }
      if (!doInit) {
         return retval;
      }

      Method m = null;
      try {
         // The File class is looked up once and cached. A class without init(File) is not an
         // error; initialization is simply skipped.
         m = retval.getClass().getMethod("init", new Class[] { fileClass != null ? fileClass : (fileClass = classLiteral("java.io.File")) });
      } catch (Exception e) {
         // No any init method: Ok
      }
      File file = getFileProperty(key + CONFIG_CONFIGPATH_SUFFIX, null);
      if (file != null && m != null)
         if (!((Boolean) m.invoke(retval, new Object[] { file })).booleanValue())
            throw new IOException("getObject: couldn't init " + className);
      return retval;
   }


   /**
    * Returns the distinct parts between the first and last dot of all keys
    * that start with <code>startWith</code> and end with <code>endWith</code>
    */
   public final Enumeration getKeyProperty(String startWith,
                                                  String endWith) {
      // The Hashtable serves as a set, so each name appears once. For example, "ui.main.class"
      // with startWith "ui" and endWith ".class" gives "main", and "ui.a.b.class" gives "a.b".
      Hashtable base = new Hashtable();
      Enumeration ekeys = _config.propertyNames();
      int fpoint = -1;
      int spoint = -1;
      while (ekeys.hasMoreElements()) {
         String key = (String) ekeys.nextElement();
         if (key.startsWith(startWith) && key.endsWith(endWith)) {
            fpoint = key.indexOf(".");
            spoint = key.lastIndexOf(".");
            // A key with a single dot has nothing between its first and last dot.
            if (fpoint == spoint)
               continue;
            String name = key.substring(fpoint + 1, spoint);
            if (name != null && name.length() > 0)
               base.put(name, name);
         }
      }
      return base.keys();
   }

   /**
    * Returns the distinct parts before the dot of all keys with a single dot
    * that end with <code>endWith</code>
    */
   public final Enumeration getKeyPropertyBySuffix(String endWith) {
      Hashtable base = new Hashtable();
      Enumeration ekeys = _config.propertyNames();
      int fpoint = -1;
      while (ekeys.hasMoreElements()) {
         String key = (String) ekeys.nextElement();
         if (key.endsWith(endWith)) {
            fpoint = key.indexOf(".");
            // Only keys with exactly one dot count, so "main.class" gives "main" and
            // "ui.main.class" is skipped.
            if (fpoint != key.lastIndexOf("."))
               continue;
            String name = key.substring(0, fpoint);
            if (name != null && name.length() > 0)
               base.put(name, name);
         }
      }
      return base.keys();
   }

   /*
    * Method to retrieve the configFile object in the property reader
    */
   public final File getConfigFile() {
      return _configFile;
   }
   /*
    * Method to retrieve the configPath object in the property reader
    */
   public final File getConfigPath() {
      // Null when the config file was given without a directory. In that case getFileProperty
      // leaves relative paths relative to the working directory.
      return _configFile.getParentFile();
   }
   /*
    * Method to retrieve the config object in the property reader
    */
   public final Properties getProperties() {
      return _config;
   }

   /**
    * java.io.File should always be loadable, so failure is raised as an Error.
    */
   static Class classLiteral(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

   
}
