package com.sun.msg.install.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class merges config in deploy directory with config file
 * in patch directory
 */

public class ConfigMerge {
        
  /**
   * Represents the new config template entries
   */
  public ArrayList NEW_CONFIG_TEMPLATE_ENTRIES  = null;

  /**
   * Represents the old live config
   */
  public Hashtable OLD_CONFIG_LIVE_ENTRIES  = null;

  /**
   * Represents the user supplied values for the new config
   */
  public Hashtable NEW_CONFIG_USER_VALUES_ENTRIES  = null;

  /**
   * Represents the map of renamed params
   */
  public Hashtable RENAMED_MAP = null;

  /**
   * Represents the new live config
   */
  public ArrayList NEW_CONFIG_LIVE_ENTRIES  = null;

  /**
   * Constructor of the class
   * Sets up the Config Merge object with the info
   * to be able to merge config files
   */
  ConfigMerge(String new_config_templ_path, String old_live_config_path,
              String new_values_path, String renamed_param_list) throws Exception {
          NEW_CONFIG_TEMPLATE_ENTRIES = readConfigAsArrayList(new_config_templ_path);
          OLD_CONFIG_LIVE_ENTRIES = readConfigAsHashtable(old_live_config_path);
          // The values and rename files are optional. A null path leaves the field null, and the
          // merge steps check for that.
          if(null != new_values_path){
            NEW_CONFIG_USER_VALUES_ENTRIES = readConfigAsHashtable(new_values_path);
          }

          NEW_CONFIG_LIVE_ENTRIES = new ArrayList();
          if(null != renamed_param_list) {
            RENAMED_MAP = readConfigAsHashtable(renamed_param_list);
          }
  }

