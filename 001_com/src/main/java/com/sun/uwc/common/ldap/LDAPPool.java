package com.sun.uwc.common.ldap;

import java.util.ArrayList;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPRebind;

/**
 * LDAP connection pool for one host: opens min connections up front, grows by one up to max, and
 * with max 0 opens a new connection per request.
 */
public class LDAPPool {

    private int _poolMin;
    private int _poolMax;
    private long _timeout;
    private String  _host;
    private int _port;
    private String _authdn;
    private String _authpw;
    private ArrayList _pool;	// pool of connections
    private boolean _poolIsFull; // set to true when all objects in pool are in use
    private boolean _noPool;     // true if no pool should be used
    private int _ldapVersion;   //LDAP protocol version

    
    private boolean _enablessl = false;

    public LDAPPool(int min, int max, int timeout, String host, int port, 
                    String authdn, String authpw,int ldapVersion)
	throws LDAPException {
	this(min, max, timeout, host, port, authdn, authpw, ldapVersion, false);
    }

    public LDAPPool(int min, int max, int timeout, String host,
         int port, String authdn, String authpw,int ldapVersion, boolean enablessl)
      throws LDAPException {
	 // min must be at least 0 and max at least min; max 0 turns pooling off.
	 if (min < 0) {
	     throw new LDAPException("ConnectionPoolSize invalid:"+min);
	 }
	 if (max < min) {
	     throw new LDAPException("ConnectionPoolSize invalid: max = " + max + " < min = " + min);
	 }
	
	 _poolMin = min;
     _poolMax = max;
	    
     // no connection pooling 
     if (_poolMax == 0) {
	     _noPool = true;
     }

     // negative timeout is taken as milliseconds, otherwise as seconds
     if (timeout < 0) {
	     _timeout = -timeout;
     } else {
	     _timeout =  timeout*1000;
     }
     
     _host = host;
     _port = port;
     _authdn = authdn;
     _authpw = authpw;
     _ldapVersion = ldapVersion;
     
     _enablessl = enablessl;
     _pool = new ArrayList();
     
     _poolIsFull = false;

     // Connects min connections now, so a bad host or bad credentials fail the constructor.
     try {
         setUpPool(_poolMin);
     } catch (LDAPException e) {
         destroy();
         throw e;
     }
    }


    private void disconnect(LDAPConnectionObject pconn) {
        if (pconn != null) {
            // Only connections not in use are disconnected; the entry loses its connection either
            // way only when available.
            if (pconn.isAvailable()) {
                LDAPConnection ld = pconn.getLDAPConn();
                if (ld != null && ld.isConnected()) {
                    try {
                        ld.disconnect();
                    } catch (LDAPException  e) {
                        // ignore exception happened on disconnect
                    }
                }
                pconn.setLDAPConn(null);
            }
        }
    }

    /**
     * This method returns a connection from the pool.
     * 1. look for an available conn object in the pool
     * 2. if not one is available, try to grow the pool
     * 3. if the pool can not be grown, wait for one to become available (based on timeout)
     * Without pooling a new connection is created.
     */
    public LDAPConnection
    getConnection() 
    throws LDAPException {
        LDAPConnection ld = null;
        if (_noPool == false) {
            boolean timedOut = false;
            // While the pool is marked full, waits up to _timeout for close() to notify, then
            // makes one last attempt; if that also fails null is returned.
            while (!timedOut) {
                synchronized (_pool) {
                        // See if the pool is full right now
                        if (_poolIsFull) {
                            // Wait if we have to, to see if one opens up
                            try {
                                // A timeout of 0 makes wait block until notified; an interrupt
                                // just ends the wait early.
                                _pool.wait(_timeout);
                            } catch (InterruptedException e) {
                            }

                            if (_poolIsFull) {
                                    timedOut = true;
                                   
                            }
                        }	
                            	ld = getConnFromPool();
                                if (ld == null)	{
                                    _poolIsFull = true;
                                } else {
                                	return ld;
                                }
                            
                }
            }
            return ld;
        }
        else {
			// Without pooling each call opens a fresh connection, which close() later disconnects.
			ld = new LDAPConnection();
            Long longTimeout = new Long(_timeout);
            int intTimeout = longTimeout.intValue();
            Integer limitTimeOut = new Integer(intTimeout);
            ld.setOption(4,limitTimeOut);
            LDAPRebind rebindObj = null;
            rebindObj = new LDAPRebindImpl(_authdn,_authpw);
            ld.setOption(8,
                new Boolean(true));
			ld.setOption(9, rebindObj);
            
			ld.connect(_ldapVersion,_host,_port,_authdn,_authpw);

			return ld;
        }
    }

    public LDAPConnection
    getConnectionNoWait() 
    throws LDAPException {
    	LDAPConnection ld = null;

        if (_noPool == false) {
            synchronized (_pool) {
                // Never waits: returns null when the pool is marked full or cannot grow.
                if (!_poolIsFull) {
                    ld = getConnFromPool();
                }
            }
        } else {
             // No pooling: create a new LDAPConnection
    		 ld = new LDAPConnection();
             Long longTimeout = new Long(_timeout);
             int intTimeout = longTimeout.intValue();
             Integer limitTimeOut = new Integer(intTimeout);
             ld.setOption(4,limitTimeOut);
             LDAPRebind rebindObj1 = null;
             rebindObj1 = new LDAPRebindImpl(_authdn,_authpw);
             ld.setOption(8,
                new Boolean(true));
             ld.setOption(9, rebindObj1);
             ld.connect(_ldapVersion,_host,_port,_authdn,_authpw);
        }
        return ld;
    }

