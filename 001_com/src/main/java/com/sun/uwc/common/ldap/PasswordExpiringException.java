/*
 * Checked exception that LDAPUtil.authenticate throws when a response control's OID matches, with
 * that control's value as message.
 */
package com.sun.uwc.common.ldap;

public class PasswordExpiringException extends Exception
{
    public PasswordExpiringException()
    {
        super();
    }

    public PasswordExpiringException(String message)
    {
        super(message);
    }
}
