package com.meltatra.iabs.importexport;

import com.meltatra.xslui.tools.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * In ImportedCsvParser, we will open the address book and try to map the
 * address book values with the enterprise address book scheme
 */

public class ImportedCsvParser implements ImportedABParser {

  /**
   * Declared with a return type, so this is an ordinary method, not a constructor. Creating an
   * instance does not run it.
   */
  public void ImportedCsvParser() {
  }

  /*
   * Initialise the specific parser itself with the input stream and the type
   * of file to read.
   */
  public void loadFile(InputStream is, String xlateSuffix, String encoding, Hashtable defaultFields) throws IOException {
    int i = -1;
    String firstLine;

    if (is == null)
      throw new IOException("Empty CSV inputstream !");

    _xlate = xlateSuffix;
    InputStreamReader tmp = new InputStreamReader(is, encoding);
    _reader = new BufferedReader(tmp);

    // first read to get the names of first line 
    firstLine = readLine(_reader);
    // The first line is the header. A stream with no line at all is rejected.
    if ((firstLine == null) || (firstLine.length() == 0))
      throw new IOException("File must be empty");

    // In this specific case, a "vendor" separator (separating CSV version from CSV iABS/Microsoft) may or may not be present.
    // So we test for one entry here.
    int csvTypeSeparatorIdx = firstLine.indexOf(COLON);
    // Any colon in the header marks a type tag before it, e.g. "iabs:Name,Email" gives tag "iabs"
    // and header "Name,Email". The tag must equal xlateSuffix, ignoring case.
    if (csvTypeSeparatorIdx > -1) {
        String csvTypeIndicator = firstLine.substring(0, csvTypeSeparatorIdx);
        if ((csvTypeIndicator != null) && !csvTypeIndicator.equalsIgnoreCase(xlateSuffix)) {
          throw new IOException("Checking for iABS type but found Microsoft US format");
        }
        firstLine = firstLine.substring(csvTypeSeparatorIdx + 1);
    }
    // Check whether this should have been a Microsoft US format (ie. no "vendor" separator was present)
    else if (xlateSuffix.equalsIgnoreCase(ABS_TYPE)) {
    	// Without a tag the file can only be read as a non-iabs type.
    	throw new IOException("Checking for Microsoft US format but found ABS");
    }

    // Only the header decides the separator, and a comma anywhere in it wins over a semicolon. ' '
    // means neither was found.
    _separator = getSeparator(firstLine);

    if (_separator == ' ')
      throw new IOException("No csv separator found !");

    // read the fields of the records into vector
    try {
      String key = null;
      // Every record starts from a copy of these defaults, so a column left empty keeps its
      // default. The caller's table is not changed.
      if ((defaultFields != null) && (!defaultFields.isEmpty())) {
        _tableToTranslate = new Hashtable(defaultFields);
      } else {
        _tableToTranslate = new Hashtable();
      }
      // The header goes through the same splitter as records. The line already read is passed in,
      // so no extra line is consumed.
      Vector t = getEntryValues(null, firstLine, false, false);

      if (t == null)
        throw new IOException("Could'nt read file");

      _fields = new Vector();
      String tmpObj = null;

      // Column names are kept by position so record values line up with them. Empty or repeated
      // names become " ", e.g. "Name,,Name" gives Name, " ", " ".
      for ( i = 0; i < t.size(); i++) {
        if ((t.get(i) != null) && (((String) t.get(i)).length() > 0)) {
          tmpObj = ((String) t.get(i));
          if (_fields.indexOf(tmpObj) == -1) {
            _fields.add(tmpObj);
          } else {
            _fields.add(" ");
          }
        } else {
          _fields.add(" ");
        }
      }
    } catch (IOException xe) {
      throw new IOException("Couldn't get CSV field names"+xe);
    }
  }

  /*
   * Get the next ImportTranslatableEntry from the inputStream. The separator
   * (',' or ';') was found from the first line with the getSeparator function.
   */
  public ImportTranslatableEntry getNextEntry() throws IOException {
    ImportTranslatableEntry entry = null;
    Enumeration values = null;
    Vector t = null;
    String tmp = null;
    boolean jumpNextLine = false;
    int numNull = 0;
    int i = 0;
    int lineNumber = 0;
    int oldLineNumber = 0;
    String key = null;

    Hashtable hTable = null;

    // A fresh copy on each call keeps one record's values out of the next.
    hTable = new Hashtable(_tableToTranslate);
    try {
      t = getEntryValues(null, null, false, false);

      if (t == null) {
        return null;
      }

      // Only columns present in both header and record are paired. Extra record values are dropped
      // and missing ones keep their defaults. Columns named " " share one key, so the last stored
      // value wins.
      for (; i < _fields.size() && i < t.size(); i++) {
        tmp = (String) t.get(i);
        // Empty values and the " " placeholder for blank columns are not stored, so defaults
        // survive.
        if ((t.get(i) != null) && (tmp.length() > 0) && (tmp != " ")) {
          // strip out \r if present (CRLF line terminators)
          tmp = StringUtils.replaceSubstring(tmp, "\r", "");
          hTable.put(_fields.get(i), tmp );
        }
      }
      // When no column was paired, this returns null, the same as end of input.
      if (i == 0)
        return null;
    } catch (IOException xe) {
      throw new IOException("Couldn't get CSV next value"+xe);
    }
    // Might have some value to add to the table
    entry = new ImportTranslatableEntry(_xlate, hTable);

    return entry;
  }

