/*
 * Wraps one LDAP directory entry found for a logged-in user and answers identity questions from
 * its attributes. Single-valued lookups go through getUserAttrib, which returns the first string
 * value. The preferred language falls back from the entry to the Domain object and then to "en".
 * The domain name comes from the Domain object when one was given, else from the string passed to
 * the constructor. The password is only what setPassword stored.
 */
package com.meltatra.xslui.auth;

import java.util.Enumeration;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPEntry;

public class LDAPUserSession implements UserSession {

	/**
	 * getDN and both attribute getters dereference this entry without a null check, so every
	 * constructor must receive a non-null entry.
	 */
	private LDAPEntry _ldapEntry=null;
	private Domain _domain=null;
	private String _domainStr=null;
	private String _password=null;

	public static final String UID="uid";
	public static final String PREFERREDLANGUAGE="preferredLanguage";
	public static final String DEFAULTLANGUAGE="en";

	public LDAPUserSession(LDAPEntry entry, Domain domain) {
		_ldapEntry=entry;
		_domain=domain;
	}

	/**
	 * With only a domain string there is no Domain object, so getPreferredLanguage goes straight
	 * from the user's own attribute to the "en" default.
	 */
	public LDAPUserSession(LDAPEntry entry, String domain) {
		_ldapEntry=entry;
		_domainStr=domain;
	}

	public LDAPUserSession(LDAPEntry entry) {
		_ldapEntry=entry;
	}

	public String getUserId() {
		return getUserAttrib(UID);
	}

	public String getDomain() {
		if(_domain!=null) return _domain.getDomainName();
		else return _domainStr;
	}

	public String getPreferredLanguage() {
		String prefLang=getUserAttrib(PREFERREDLANGUAGE);
		if(prefLang==null && _domain!=null) {
			prefLang=_domain.getAttribute(PREFERREDLANGUAGE);
		}
		if(prefLang==null)
			prefLang=DEFAULTLANGUAGE;
		return prefLang;
	}

	public String getDN() {
		return _ldapEntry.getDN();
	}

	public String getUserAttrib(String attribName){
		if(attribName == null) return null;
		LDAPAttribute currAttrib=_ldapEntry.getAttribute(attribName);
		if (currAttrib!=null){
			Enumeration allValues=currAttrib.getStringValues();
			// An attribute that is present but has no values is treated the same as a missing
			// attribute.
			if(!allValues.hasMoreElements()) return null;
			return (String)allValues.nextElement();
		} else return null;
	}

	public String[] getUserAttribs(String attribName){
		if(attribName == null) return null;
		LDAPAttribute currAttrib=_ldapEntry.getAttribute(attribName);
		if (currAttrib!=null)
			return currAttrib.getStringValueArray();
		else return null;
	}

	public void setPassword(String password) {
		_password=password;
	}

	public String getPassword() {
		return _password;
	}
}