  /**
   * method to merge new config and old config
   */
  public ArrayList mergeNewconfig() {
     ConfigParam param;
     // Each template entry runs through three steps in this order. mergeRenamedParam must run
     // first, because the isRenamedParam flag it sets is what keeps addNewParam from adding the
     // same entry again.
     int size = NEW_CONFIG_TEMPLATE_ENTRIES.size();

     for (int i = 0; i < size; i++) {
       param = (ConfigParam)NEW_CONFIG_TEMPLATE_ENTRIES.get(i);
       if(null != RENAMED_MAP) {
         mergeRenamedParam(param);
       }
       // This adds only names absent from the old config. paramValueChanged then adds only names
       // present in it, so a plain entry goes through one of the two, not both.
       addNewParam(param);
       paramValueChanged(param);

     }
     // The result keeps template order. Old entries whose names are not in the template are not
     // carried over.
     return NEW_CONFIG_LIVE_ENTRIES;
  }

/**
 * method applies user entered values to configparam
 */

private void applyConfigTimeValue(ConfigParam param){
  ConfigParam val;
  if(null != NEW_CONFIG_USER_VALUES_ENTRIES){
    val = (ConfigParam)NEW_CONFIG_USER_VALUES_ENTRIES.get(param.getName());
    if(null != val){
      param.setValue(val.getValue());
    }
  }
}

/**
 * method if parameter exists in the old config
 * keeps its old value and comment state
 */
private void paramValueChanged(ConfigParam param) {
      ConfigParam oldParam = (ConfigParam)OLD_CONFIG_LIVE_ENTRIES.get(param.getName());
      if ((oldParam != null)) {
        // The old comment state and value override the template, so a setting that was disabled
        // stays disabled.
        param.isCommented = oldParam.isCommented;
        param.setValue(oldParam.getValue());
        NEW_CONFIG_LIVE_ENTRIES.add(param);
        OLD_CONFIG_LIVE_ENTRIES.remove(param.getName());
      }
}

/**
 * method for a new param ( new param in patched config)
 * adds to the result set returned.
 */
private void addNewParam(ConfigParam param) {
      ConfigParam oldParam = (ConfigParam)OLD_CONFIG_LIVE_ENTRIES.get(param.getName());
      if ((oldParam == null) && !param.isRenamedParam) {
        // User-supplied values reach only parameters new to this config. Parameters that already
        // exist keep their old live value in paramValueChanged.
        applyConfigTimeValue(param);
        NEW_CONFIG_LIVE_ENTRIES.add(param);
      }
}

/**
 * method handle renamed parameters
 */
private void mergeRenamedParam(ConfigParam param) {
    ConfigParam oldParamName,oldParam;

    oldParamName = (ConfigParam)RENAMED_MAP.get(param.getName());
    oldParam = (null != oldParamName) ? (ConfigParam)OLD_CONFIG_LIVE_ENTRIES.get(oldParamName.getValue()) : null;
    if(null != oldParam) {
      // The comment state is always copied over. The value is copied only for config-time
      // parameters, so other renamed parameters keep the template value.
      param.isCommented = oldParam.isCommented;
      if(param.isConfigTimeConfigurable()){
        param.setValue(oldParam.getValue());
      }
      param.isRenamedParam = true;
      NEW_CONFIG_LIVE_ENTRIES.add(param);
      OLD_CONFIG_LIVE_ENTRIES.remove(oldParamName.getValue());
    }
}

/**
 * prints new config to std out
 */
public void printParams(ArrayList al) {
      int size = al.size();

      for (int i = 0; i < size; i++) {
        System.out.println(al.get(i));
      }
}
/**
 * prints new config to a file
 */
public void printParams(ArrayList al, String filename) {
    try {
      // This uses the same encoding as the reader so non-ASCII bytes are written back unchanged.
      PrintWriter out =new PrintWriter( new BufferedWriter(
                               new OutputStreamWriter(new FileOutputStream(filename),"ISO-8859-1")));
      int size = al.size();

      for (int i = 0; i < size; i++) {
        out.println(al.get(i));
      }

      out.close();
      if (out.checkError()) {
        throw new IOException("Cannot write " + filename);
      }
    } catch(IOException e){ System.out.println("Error during config merge "+e); throw new RuntimeException(e.toString());}
}

public void printParams(Hashtable ht) {
  // Hashtable enumeration order is unspecified, so the output order may differ from the file
  // order.
  Enumeration en = ht.keys();
  Object key;
  while(en.hasMoreElements()){
    key = en.nextElement();
    System.out.println(ht.get(key));
  }
}
/**
 * Utility method to print usage of this command to STDOUT
 */
  private static void printUsage() {
    System.out.println("This program is to merge config files \n in deploy directory and patch directory");
    System.out.println("java ConfigMerge <patch_dir>/new_config <deploy_dir>/old_config [new_values_file] [rename_map_file] <out_putfile>");

  }

/**
 * read config file
 */
public ArrayList readConfigAsArrayList(String configfilepath) throws Exception {
    
    if (null == configfilepath) {
        throw new Exception("Specified path to read config file is null\n");
      }

    File configFile = new File(configfilepath);
    if (! configFile.exists()) {
      throw new Exception("Config file \"" + configFile.getAbsolutePath() +
                                "\" does not exist");
    }
    if (! configFile.isFile()) {
      throw new Exception("Path specified for config file \"" + configFile.getAbsolutePath() +
                                "\" is NOT a file");
    }
    if (! configFile.canRead()) {
      throw new Exception("Cannot read config file \"" + configFile.getAbsolutePath() + "\"");
    }
    BufferedReader  br = new BufferedReader(
                         new InputStreamReader(new FileInputStream(configFile),"ISO-8859-1"));
    String line = null;
    ArrayList al = new ArrayList();
    ConfigParam tempParam = new ConfigParam();
    while ((line = br.readLine()) != null) {
      // Lines that are not parameters, including blank lines, accumulate as comments on tempParam.
      // They are emitted with the next parameter that is read.
      if (isValidParam(line)) {
        int start = line.indexOf(line.trim().charAt(0));
        int index = line.indexOf('=');
        String name = null, value = null;
        if (index != -1) {   // line contains '='
          // if a comment
          if (line.trim().startsWith("!") || line.trim().startsWith("#")) {
            // make sure a value follows '='
            if (line.length() > (index+1)) {
              tempParam.isCommented = true;
              tempParam.setCommentChar(line.trim().charAt(0));
              name = line.substring(start+1,index);
              value = line.substring(index+1);
              // A value wrapped in angle brackets, such as "<hostname>", marks the parameter as
              // configurable at config time.
              if (value.trim().startsWith("<") && value.trim().endsWith(">")) {
                tempParam.isConfigTimeConfigurable = true;
              }
              tempParam.setName(name);
              tempParam.setValue(value);
              al.add(tempParam);
              tempParam = new ConfigParam();
            } else {
              tempParam.addComment(line);
            }
          } else {   // not a comment
            if (line.length() > (index+1)) {

              tempParam.isCommented = false;
              name = line.substring(start,index);
              value = line.substring(index+1);
              if (value.trim().startsWith("<") && value.trim().endsWith(">")) {
                tempParam.isConfigTimeConfigurable = true;
              }
              tempParam.setName(name);
              tempParam.setValue(value);
              al.add(tempParam);
              tempParam = new ConfigParam();
            } else {
              tempParam.addComment(line);
            }
          }
        } else {
          tempParam.addComment(line);
        }
      } else {
        tempParam.addComment(line);
      }
    }
    br.close();
    return al;
  }
/**
* method checks for valid config line
*/
  private boolean isValidParam(String line){
    int index;

    if(line.trim().length() == 0){
      return false;
    }
    // For a commented line, a space in the name part means prose, not a parameter. For example,
    // "#max size=5" is kept as a comment.
    if (line.trim().startsWith("!") || line.trim().startsWith("#")) {
      // check for parameter name
      index = line.trim().indexOf('=');
      if(index == -1){
        return false;
      }
      String paramName = line.trim().substring(0,index);
      int i = paramName.trim().indexOf(' ');
      if(i != -1){
        return false;
      }
    }
    return true;
  }

// duplicate parameters should not be there in the live config
  public Hashtable readConfigAsHashtable(String configfilepath) throws Exception {
    ArrayList al = readConfigAsArrayList(configfilepath);
    Hashtable ht = new Hashtable();
    int size = al.size();

    for (int i = 0; i < size; i++) {
      ConfigParam newParam = (ConfigParam)al.get(i);
      String name = newParam.getName();
      if(null != name){
        ConfigParam oldParam = (ConfigParam)ht.get(name);
        if (oldParam != null) {
          // if new param is not commented, take new one
          if (!newParam.isCommented() && oldParam.isCommented()) {
            ht.put(name,newParam);
          /**
          * if there are two non commented params with same name
          * take the value of latest param ie, newParam
          */
          } else if (!oldParam.isCommented() && !newParam.isCommented()) {
            ht.put(name,newParam);
          }
        } else {
          ht.put(((ConfigParam)al.get(i)).getName(),al.get(i));
        }
      }
    }
    return ht;
  }

/**
 * main function
 */
public static void main(String[] arg) throws Exception{
  String new_config, old_config, out_file=null, values_file=null, rename_map=null;

  if (arg.length < 3) {
    printUsage();
  }  else {
    new_config = arg[0];
    old_config = arg[1];

    // Optional arguments sit between old_config and the output file. A rename map can be given
    // only together with a values file.
    if(arg.length == 3) {
     out_file = arg[2];
    } else if(arg.length == 4) {
     values_file = arg[2];
     out_file = arg[3];
    } else if(arg.length == 5) {
     values_file = arg[2];
     rename_map = arg[3];
     out_file = arg[4];
    }

    try {
      ConfigMerge config_merge = new ConfigMerge(new_config,old_config,values_file,rename_map);
      ArrayList al = config_merge.mergeNewconfig();
      config_merge.printParams(al,out_file);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }

  }
}


}
