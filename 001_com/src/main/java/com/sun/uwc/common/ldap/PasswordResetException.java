/*
 * Checked exception that LDAPUtil.authenticate throws, with no message, when a failed bind returns
 * a matching response control.
 */
package com.sun.uwc.common.ldap;

public class PasswordResetException extends Exception
{
    public PasswordResetException()
    {
        super();
    }

    public PasswordResetException(String message)
    {
        super(message);
    }
}
