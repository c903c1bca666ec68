/*
 * Reads vCard 2.1 text one BEGIN:VCARD to END:VCARD record at a time and turns each record into a
 * map from attribute names to decoded values. init must run first: it builds a table of format
 * lines, which pair a vCard property and its parameters with db: attribute names, and it opens the
 * reader. getNextMap has readNextRecord gather a record's folded lines, and parseLine matches each
 * line against the format table after adding default parameters. Values are decoded by charset and
 * transfer encoding before storing. The reader and the format table are instance state shared
 * across records, and each X- property parsed adds an entry to that table.
 */
package com.meltatra.iabs.importexport;

import com.meltatra.xslui.tools.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.MimeUtility;

/*
 * Parses a vCard 2.1 stream into maps, one map per
 * BEGIN:VCARD ... END:VCARD record.
 */

public class vCard2_1Parser implements vCardParser 
{

    /**
     * Opened by init, read line by line by readNextRecord, and closed by getNextMap once no record
     * lines remain.
     */
    private BufferedReader _br=null;
    /**
     * Holds the format lines from init plus one entry per X- property line parsed; it persists
     * across records.
     */
    private Vector _vcardFormatVector;
    private Vector _vcardRec; // vector for a vcard record
    private int _curRecord = 0; // current record index
    private String _lastImported = null;
    private int _lastImportedCount = 0;
    /**
     * Set when a bad record has already used up the next header line, so the following
     * readNextRecord call starts inside that record without expecting a header.
     */
    private boolean _brokenRecord = false;
    
    private String SEMICOLON = ";";
    private String COLON = ":";
    private String NEWLINE = "\n";
    private String SPACE = " ";

    public void vCard2_1Parser() {

    }

    /**
     * Builds the format table, then wraps the stream in a reader with the given encoding; a null
     * stream or an encoding the platform does not support ends in an IOException.
     */
    public void init(InputStream in, String encoding) throws IOException {
        Properties props = null;
        // The two empty leading components of each ADR line mean the PO box and extended address
        // are never mapped, so street, city, state, postal code and country fall on components 2 to 6.
        String vCardConversion = "\n" +
            "BEGIN:VCARD, \n" +
            "VERSION:2.1, \n" +
            "N:db:surName;db:givenName;db:middleName, \n" +
            "NICKNAME:db:nickName, \n" +
            "FN:db:displayName, \n" +
            "BDAY:db:dateOfBirth, \n" +
            "ANNIVERSARYDATE:db:anniversary, \n" +
            "ORG:db:company;db:orgUnit, \n" +
            "TITLE:db:jobTitle, \n" +
            "TEL;WORK;VOICE:db:telWork, \n" +
            "TEL;HOME;VOICE:db:telHome,  \n" +
            "TEL;CELL;VOICE:db:telMobile, \n" +
            "TEL;PAGER;VOICE:db:telPager, \n" +
            "TEL;WORK;FAX:db:telFax, \n" +
            "EMAIL;PREF;INTERNET:db:email1, \n" +
            "EMAIL;INTERNET;PREF1:db:email2, \n" +
            "EMAIL;INTERNET;PREF2:db:email3, \n" +
            "ADR;WORK:;;db:workPostalAddress;db:workCity;db:workState;db:workPostalCode;db:workCountry, \n" +
            "ADR;HOME:;;db:homePostalAddress;db:homeCity;db:homeState;db:homePostalCode;db:homeCountry, \n" +
            "NOTE:db:Notes, \n" +
            "URL;HOME:db:urlh, \n" +
            "URL;WORK:db:urlw, \n" +
            "CALURI:db:inetcalendar, \n" +
            "FBURL:db:inetfreebusy, :\n" +
            "END:VCARD";

        props = new Properties();
        props.setProperty("vCard2_1FormatLineTokenizer",  ",");
        props.setProperty("vCard2_1Format",  vCardConversion);

        String _vcardFormatLineTokenizer = props.getProperty("vCard2_1FormatLineTokenizer");
        String _vcardFormat = props.getProperty("vCard2_1Format");

        _vcardFormatVector = new Vector();
        // Splitting on commas gives one format line per entry with its leading newline and spaces
        // still attached, so no format value can itself hold a comma.
        StringTokenizer tokenizer =  new StringTokenizer(_vcardFormat, _vcardFormatLineTokenizer);
        while (tokenizer.hasMoreTokens()) {
            _vcardFormatVector.add(tokenizer.nextToken());
        }

        if (in != null) {
            try {
                _br = new BufferedReader(new InputStreamReader(in, encoding)); 
            }
            catch (IOException xe) {
                throw new IOException("Couldn't read vCard input stream "+xe); 
            }
        } else {
            throw new IOException("Empty vCard inputstream !");  
        }
    }

