/*
 * Builds regular-expression source strings by composition. Each operation wraps its operands in
 * parentheses and returns a new RegexHelper, leaving the receiver unchanged, so calls can be
 * chained into larger patterns and handed to Token.
 */
package com.sun.uwc.common.model;

public class RegexHelper 
{

    private String regex;

    public RegexHelper(String regex) {
	this.regex = regex;
    }

    public String getRegex() {
	return regex;
    }

    /**
     * Concatenation: "a" and "b" give "(a)(b)". Each wrap adds a capturing group, which shifts the
     * group numbers of any pattern built from the result.
     */
    public RegexHelper and(RegexHelper other) {
	return new RegexHelper
	    (new StringBuffer()
	     .append("(")
	     .append(regex).append(")(")
	     .append(other.getRegex()).append(")")
	     .toString());
    }

    public RegexHelper and(String other) {
	return and(new RegexHelper(other));
    }
    
    /**
     * Alternation. The parentheses keep precedence intact, so "a".or("b") followed by star()
     * yields "((a)|(b))*" rather than letting * bind only to b.
     */
    public RegexHelper or(RegexHelper other) {
	return new RegexHelper
	    (new StringBuffer()
	     .append("(").append(regex).append(")|(")
	     .append(other.getRegex()).append(")").toString());
    }

    public RegexHelper or(String other) {
	return or(new RegexHelper(other));
    }

    public RegexHelper star() {
	return new RegexHelper
	    (new StringBuffer().append("(").append(regex).append(")*").toString());
    }

    public RegexHelper plus() {
	return new RegexHelper
	    (new StringBuffer().append("(").append(regex).append(")+").toString());
    }

    public RegexHelper opt() {
	return new RegexHelper
	    (new StringBuffer().append("(").append(regex).append(")?").toString());
    }

    public String toString() {
	return getRegex();
    }

    public static RegexHelper star(String regex) {
	return (new RegexHelper(regex)).star();
    }

    public static RegexHelper plus(String regex) {
	return (new RegexHelper(regex)).plus();
    }
}
