package com.meltatra.iabs.importexport;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>This class represents a single vCard record. Each record is
 * composed of a property name followed by a values delimited by the
 * : character. For instance we can have two forms:
 * WORKTEL:&lt;number&gt; and WORKTEL;FAX;HOME:&lt;number&gt; which means that this is a fax
 * </p>
 * @see com.meltatra.iabs.importexport.vCard2_1Parser
 */

public class propertyRecord
{

  /*
   * Create a propertyRecord
   */
  public propertyRecord (String line)
                  throws IOException
  {
    // Uses the default delimiters: ';' between parts and ':' before the value.
    init (line);
  }

  /*
   * Create a propertyRecord
   */
  public propertyRecord (String line, String FirstD, String SecondD)
                  throws IOException
  {
    firstDelimiter = FirstD;
    secondDelimiter = SecondD;

    init (line);
  }

  public void init (String line)
             throws IOException
  {
    // Fresh vectors, so a reused record starts empty.
    propertyParameter = new Vector ();
    propertyValue = new Vector ();

    parseLine (line);
  }

  /*
   * Sets the propertyName value to str
   */
  public void setPropertyName (String str)
  {
    propertyName = str;
  }

  /*
   * adds a new property Value to the propertyVector
   */
  public void setNextPropertyValue (String str)
  {
    propertyValue.add (str.trim());
  }

  /*
   * adds a new property Parameter to the propertyVector
   */
  public void setNextPropertyParameter (String str)
  {
    //Always store the parameters in upper case
    str = str.trim();
    // Parameters are stored uppercased and only once, so "fax" and "FAX" give a single FAX.
    str = str.toUpperCase();

    if (!propertyParameter.contains(str))
       propertyParameter.add (str);
  }

  /*
   * checks to see if there are any parameters of
   * name str
   */
  public boolean containsPropertyParameter(String str){
     //Always compare with upper case strings
     str = str.trim();
     // The argument is uppercased too, which makes the lookup case-insensitive.
     str = str.toUpperCase();
     if (propertyParameter.contains(str))
       return true;
     else 
       return false;
  }

  /*
   * Puts the value at position index in the property vector
   * with the value str
   */
  public void resetPropertyValue (int index, String str)
  {

    // Indexes at or past the end are ignored, and a negative index throws.
    if (index < propertyValue.size ())
      {
        propertyValue.removeElementAt (index);
        propertyValue.add (index, str);
      }
  }

  /*
   * Puts the value at position index in the property Parameter vector
   * with the value str
   */
  public void resetPropertyParameter (int index, String str)
  {

    // str is stored as given, neither uppercased nor deduplicated, so containsPropertyParameter
    // matches it only if it is already uppercase.
    if (index < propertyParameter.size ())
      {
        propertyParameter.removeElementAt (index);
        propertyParameter.add (index, str);
      }
  }


  /*
   * Returns the PropertyName
   */
  public String getPropertyName ()
  {
    return propertyName;
  }

  /*
   * returns the Value indexed by index in the vector
   */
  public String getPropertyValue (int index)
  {
    if (index < propertyValue.size ())
      {
        return (String) propertyValue.get (index);
      }

    return null;
  }
  /*
   * returns the ParameterValue indexed by index in the vector
   */
  public String getPropertyParameter (int index)
  {
    if (index < propertyParameter.size ())
      {
        return (String) propertyParameter.get(index);
      }

    return null;
  }

  /*
   * returns the size of the PropertyValue vector
   */
  public int propertyValueVectorSize ()
  {
    return propertyValue.size ();
  }


  /*
   * returns the size of the PropertyParameter vector
   */
  public int propertyParameterVectorSize ()
  {
    return propertyParameter.size ();
  }

  // parses the line puts the parameter value and properties in the vector
  // and names and sets
  private void parseLine (String line)
                   throws IOException
  {
    String name = null;
    String value = null;
    int idx = line.indexOf(secondDelimiter);

    if (idx == -1)
      throw new IOException ("Error Have Incorrectly formatted line " +
                             line);

    String temp = line.substring (0, idx);
    value = line.substring (idx + 1, line.length ());
    int j = 0;

    // StringTokenizer skips empty tokens, so "a;;b" gives two values and later positions shift.
    StringTokenizer stok = new StringTokenizer (value,firstDelimiter);

    while (stok.hasMoreTokens ())
      {
        setNextPropertyValue (stok.nextToken ());
        j++;
      }

    // An empty value is still stored as "". A value made only of ';' stores none.
    if ((j == 0) && (value.indexOf(firstDelimiter) == -1))
      {
        setNextPropertyValue (value);
      }

    // The first part is the name and the rest are parameters: "TEL;work;FAX:123" gives TEL,
    // parameters WORK and FAX, and value 123.
    StringTokenizer st = new StringTokenizer (temp,firstDelimiter);
    String tmp = null;
    int i = 0;

    while (st.hasMoreTokens ())
      {
        if (i == 0)
          {
            name = st.nextToken ().toUpperCase ().trim ();

            i++;
          }
        else
          {
            tmp = st.nextToken ().toUpperCase ().trim ();

            setNextPropertyParameter (tmp);
            i++;
          }
      }

    if (i == 0)
      name = temp.toUpperCase ().trim ();

    if ((name) == null)
      throw new IOException ("Error got null PropertyName in line " + line);
    else
      setPropertyName (name);
  }
  /*
   * Returns of the instance of the property as a string
   */
  public String getLine(){
    String line = "";
    String name = propertyName;
    String parameters = "";
    // Each parameter is written with a leading ';', e.g. TEL, WORK and 123 give "TEL;WORK:123".
    for (int i = 0; i < propertyParameter.size();i++) {
     String temp = propertyParameter.get(i).toString().trim();
     if (!temp.equals(""))
      parameters = parameters + firstDelimiter+temp;
    }
    String values = "";

    for (int j = 0; j < propertyValue.size();j++) {
     if (j==0) {
      values = values + propertyValue.get(j).toString();
     } else {
      values = values + firstDelimiter +propertyValue.get(j).toString();
     }
    }

    if ((values.trim()).equals(""))
      return null;

    String str = values.trim();
    // ';' is blanked only for this emptiness test, so values made only of ';' and spaces return
    // null. The returned line keeps the original values.
    str = str.replace(';',' ');
    //A string full of ; delimiters causes us
    //to return null.

    str = str.trim();
    if (str.equals(""))
      return null;

    line = name + parameters  + secondDelimiter + values;
    return line;
   }


  /*
   *  Prints all the elements of the propertyValue and propertyParameter
   * vectors to the screen.
   */
  public void printAll ()
  {
    // Debug output goes to standard out.
    System.out.println (" -------- ");
    System.out.println ("propertyName " + propertyName);

    for (int i = 0; i < propertyValue.size (); i++)
      {
        System.out.println (" propertyValue[ " + i + "] " +
                            propertyValue.get (i));
      }

    for (int i = 0; i < propertyParameter.size (); i++)
      {
        System.out.println (" propertyParameter[ " + i + "] " +
                            propertyParameter.get (i));
      }

    System.out.println (" -------- ");
  }

  private String propertyName;
  private Vector propertyParameter;
  private Vector propertyValue;
  private String firstDelimiter = ";";
  private String secondDelimiter=":";
}
