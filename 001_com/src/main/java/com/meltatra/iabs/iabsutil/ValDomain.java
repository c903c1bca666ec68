package com.meltatra.iabs.iabsutil;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Checks a host or domain name: it needs at least one dot, and each dot-separated label must be 1
 * to 63 ASCII letters, digits or '-', not starting or ending with '-'. Example: "mail.example.com"
 * passes, while "localhost" and "a..b" fail.
 */
public class ValDomain implements Validator {
    /**
     * Filled once when the class loads and never changed afterwards. Each character is checked by
     * a linear scan of this list.
     */
    private transient static ArrayList validDomainChars;

    static {
        validDomainChars = new ArrayList();

        validDomainChars.add("a");
        validDomainChars.add("b");
        validDomainChars.add("c");
        validDomainChars.add("d");
        validDomainChars.add("e");
        validDomainChars.add("f");
        validDomainChars.add("g");
        validDomainChars.add("h");
        validDomainChars.add("i");
        validDomainChars.add("j");
        validDomainChars.add("k");
        validDomainChars.add("l");
        validDomainChars.add("m");
        validDomainChars.add("n");
        validDomainChars.add("o");
        validDomainChars.add("p");
        validDomainChars.add("q");
        validDomainChars.add("r");
        validDomainChars.add("s");
        validDomainChars.add("t");
        validDomainChars.add("u");
        validDomainChars.add("v");
        validDomainChars.add("w");
        validDomainChars.add("x");
        validDomainChars.add("y");
        validDomainChars.add("z");

        validDomainChars.add("A");
        validDomainChars.add("B");
        validDomainChars.add("C");
        validDomainChars.add("D");
        validDomainChars.add("E");
        validDomainChars.add("F");
        validDomainChars.add("G");
        validDomainChars.add("H");
        validDomainChars.add("I");
        validDomainChars.add("J");
        validDomainChars.add("K");
        validDomainChars.add("L");
        validDomainChars.add("M");
        validDomainChars.add("N");
        validDomainChars.add("O");
        validDomainChars.add("P");
        validDomainChars.add("Q");
        validDomainChars.add("R");
        validDomainChars.add("S");
        validDomainChars.add("T");
        validDomainChars.add("U");
        validDomainChars.add("V");
        validDomainChars.add("W");
        validDomainChars.add("X");
        validDomainChars.add("Y");
        validDomainChars.add("Z");
	//Now we do allow the character "-" because hostname are following Domain syntax
        validDomainChars.add("-");

        validDomainChars.add("0");
        validDomainChars.add("1");
        validDomainChars.add("2");
        validDomainChars.add("3");
        validDomainChars.add("4");
        validDomainChars.add("5");
        validDomainChars.add("6");
        validDomainChars.add("7");
        validDomainChars.add("8");
        validDomainChars.add("9");

    }

    /**
     * Needs a non-empty string, because charAt(0) on "" throws. validate only passes tokens from
     * StringTokenizer, which are never empty.
     */
    public boolean isValidDomainPart(String domainPart) {

	StringBuffer sbPart = new StringBuffer(domainPart);

	// We now do the following check
	//  -- Is Domain Element Part starting (or ending) by a not valid char ("-")
	if ((sbPart.charAt(0) == '-') || (sbPart.charAt(sbPart.length() - 1) == '-')) {
	    return false;
	}

	// We now do the following check
	//  -- Is Domain Element Part over 63 characters long?
	if (sbPart.length() > 63) {
            return false;
        }

	// Need to check if Domain Element part does not use specific domain name
	// characters
	for (int i=0; i<sbPart.length(); i++) {
	        // Non-ASCII letters such as 'é', and '_', are rejected.
	        char charAt = sbPart.charAt(i);
		Character c = new Character(charAt);
		if (false == validDomainChars.contains(c.toString()))
		  return false;
	}

	return true;
    }

    public boolean validate(String email) {

	// Values shorter than 3 characters are rejected, so the shortest passing value looks like
	// "a.b".
	int index = email.length()-1;

	// take care of the case email <= 2 caracters
	if (index<2)
	  return false;
	// take care of a leading or trailing dot
	if ((email.charAt(email.length()-1) == '.') || (email.charAt(0) == '.')) {
	  return false;
	}

	// take care of the case there is a .. in the 3rd, 4th, ... caracter
	if (index>=1) {
      	  if (email.indexOf('.') > -1) {
	    // Stops one character before the end so charAt(i+1) stays in range. Starting at the first
	    // dot skips the part with no dots.
	    for (int i=email.indexOf('.'); i<index; i++ ) {
	      if ((email.charAt(i) == '.') && (email.charAt(i+1) == '.'))
	        return false;
	    }
	  }
	}
	// Now we do the StringTokenizer with the dot separator
        StringTokenizer tokens;
        tokens = new StringTokenizer(email,".");

	// A single token means there is no dot, so single-label names fail.
	if ( tokens.countTokens() <= 1  ) {
	    return false;
	}

        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
	    if (false == isValidDomainPart(token)) {
	        return false;
	    }
        }
        return true;
    }

}
