/*
 * Checks a host domain name such as "mail.example.com". validate rejects strings under three
 * characters, a leading or trailing '.', or two dots in a row. It then splits on '.', requires at
 * least two labels, and passes each label through isValidDomainPart. A label may hold only ASCII
 * letters, digits and '-', must not begin or end with '-', and may be at most 63 characters long.
 */
package com.sun.uwc.common.util;

import com.meltatra.jato.util.NonSyncStringBuffer;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class ValDomain implements Validator {
	/**
	 * Allowed label characters are stored as one-character strings, so each char is turned into a
	 * String before the linear contains lookup.
	 */
	private static transient ArrayList  validDomainChars = new ArrayList();
	static {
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

	public boolean isValidDomainPart(String domainpart) {

   	      Character curDomainChar;
           	NonSyncStringBuffer domain = new NonSyncStringBuffer(domainpart);
             	char key;
               
                // Reads index 0 without a length check, so an empty label would throw; validate
                // never passes one, since StringTokenizer yields no empty tokens.
                if(domain.charAt(0) == '-' || domain.charAt(domain.length() - 1) == '-') { 
                       //check to see if the first or last character is a -
                       return false;
                } 
                
                if(domain.length() > 63) {
                	return false; //a domain part must be 63 chars or less
                }
                
                //if they get this far, scan through the domain to make sure that each letter is acceptable
                for(int i=0; i<domain.length(); i++){
                        key = domain.charAt(i);
                        curDomainChar = new Character(key);
                        if(false == validDomainChars.contains(curDomainChar.toString()))
                                       	return(false);
                }
		return(true);	
	}

	//checks to see if the domain is valid
	    public boolean validate(String domain) {
		StringTokenizer tok;
		int numperiods = 0;
		String oneword;			
		
		   int i=0;
		   // numperiods holds the last index, not a dot count. Below 2 means fewer than three
		   // characters, so "a.b" is the shortest string that passes; an empty string stops here
		   // before charAt runs.
		   numperiods = domain.length()-1;
		   if(numperiods < 2){
			return(false);
		    }
		
		   if(domain.charAt(domain.length()-1) == '.' || domain.charAt(0) == '.'){ //make sure the domain doesn't start or end with a dot
				return(false);
		
		    }
			if(numperiods >= 1){
			//make sure that the domain does not have two consecutive dots
				if(domain.indexOf('.') > -1){
					i = domain.indexOf('.');
					// Scans from the first '.' to the second-to-last index, comparing each char
					// with the next one; "a..b" fails at index 1.
					while( i < numperiods){
						if((domain.charAt(i) == '.') && (domain.charAt(i+1) == '.')){
							return(false);	
						}
						i++;
					}

				}
			}
			
		tok = new StringTokenizer(domain, ".");
		//check to see if the domain contains at least one .
		if(tok.countTokens() > 1) {
		 	while(tok.hasMoreTokens()) {
					oneword = tok.nextToken();
					if(false == isValidDomainPart(oneword)) {
						return(false);
				       }
			}
			return(true);
			}
	       else return(false);
	   }
	

}
