/*
 * Contract shared by the validators: validate says whether the given string is acceptable.
 */
package com.sun.uwc.common.util;

public interface Validator {
	public boolean validate(String proposedToken);
}