  /*
   * Boolean inquote defines if we are between '"' or not. This is used if a
   * csv field value that contains the delimiter. optLine is not null when the
   * line was already read.
   */
  public Vector getEntryValues(Vector precValues, String optLine, boolean inquote, boolean quoteInquote) throws IOException {
    // precValues holds values from earlier physical lines of the same record. The method calls
    // itself with them while a quoted value spans lines, and the lines are joined with "\n".
    Vector values = precValues; // fields' values
    int endChar = 0;
    boolean merge = false;

    // When continuing inside quotes, the first value on this line is appended to the last stored
    // value instead of being added.
    if (inquote == true)
      merge = true;

    if (values == null) {
      values =  new Vector();
    }

    String line = null; // current read line
    String tmp = null;

    boolean done = false;
    int begin = 0; // begin and end of the current value
    boolean crlfEnd = false;

    // if optLine != null we already have the line to process
    if (optLine != null) {
      line = optLine;

      // strip out \r if present (CRLF line terminators)
      line = StringUtils.replaceSubstring(line, "\r", "");

    } else { // we must read the new line
      line = readLine(_reader);

      if (line == null)
        return null;

      // strip out \r if present (CRLF line terminators)
      line = StringUtils.replaceSubstring(line, "\r", "");

      // get rid of blank lines
      if ((line == "\n") && (inquote == false))
        return getEntryValues(null, null, false, false);

      // there can still be blank lines while we are between quotes
      while (((line == "\n") && (inquote == true))) {
        // Each blank line inside a quoted value is kept as an empty line within that value.
        values = mergeStringToVector("", values);
        line = readLine(_reader);
      }

      if (line == null)
        return null;
    }

    int strLength = line.length();
    int i = 0;
    char ch = ' ';
    char ch1 = ' ';
    // ch1 and ch2 are only updated while inside the line. At the last character of a line of two
    // or more characters, ch1 still holds that same character.
    char ch2 = ' ';

    while (i < line.length()) {
      ch = line.charAt(i);

      if (i + 1 < strLength)
        ch1 = line.charAt(i + 1);

      if (i + 2 < strLength)
        ch2 = line.charAt(i + 2);

      // A value ends at a separator or at the last character. Inside quotes, separators stay part
      // of the text.
      if ((ch == _separator) || (i + 1 == strLength)) {
        if (inquote == false) {
          if (i + 1 == strLength) { // values at the end of the line
            // if there's a separator then we don't want to combine this
            // line with the next one
            if (ch1 == _separator) {
              // A trailing separator adds the value before it and no empty one after, so "a,b,"
              // gives a, b.
              values.add(line.substring(begin, i));
            } else if (ch1 == '"') {
              // A quote as the very last character opens a value that continues on the next line.
              // An empty value is stored for those lines to be merged into.
              inquote = true; // multi line coming up
              values.add(line.substring(begin + 1, i + 1));
            } else {
              values.add(line.substring(begin, i + 1));
            }
            i++;
          } else if (i - 1 >= 0) { // values in the middle of the line.
            // A quote just before the separator closes a quoted value, and both quotes are
            // dropped, so "x", gives x. When merging, this line holds no opening quote, so only
            // the closing one is cut.
            if (line.charAt(i - 1) == '"') {

              if (merge == true) {
                values = mergeStringToVector(line.substring(begin, i - 1), values);
                merge = false; // reset flag
              } else {
                values.add(line.substring(begin + 1, i - 1));
              }

              begin = i + 1;
            } else if (line.charAt(i - 1) == _separator) {
              values.add(" "); // we have a blank value. so add a
                              // space
              begin = i + 1;
            } else { // handle non-Microsoft US format values
              // values dont have quotes and they're not "merged lines"
              if (merge == true) {
                values = mergeStringToVector(line.substring(begin, i), values);
                merge = false; // reset flag
              } else {
                values.add(line.substring(begin, i));
              }

              begin = i + 1;
            }
            i++;

            // at i = 0 the character must be the separator
          } else if (i == 0) { // blank value encountered
            if (merge == true) {
              values = mergeStringToVector(" ", values);
              merge = false;
            } else {
              values.add(" ");
            }

            begin = i + 1;
            i++;
          }
        } else { // insert end values when 2 values between quotes, 
                // and only 1 between quotes
          if (i + 1 == strLength) {
            // A closing quote as the last character ends the value and clears inquote, so no
            // further line is read.
            if ((quoteInquote == false) && (inquote == true) && (ch == '"')) {

              if (merge == true) {
                values = mergeStringToVector(line.substring(begin + 1, i), values);
                merge = false;
              } else {
                values.add(line.substring(begin + 1, i));
              }

              inquote = false;
            } else if (inquote == true) {

              // The line ended inside quotes. The text so far is stored and inquote stays set, so
              // the call at the end reads the next line into it.
              if (merge == true) {
                values = mergeStringToVector(line.substring(begin, i + 1), values);
                merge = false;
              } else {
                values.add(line.substring(begin + 1, i + 1));
              }

            } else {
              values.add(line.substring(begin + 1, i + 1));
            }
          }
          i++;
        }
      } else if (ch == '"') { // in quote
        // Inside quotes a doubled quote collapses to one by deleting the second, e.g. say ""hi""
        // becomes say "hi". quoteInquote alternates with each pair.
        if (ch1 == '"') { // 2 quotes
          if (inquote == true) {
            if (quoteInquote == false) { // new one
              line = line.substring(0, i + 1) + line.substring(i + 2);
              strLength = line.length();
              quoteInquote = true;
              i++;
            } else if (quoteInquote == true) { // end one
              line = line.substring(0, i + 1) + line.substring(i + 2);
              strLength = line.length();
              quoteInquote = false;
              i++;
            }

            // If the collapse reached the end of the line, the value is stored here, since the
            // end-of-line branch will not run.
            if (i == strLength) {
              values.add(line.substring(begin + 1, i));
            }
            continue;
          } else if ((ch2 != _separator) && (i + 2 < strLength) && (ch2 != '\r')) {
            if (inquote == false)
              inquote = true;
          } else {
            while(ch2=='\r' && i+2 < strLength){
              /*
               * Skip one or more <CR>'s that come at the end of the line before the <NL>.
               */
              ch2 = line.charAt(i+2);
              i++;
            }
            i += 2;
          }
        } else {
          // A lone quote toggles between quoted and unquoted text.
          if (inquote == true) {
            inquote = false;
            i++;
          } else if (inquote == false) {
            inquote = true;
            i++;
          }
        }
      } else {
        i++;
      }
    }

    // there are values that were merged due to multi lines
    if (inquote == true) {
      values = getEntryValues(values, null, inquote, quoteInquote);
    }

    return values;
  }

