/*
 * Model exception that can carry an integer reason code alongside the message and cause;
 * constructors given no reason leave the code at 0.
 */
package com.sun.uwc.common.model;

import com.meltatra.jato.model.ModelControlException;

public class UWCModelControlException extends ModelControlException
{

    private int _reason = 0;

    public UWCModelControlException() {
	super();
    }

    public UWCModelControlException(String str) {
	super(str);
    }

    public UWCModelControlException(Throwable ex) {
	super(ex);
    }

    public UWCModelControlException(String str, Throwable ex) {
	super(str, ex);
    }

    public UWCModelControlException(int reason) {
	super();
	_reason = reason;
    }

    public UWCModelControlException(int reason, String str) {
	// Delegates to the message constructor first, because a this() call must be the first
	// statement, then records the reason.
	this(str);
	_reason = reason;
    }

    public int getReason() {
	return _reason;
    }
}
