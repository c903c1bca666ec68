/*
 * Accepts a string only when, ignoring case, it begins with "mailto:" and the lower-cased address
 * after those seven characters passes ValMailAddress.
 */
package com.sun.uwc.common.util;

public class ValMailTo implements Validator {
	
        public boolean validate(String proposedMailTo) {
		String sub1;  
		String sub2;
		int index;
		sub2 = proposedMailTo;
                sub2 = sub2.toLowerCase();
                
		index = sub2.indexOf("mailto:");
		if(index != 0) return(false);

		else if((index) == 0) {
		 	sub1 = sub2.substring(index+7,sub2.length());
			ValMailAddress vma = new ValMailAddress();
			if(false == vma.validate(sub1)) return(false);
			}
		return(true); 
        }		
}
