package com.sun.uwc.common.util;

import com.meltatra.jato.util.NonSyncStringBuffer;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Accepts local@domain. The local part is split on dots into words checked by isValidLocalPart,
 * and the domain is checked by ValDomain.
 */
public class ValMailAddress implements Validator {
		
	
        /**
         * '.' is not listed, because the local part is split on dots before its characters are
         * checked.
         */
        private static ArrayList  inValidChars = new ArrayList();
	
        static {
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
		
        public boolean isValidChar(String c) {
	          if(inValidChars.contains(c))  return(false);
	          return(true);	
        }
	
	public boolean isValidLocalPart(String localPart) {
	          Character curMailChar;
      	          NonSyncStringBuffer lp = new NonSyncStringBuffer(localPart);
             	  char key;
              
                  for(int i=0; i<lp.length(); i++){ //check to see if each letter is printable ASCII and acceptable
                      key = lp.charAt(i);
           	      curMailChar = new Character(key);
                  // Only 33..126 passes, which is printable ASCII without space, and the character
                  // must also be absent from inValidChars.
                  if((key < 33) || (key > 126) || false == isValidChar(curMailChar.toString())) return(false);

               	}
	    //if for loop executed fully, letters are all acceptable
            return(true);
	}
	
	
	 //parses a proposed email address to check it's validity
	    public boolean validate(String proposedAddress) { 
		StringTokenizer tok;
		String lp;
		String oneword;				
		String dom;
			
		ValDomain vd = new ValDomain();
			
			//check to see if the address contains an @ that is not the first char
			int idx = proposedAddress.indexOf('@');
						
			if((idx == -1) || idx == 0) return false; //address has no @ or the first char was an @
			else { //split the address at the @ and go from there
		
			   int i=0;
			   int numperiods=0;
                           numperiods = proposedAddress.length()-1;

			if(numperiods >= 1){
			//make sure that the address does not have two consecutive dots
				if(proposedAddress.indexOf('.') > -1){
					i = proposedAddress.indexOf('.');
					// This scan covers the whole address, so ".." is rejected on either side of
					// the '@'.
					while( i < numperiods){
						if((proposedAddress.charAt(i) == '.') && (proposedAddress.charAt(i+1) == '.')){
							return(false);	
						}
						i++;
					}

				}
			}
						
					// The split is at the first '@'. A second '@' ends up in dom, which ValDomain
					// rejects because '@' is not in its character set.
					int atidx = proposedAddress.indexOf('@');
					lp = proposedAddress.substring(0,atidx); //retrieve everything up to the at
					if(lp.startsWith(".") || lp.endsWith(".")) return(false); //the localpart has an empty word
					dom = proposedAddress.substring(atidx+1, proposedAddress.length()); //retrieve everyting past the at	
					tok = new StringTokenizer(lp, ".");
					while(tok.hasMoreTokens()) {
						oneword = tok.nextToken();
						if(false == isValidLocalPart(oneword)) return(false); //the localpart contains invalid characters
					}
					
					if(false == vd.validate(dom)) return (false);
		       }
		     return true; //all checks passed	
	  } 
}