    /**
     * Starts from a copy of hTable, so record values replace entries of the same key without
     * changing the caller's table; returns null and closes the reader when no record lines are
     * found.
     */
    public Map getNextMap(Hashtable hTable) throws IOException
    {
        Map map = new Hashtable(hTable);
        boolean flag = readNextRecord();
        if (!flag) {
            try {
                _br.close();
            }
            catch(IOException e) {
                throw new IOException("Unable to close buffered reader "+e.toString());
            }
            return null;
        }
        // Lines are parsed in order, so a later line that maps to the same attribute overwrites an
        // earlier one.
        for (int i = 0; i < _vcardRec.size(); i++) {
            String recordLine = _vcardRec.get(i).toString();
            parseLine(recordLine, map);
        }
        return map;
    }

    /**
     * Adds default parameters to the line's property, then, for each format line with the same
     * name, stores the line's value at index j under the attribute named at index j, checking
     * parameters for TEL, ADR, URL and EMAIL.
     */
    private void parseLine(String line, Map map) throws IOException 
    {
        boolean allPropMustMatch = false;
        boolean allPropMatch = false;
        propertyRecord pr = new propertyRecord(line, SEMICOLON, COLON);
        String property = pr.getPropertyName();

        // Some property allows missing parameters, such as "HOME"|"WORK"
        if (property.startsWith("ADR") || property.startsWith("adr")) {
            int paramIndex = 0;
            boolean defaultFlag = false;
            // Parameter checks are case-sensitive, so only uppercase HOME or WORK prevents the
            // HOME default.
            for (paramIndex = 0; paramIndex < pr.propertyParameterVectorSize(); paramIndex++) {
                String param = pr.getPropertyParameter(paramIndex);
                if (param.equals("HOME") || param.equals("WORK"))
                    defaultFlag = true;
            } 
            if (!defaultFlag)
                pr.setNextPropertyParameter("HOME");
        }

	// For example, TEL;VOICE:555 becomes TEL;VOICE;HOME. That has the same two parameters as
	// TEL;HOME;VOICE, so it fills telHome. VOICE is added where missing, so TEL:555 and TEL;WORK:555
	// fill telHome and telWork, and a lone FAX gets WORK and fills telFax.
	if(property.startsWith("TEL")) {
            int paramIndex = 0;
	    boolean flag = false;
	    for (paramIndex = 0; paramIndex < pr.propertyParameterVectorSize(); paramIndex++) {
		String param = pr.getPropertyParameter(paramIndex);
		if (param.equals("HOME") || param.equals("WORK") || param.equals("FAX") ||
		    param.equals("PAGER") || param.equals("MOBILE") || param.equals("CELL") )
                    flag = true;
	    } 
	    if (!flag)
		pr.setNextPropertyParameter("HOME"); //default phone type is HOME
	    pr.setNextPropertyParameter(pr.containsPropertyParameter("FAX") ? "WORK" : "VOICE");
	}

	// INTERNET is the default email type, and an email without PREF, PREF1 or PREF2 takes the first
	// of email1 to email3 still unset, so EMAIL;INTERNET:a@b fills email1.
	if(property.startsWith("EMAIL")) {
	    pr.setNextPropertyParameter("INTERNET");
	    if (!pr.containsPropertyParameter("PREF") && !pr.containsPropertyParameter("PREF1") && !pr.containsPropertyParameter("PREF2"))
		pr.setNextPropertyParameter(!map.containsKey("email1") ? "PREF" : !map.containsKey("email2") ? "PREF1" : "PREF2");
	}

        // extension properties are mapped to a db attribute of the same name
        if (property.startsWith("X-")) {
            // The entry is added before the matching loop, so this same line matches it and
            // X-FOO:abc is stored as X-FOO=abc.
            String vCardConversion = "";
            vCardConversion = vCardConversion + "\n";
            vCardConversion = vCardConversion + property;
            vCardConversion = vCardConversion + ":db:";
            vCardConversion = vCardConversion + property;
            _vcardFormatVector.add(vCardConversion);
        }

        for (int i = 0; i < _vcardFormatVector.size(); i++) {
            String formatLine = _vcardFormatVector.get(i).toString();
            propertyRecord formatRecord = new propertyRecord(formatLine, SEMICOLON, COLON);

            // skip format lines without values
            if (formatRecord.propertyValueVectorSize() == 0) continue;

            // Names match ignoring case; several format lines can match one property, such as the
            // TEL or ADR variants, and the parameter checks below choose among them.
            if (formatRecord.getPropertyName().equalsIgnoreCase(pr.getPropertyName())) {
                for (int j = 0; j < formatRecord.propertyValueVectorSize(); j++) {
                    if (formatRecord.getPropertyValue(j) == null || pr.getPropertyValue(j) == null)
                        continue; // just ignore it if anything is missing

                    String val = formatRecord.getPropertyValue(j);
                    int idx = 0;

                    // Only values with the db: prefix name an attribute; the prefix is cut and the
                    // plain name written back, so db:workCity becomes workCity.
                    if ((idx = val.indexOf("db:")) != -1) {
                        int len = val.length();
                        val = val.substring(idx + 3, len);
                        formatRecord.resetPropertyValue(j, val);

                        // Only these four properties have their parameters compared; any other
                        // property stores its value once the name matches.
                        if (formatRecord.getPropertyName().equals("TEL") || 
                           formatRecord.getPropertyName().equalsIgnoreCase("ADR") ||
                           formatRecord.getPropertyName().equals("URL") ||
                           formatRecord.getPropertyName().equals("EMAIL")) {

                            if (formatRecord.propertyParameterVectorSize() != 0)  {
		                for (int l = 0; l < formatRecord.propertyParameterVectorSize(); l++) {
                                    String type = formatRecord.getPropertyParameter(l);
                                    String propName = formatRecord.getPropertyName();
                                    // Some property allows default parameters, such as "HOME"|"WORK" for ADR property.
                                    if (!propName.equals("ADR") ||
                                        (propName.equals("ADR") && (type.equals("HOME") || type.equals("WORK")))) {
                                        // need to match all parameter for at least these properties
                                        if (propName.equals("EMAIL") || propName.equals("TEL") ){
                                            allPropMustMatch = true;
                                        }
                                        // A count mismatch rejects this format line at once;
                                        // resetting both flags makes the check after the loop
                                        // store nothing.
                                        if ((formatRecord.propertyParameterVectorSize() != pr.propertyParameterVectorSize())
                                            && allPropMustMatch) {
                                            allPropMustMatch = false;
                                            allPropMatch = false;
                                            break;
                                        }

                                        // ADR and URL store the value as soon as the line carries
                                        // this format parameter, so URL:x with neither HOME nor
                                        // WORK is not stored.
                                        if (!allPropMustMatch) {
		                            for (int m = 0; m < pr.propertyParameterVectorSize(); m++) {
                                                if (pr.getPropertyParameter(m).equals(type)) {
                                                    // Each value is decoded with the charset and
                                                    // transfer encoding taken from the line's own
                                                    // parameters.
                                                    String decoded_val = decode(pr.getPropertyValue(j), getCharset(pr), getTransferEncoding(pr));
                                                    decoded_val = StringUtils.replaceSubstring(decoded_val, "\r", "");
                                                    map.put(formatRecord.getPropertyValue(j), decoded_val);
                                                    break;
		                                }
                                            }
                                        } else {
                                            // allPropMatch ends true only if this format parameter
                                            // occurs among the line's parameters; a miss stops the
                                            // parameter loop with allPropMatch false.
                                            for (int m = 0; m < pr.propertyParameterVectorSize(); m++) {
                                                if (pr.getPropertyParameter(m).equals(type)) {
		                                    allPropMatch = true;
                                                    break;
                                                }
                                                else allPropMatch = false;
                                            }
                                            if (!allPropMatch) break;
                                        }
				    }
                                }
                                if (allPropMustMatch && allPropMatch) {
                                    String decoded_val = decode(pr.getPropertyValue(j), getCharset(pr), getTransferEncoding(pr));
                                    decoded_val = StringUtils.replaceSubstring(decoded_val, "\r", "");
		                    map.put(formatRecord.getPropertyValue(j), decoded_val);
	                        }
                                allPropMustMatch = false;
                                allPropMatch = false;
                            }
                        } else {
                            // For example ORG:Acme;Sales stores company=Acme and orgUnit=Sales.
                            String decoded_val = decode(pr.getPropertyValue(j), getCharset(pr), getTransferEncoding(pr));
                            decoded_val = StringUtils.replaceSubstring(decoded_val, "\r", "");
		            map.put(formatRecord.getPropertyValue(j), decoded_val);
                        }
                    }
                }
            }
        }
    }

