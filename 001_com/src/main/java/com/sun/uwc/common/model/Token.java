/*
 * Scans a string from left to right with regular expressions. A cursor lets each successful
 * getNextToken call resume where the previous match ended; setText swaps in new input and resets
 * the cursor.
 */
package com.sun.uwc.common.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Token
{

    String s;
    String delimRegex;
    int curPos;

    public Token(String s, String delimRegex) {
	this.s = s;
	this.delimRegex = delimRegex;
	this.curPos = 0;
    }

    public Token(String s) {
	this(s, "\\s*");
    }

    public Token(RegexHelper str, RegexHelper delim) {
	this(str.getRegex(), delim.getRegex());
    }

    public Token(RegexHelper str) {
	this(str.getRegex());
    }

    public void setText(String text) {
	this.s = text;
	this.curPos = 0;
    }

    public String getNextToken(String regex) {
	String matchedString = null;
	Pattern p = null;
	Matcher m = null;
	p = Pattern.compile(regex);
	m = p.matcher(s);
	// With no match, null is returned and the cursor stays put. A zero-length match, which the
	// default "\\s*" delimiter allows, also leaves the cursor unchanged.
	if (m.find(curPos)) {
	    curPos = m.end();
	    matchedString = m.group();
	}
	return matchedString;
    }

    public String getNextToken(RegexHelper regex) {
	return getNextToken(regex.getRegex());
    }

    public String getNextToken() {
	return getNextToken(delimRegex);
    }

}