    /**
     * This method returns a connection to the pool of available connections.  Without
     * pooling, the connection is disconnected instead.
     */
    public void
    close(LDAPConnection ld) {

    	// A null connection is ignored.
    	if(ld == null) {
            return ;
    	}
       
        if (_noPool == false) {
        	synchronized(_pool) {
        	int index = -1;

        	// Find the pconn and mark it as available
        	for(int i=0; i<_pool.size(); i++) {
    			// Matched by identity, so a connection not taken from this pool is ignored.
    			if( ((LDAPConnectionObject) _pool.get(i)).getLDAPConn() == ld) {
                    index = i;
                    break;
    			}
        	}

        	if(index != -1) {
                LDAPConnectionObject pconn = (LDAPConnectionObject) _pool.get(index);
        		synchronized(_pool) {
        			pconn.setInUse (false);

        			// Even if there was no room before, there should be now
        			_poolIsFull = false;

        			// This marks the connection as being available, and notifies any waiting threads
        			_pool.notify();
        		}
        	}
        	}
        } else {
        	try {
				ld.disconnect();
		    } catch (LDAPException e) {
			}
        }

		return;
    }

    /**
     * This method destroys all the connections in the pool and empties it
     */
    public void
    destroy() {
    	// All entries are dropped from the list, though only those not in use are disconnected
    	// first.
    	synchronized(_pool) {
    		for(int i = 0; i < _pool.size (); i++) {
                	disconnect ((LDAPConnectionObject) _pool.get(i));
             }
    		// Cleanup
    		_pool.clear();
    	}
    }


    /**
     * This method gets an existing connection from the pool or creates a new one if
     * the pool hasn't grown beyond it's configuration maximum
     */
    private LDAPConnection
    getConnFromPool () 
    throws LDAPException {
    	LDAPConnectionObject pconn = null;
        LDAPConnection ld = null;
        int length = _pool.size ();

        // see if we already have a free connection we can use
        for (int i=0; i < length; i++) {
            LDAPConnectionObject cur=(LDAPConnectionObject) _pool.get (i);	
            if (cur.isAvailable()) {
                pconn = cur;
                break;
            }
        } 

        // Grow the pool if it is not yet at its maximum
        if (pconn == null && length < _poolMax) {
			int index  = addConnection ();

			if (index >= 0) {
				pconn = (LDAPConnectionObject) _pool.get (index);
                }
        }

        if (pconn != null) {
            pconn.setInUse(true);
            ld = pconn.getLDAPConn();
        }

       	//We need to reconnect as the user connection is disconnected.
        if(ld != null) {
            if(!ld.isConnected()) {
                LDAPRebind rebindObj = new LDAPRebindImpl(_authdn,_authpw);
                ld.setOption(8,
                    new Boolean(true));
                ld.setOption(9, rebindObj);
                try {
                    ld.connect(_ldapVersion,_host,_port,_authdn,_authpw);
                } catch (LDAPException e) {
                    pconn.setInUse(false);
                    throw e;
                }
            }
        }
        return ld;
    }

    /**
     * This function grows the pool by one, creating a new connection in the process.
     * Returns the index of the new connection, or -1 if none was added.
     */
    private int
    addConnection ()
    throws LDAPException {
    	int	index	= -1;
    	// Asks for one more entry than now: with 3 entries setUpPool(4) is called, and index 3 is
    	// returned only if the size became exactly 4.
    	int	length 	= _pool.size() + 1;

    	// See if the pool has room to grow
    	setUpPool (length);

    	// See if this is our connection
    	if (length == _pool.size()) {
    		index = length - 1;
            }
    	
        
    	return index;
    }

    /**
     * This is the function that actually gets called to setup new connections
     */
    private void
    setUpPool( int minSize )
	throws LDAPException {
    	LDAPConnection ld;
    	LDAPRebind rebindObj = null;

    	// Opens connections until the size reaches minSize; a connect failure throws, keeping the
    	// ones already added.
    	while( _pool.size() < minSize ) {
             LDAPConnectionObject	tempObj = new LDAPConnectionObject();
    	     ld = new LDAPConnection();
             rebindObj = new LDAPRebindImpl(_authdn,_authpw);
             Long limitTimeout = new Long(_timeout);
             int intTimeout = limitTimeout.intValue();
             Integer lTimeout = new Integer(intTimeout);
             ld.setOption(4,lTimeout);
             ld.setOption(8, new Boolean(true));
             ld.setOption(9, rebindObj);
             ld.connect(_ldapVersion,_host,_port,_authdn,_authpw);
             tempObj.setLDAPConn(ld);
             tempObj.setInUse(false);
             _pool.add(tempObj);
    	}
    	
    }



    /**
     * Pairs a connection with an in-use flag; a new object starts as not in use.
     */
    class LDAPConnectionObject {

    	private LDAPConnection ld;
    	private boolean inUse;

		LDAPConnection getLDAPConn () {
			return ld;
		}

		void setLDAPConn (LDAPConnection ld) {
			this.ld = ld;
		}

		void setInUse (boolean inUse) {
			this.inUse = inUse;
		}

		boolean isAvailable () {
			return !inUse;
		}
    }
}