    /**
     * Undoes quoted-printable through MimeUtility or Base64 through the MIME decoder, reading the
     * bytes in the given charset; any other transfer encoding, including the uuencode default,
     * leaves the value unchanged. Any failure, such as an unknown charset or bad Base64, becomes
     * an IOException.
     */
    private String decode(String value, String charset_encoding, String transfer_encoding) throws IOException {
        InputStreamReader isr = null;
        String decoded_value = "";

        try {
            if (transfer_encoding.equals("QUOTED-PRINTABLE")) {
                value = new String(MimeUtility.decode(new ByteArrayInputStream(value.getBytes(charset_encoding)),
                        "quoted-printable").readAllBytes(), charset_encoding);
            } else if (transfer_encoding.equals("BASE64")) {
                value = new String(Base64.getMimeDecoder().decode(value), charset_encoding);
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(value.getBytes(charset_encoding));
            isr = new InputStreamReader(bis, charset_encoding);

            int i = 0;
            while ((i = isr.read()) != -1) {
                char ch = (char) i;
                decoded_value += ch;
            }
            isr.close();
            return decoded_value;
        }
        catch (Exception e) {
            try {
                if (isr != null) isr.close();
            }
            catch(IOException ex){}
            throw new IOException("Unable to decode Inputstream " + e);
        }
    }

    /**
     * Returns from the first parameter mentioning QUOTED-PRINTABLE or BASE64, so ENCODING=BASE64
     * gives BASE64; matching is case-sensitive, and the uuencode default makes decode leave the
     * value as it is.
     */
    private String getTransferEncoding(propertyRecord pr) {
        String transfer_encoding = "uuencode";

        for (int x = 0; x < pr.propertyParameterVectorSize(); x++) {
            String param = pr.getPropertyParameter(x);  

            if (param.indexOf("QUOTED-PRINTABLE") != -1)  {
                return "QUOTED-PRINTABLE"; 
            }
            if (param.indexOf("BASE64") != -1) {
                return "BASE64";
            }
        }
        return transfer_encoding;
    }

    /**
     * Uses the first parameter that has either form: CHARSET=ISO-8859-1 gives ISO-8859-1, and a
     * bare parameter containing ISO-8859 is used from that point on; otherwise UTF-8.
     */
    private String getCharset(propertyRecord pr) {
        String charset_encoding = "UTF-8"; 

        for (int x = 0; x < pr.propertyParameterVectorSize(); x++) {
            String param = pr.getPropertyParameter(x);  
            int idx = 0;

            if ((idx = param.indexOf("CHARSET=")) != -1) {
                return param.substring(idx + "CHARSET=".length());  
            } else {
                idx = 0;
                if ((idx = param.indexOf("ISO-8859")) != -1) {
                    return param.substring(idx);  
                }
            }
        } 
        return charset_encoding;
    }

    /**
     * Plain substitution: =0D=0A= is replaced first so its trailing equals sign goes too, then any
     * remaining =0D=0A, then =3B; a=0D=0A=b becomes a, newline, b, and x=3By becomes x;y.
     */
    private String convertQuotedPrintableToText(String str) {
        String temp = str;
        String temp1, temp2, temp11, temp12, temp21, temp22;

        int idx = 0;
        while ((idx = temp.indexOf("=0D=0A=")) != -1) {
            temp1 = temp.substring(0,idx);
            temp2 = temp.substring(idx+7, temp.length());
            temp = temp1 + "\n" + temp2;
        }

        int i = 0;
        while ((i = temp.indexOf("=0D=0A")) != -1) {
            temp11 = temp.substring(0,i);
            temp21 = temp.substring(i+6, temp.length());
            temp = temp11 + "\n" + temp21;
        }

        int id = 0;
        while ((id = temp.indexOf("=3B")) != -1) {
            temp12 = temp.substring(0,id);
            temp22 = temp.substring(id+3, temp.length());
            temp = temp12 + ";" + temp22;
        }

        return temp;
    }

    /**
     * Fills _vcardRec with the next record's lines and reports whether any were found; blank lines
     * are skipped and a record without a footer still returns its lines. A missing header or a
     * second header throws an IOException, and the next call resumes inside the following record.
     */
    boolean readNextRecord() throws IOException
    {
        _vcardRec = new Vector(); // clean the vector for every rec
        _curRecord++;
            
        String line = null;
        String prevLine = null;
            
        int loopCount = 0;
        while ((line = _br.readLine()) != null) {
            if (line.trim().equals(NEWLINE) || line.trim().equals(""))
                continue;
            if (!_brokenRecord) {
                if (loopCount++ == 0) {
                    if (isHeader(line))
                        continue; // Is a valid vCard
                    else {
                        _brokenRecord = true;
                        // Skips ahead to the next header so the following call starts on that
                        // record's body.
                        while(((line = _br.readLine()) != null)) {
                            if (isHeader(line))
                            break;
                        }
                        throw new IOException("Record does not start with Header.. ");
                    }
                } else {
                    // A header inside a record means the previous footer is missing; the lines
                    // gathered so far are not returned.
                    if (isHeader(line)) {
                        _brokenRecord = true;
                        throw new IOException("Can not have next Header line without a proper footer line.. ");
                    }
                }
            }

            if (isFooter(line))
                break;

            if (prevLine != null) {
                // A line starting with a space continues the previous one, joined by one space:
                // "NOTE:a" then " b" gives "NOTE:a b". Every further indented line is joined
                // the same way.
                if (line.startsWith(SPACE)) {
                    prevLine = prevLine + SPACE + line.trim();
                } else {
                    _vcardRec.add(prevLine);
                    prevLine = line;
                }
            } else {
                prevLine = line;
            }
        }

        // The last line waits in prevLine until no continuation can follow, so it is added here.
        if (prevLine != null) {
            _vcardRec.add(prevLine);
        }
        _brokenRecord = false;
        return (_vcardRec.size() > 0) ? true : false;
    } // end readNextRecord

    /**
     * Accepts BEGIN and VCARD around a colon with any spacing and case, such as begin : vcard; 11
     * is the length of BEGIN:VCARD, the shortest form.
     */
    private boolean isHeader(String line) 
    {
        if (line != null) {
            String temp = line.trim().toUpperCase();
            if (temp.length() < 11) return false;
            String mid  = temp.substring(5, temp.length()-5);
            mid = mid.trim();
            if ((temp.startsWith("BEGIN") && temp.endsWith("VCARD") && mid.equals(":"))) {
                return true;
            } else
                return false;
        }

        return false;
    }

    /**
     * Same test for END:VCARD, whose 9 characters are the shortest accepted length.
     */
    private boolean isFooter(String line) {
        if (line != null) {
            String temp = line.trim().toUpperCase();
            if (temp.length() < 9) return false;
            String mid  = temp.substring(3, temp.length()-5);
            mid = mid.trim();
            if ((temp.startsWith("END") && temp.endsWith("VCARD") && mid.equals(":"))) {
                return true;
            } else
                return false;
        }

        return false;
    }

    /**
     * Returns a fixed sample map only when the shared _curRecord counter reaches 1, and null
     * otherwise.
     */
    private Map unitTestmethod()
    {
        _curRecord++;
        Map map = new Hashtable();
        map.put("displayName","testname");
        map.put("givenName","testgivenname");
        map.put("surName","testsurnname");
        map.put("middleName","testMidnname");
        map.put("nickName","testnickname");
        map.put("dateOfBirth","01022000");
        map.put("company","testcompany");
        map.put("orgUnit","testorgunit");
        map.put("jobTitle","tester");
        map.put("url1","www.testurl.com");
        map.put("email1","test@email.com");
        map.put("Notes","testnotes");
        map.put("workPostalAddress","teststreet");
        map.put("workCity","testcity");
        map.put("workPostalCode","30000");
        map.put("workState","teststate");
        map.put("workCountry","testcountry");
        map.put("homePostalAddress","testaddress");
        map.put("homeCity","testcity");
        map.put("homePostalCode","20000");
        map.put("homeState","teststate");
        map.put("homeCountry","testcountry");
        map.put("telHome","111111111");
        map.put("telWork","222222222");
        map.put("telMobile","333333333");
        map.put("telPager","444444444");
        map.put("telFax","555555555");

        if (_curRecord == 1)
            return map;
        else
            return null;
    }
}
