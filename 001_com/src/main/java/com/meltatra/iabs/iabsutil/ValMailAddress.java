package com.meltatra.iabs.iabsutil;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class ValMailAddress implements Validator {

  /**
   * Characters refused in the local part, held as one-character strings so that the lookup matches
   * each char's toString().
   */
  private static ArrayList inValidChars;

	static {

	inValidChars = new ArrayList();

        inValidChars.add("(");
        inValidChars.add(")");
        inValidChars.add("<");
        inValidChars.add(">");
        inValidChars.add("@");
        inValidChars.add(",");
        inValidChars.add(";");
        inValidChars.add(":");
        inValidChars.add("\\");
        inValidChars.add("\"");
  	inValidChars.add("[");
        inValidChars.add("]");
        inValidChars.add(" ");
        inValidChars.add("\t");
        inValidChars.add("!");
        inValidChars.add("%");
        inValidChars.add("+");
        inValidChars.add("/");
        inValidChars.add("=");
        inValidChars.add("{");
        inValidChars.add("}");
        inValidChars.add("#");
        inValidChars.add("$");
        inValidChars.add("&");
        inValidChars.add("*");
        inValidChars.add("?");
        inValidChars.add("|");
        inValidChars.add("~");

	}

  public boolean isValidChar(String aChar) {
    if (inValidChars.contains(aChar)) {
       return false;
	}
    return true;
	}

  // Local :  subdomain take up until the first @

  public boolean isValidLocalPart(String localPart) {

    StringBuffer sbPart = new StringBuffer(localPart);

    // The following elements must be checked:
    //  -- Is Mail Address Element Part contains only character within [0x21,0x7E]
    //  -- Is Mail Address Element Part free of any invalid character
    for (int i=0; i<sbPart.length(); i++) {
      char charAt = sbPart.charAt(i);
      Character c = new Character (charAt);
      // Anything outside 0x21..0x7E, such as a space, a control character or 'é', fails here
      // before the list lookup.
      if ((charAt >= 0x21) && (charAt <= 0x7E)  ) {
        if (false == isValidChar(c.toString())) {
          return false;
        }
      }
        else {
          return false;
        }
      }

    return true;
    }


    public boolean validate(String email) {

	int indexAt = email.indexOf('@');

	if (indexAt == -1 || indexAt == 0) {
	    return false;
	}

	int index = email.length()-1;

        if (index>=1) {
        if (email.indexOf('.') > -1) {
            // Scans from the first dot to the second-last character, so ".." anywhere in either
            // part is refused; the tokenizer below would otherwise drop the empty label silently.
            for (int i=email.indexOf('.'); i<index; i++ ) {
              if ((email.charAt(i) == '.') && (email.charAt(i+1) == '.'))
                return false;
	}
	  }
      }

	// extract Local Part
        String localPart = email.substring(0,indexAt);
        String domainPart = email.substring(indexAt+1,email.length());

        // Now we do the StringTokenizer with the dot separator

        if (localPart.startsWith(".") || localPart.endsWith(".")) {
            return false;
        }

        StringTokenizer tokens;
        tokens = new StringTokenizer(localPart,".");

        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
	    if (false == isValidLocalPart(token)) {
	        return false;
	    }
	}

	ValDomain domain = new ValDomain();

	if (false == domain.validate(domainPart)) {
          return false;
	}

	return true;
    }


}