  /*
   * Merge the string val to the last value of vector vect and return the new
   * vector
   */
  private Vector mergeStringToVector(String val, Vector vect) {
    // vect must not be empty, because lastElement throws on an empty vector. E.g. last value "a"
    // and val "b" become "a\nb".
    String tmp = (String) vect.lastElement();
    tmp += "\n";
    tmp += val;
    vect.remove(vect.size() - 1);
    vect.add(tmp);
    return vect;
  }

  /*
   * Return the separator ';' or ',' for the first line
   */
  private char getSeparator(String line) throws IOException {
    int pos = 0;
    if ((pos = line.indexOf(',')) != -1) {
      return ',';
    }

    if ((pos = line.indexOf(';')) != -1) {
      return ';';
    }

    return ' ';
  }

  /*
   * read one line from the reader, one character at a time, and return it
   * as a String.
   */
  private static String readLine(BufferedReader reader) throws IOException {
    // Reads one character per call into cbuf, doubling it when full (2048, 4096, ...), so lines of
    // any length fit.
    int c = 0;
    String ret = null;
    String tmp = null;
    char[] cbuf = new char[2048];

    int i = 0;
    boolean end = false;
   
    try {
      while ((c != -1) & (!end)) {

        // grow the buffer for lines longer than it
        if (i == cbuf.length) {
          cbuf = Arrays.copyOf(cbuf, cbuf.length * 2);
        }

        c = reader.read(cbuf, i, 1);

        if (cbuf[i] == '\n')
          end = true;

        if (cbuf[i] == '\r') {
        }

        i++;
      }
    } catch (IOException ex) {
      throw new IOException("Unable to read one character ! : " + ex);
    }

    ret = new String(cbuf, 0, i);
    // Every \r is removed, not only those at the end of the line.
    ret = StringUtils.replaceSubstring(ret, "\r", "");

    // Drops the trailing newline, e.g. "a,b\n" becomes "a,b". A lone "\n" is left as the
    // blank-line marker.
    if ((ret != "\n") && (ret.length() > 1)) {
      ret = ret.substring(0, ret.length() - 1);
    }

    if (ret.equals("\n")) {
      ret = "\n";
    }

    if ((c == -1) && (i == 1))
      return null;

    return ret;

  }

 

  private static final String COLON = ":";
  private static final String ABS_TYPE = "iabs";

  private char _separator; // ';' or ','
  private InputStream _s; // stream in input
  private BufferedReader _reader = null;
  private Vector _fields = null;

  private Hashtable _tableToTranslate = null;

  private String _xlate;

}
