package com.meltatra.xslui.tools;

import java.util.Vector;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;

/**
 * A Class describing a pool of LDAPConnections.
 * Supports having only one LDAP Server currently.
 * <p>
 * Example Usage:
 * <p>
 * LDAPConnection ld = pool.getConnection();      <br>
 *    if ( ld != null ) {                               <br>
 *       ld.search(); or ld.add(); etc.                     <br>
 *    }                                                 <br>
 *    pool.close(ld);
 *
 */
 
public class LDAPPool {

    private int _poolMin, _poolMax;
    private long _timeout;
    private String _host;
    private int    _port;
    private String _authdn;
    private String _authpw;
    private Vector _pool;
    private boolean _poolIsFull;
    private boolean _noPool;
    private int _ldapVersion;


    /**
     * Construct an LDAP Pool
     */

    public LDAPPool(int poolMin, int poolMax, int timeout,
                    String host, int port, String authdn, String authpw, int ldapVersion) throws LDAPException {

        // Min may be zero, but max must be at least min. A max of zero turns pooling off: each
        // request opens its own connection, and close disconnects it.
        if (poolMin < 0)
            throw new LDAPException("ConnectionPoolSize invalid:" + poolMin);
        else if (poolMax < poolMin )
            throw new LDAPException("ConnectionPoolSize invalid: max = " +
                                    poolMax + " < min = " + poolMin );

        _poolMin = poolMin;
        _poolMax = poolMax;
        if ( _poolMax == 0 )
            _noPool = true;
        // A negative timeout is taken as milliseconds and a positive one as seconds, e.g. 10 gives
        // 10000 ms and -500 gives 500 ms.
        if (timeout < 0)
            _timeout = - timeout;
        else
            _timeout = 1000*timeout;
        _host = host;
        _port = port;
        _authdn = authdn;
        _authpw = authpw;
        _ldapVersion = ldapVersion;
        _pool = new Vector();
        _poolIsFull = false;
        // Opens poolMin connections now, and any connect failure makes the constructor throw.
        try {
            setUpPool(_poolMin);
        } catch (LDAPException ex) {
            destroy();
            throw ex;
        }

    }

    /**
     * Get an LDAPConnection object.
     * If max size of pool reached and no available connection
     * in the pool, this blocks until
     * a valid connection is available or connection timed out.
     * <p>
     * Please use the method close(LDAPConnection ld) to release
     * the obaject to the pool.
     */

    public LDAPConnection getConnection() throws LDAPException {
        LDAPConnection ld = null;
        if (_noPool) {
            ld = new LDAPConnection();
            Long timeoutLong = new Long(_timeout );
            Integer timeout = new Integer((timeoutLong).intValue());
            ld.setOption(4, timeout);
            ld.connect(_ldapVersion, _host, _port, _authdn, _authpw);
        } else {
            boolean gotValidConn = false;
            synchronized(_pool) {
                // Waits on _pool, which close notifies. If the pool is still marked full after one
                // timed wait, this attempt is the last one and null may be returned.
                while(!gotValidConn) {
                    if( _poolIsFull == true) {
                        try {
                            // if waiting, wait until given Time Out
                            _pool.wait( _timeout );
                        } catch (InterruptedException ex) {}   
                        if ( _poolIsFull == true ) {
                            gotValidConn = true;
                        }
                    }
                    // When there is no idle connection and the pool is at max, this returns null
                    // and the pool is marked full.
                    ld = getConnFromPool();
                    if (ld != null) {
                        gotValidConn = true;
                        break;
                    }
                    _poolIsFull = true;
                }
            }
        }
        return ld;
    }

    /**
     * Get an LDAPConnection object.
     * If max size of pool reached and no available connection
     * returns Null. WOnt blocks for available connection at all.
     * <p>
     * Please use the method close(LDAPConnection ld) to release
     * the obaject to the pool.
     */

    public LDAPConnection getConnectionNoWait() throws LDAPException {
        LDAPConnection ld = null;
        if (_noPool) {
            ld = new LDAPConnection();
            Long timeoutLong = new Long(_timeout );
            Integer timeout = new Integer((timeoutLong).intValue());
            ld.setOption(4, timeout);
            ld.connect(_ldapVersion, _host, _port, _authdn, _authpw);
        } else {
            synchronized(_pool) {
                // While the pool is marked full, this returns null at once without trying the
                // pool.
                if( _poolIsFull == false) {
                        ld = getConnFromPool();
                }
            }
        }
        return ld;
    }

    /**
     * Return the LDAPConnection object to the pool.
     */ 


    public void close(LDAPConnection ld) {
        if(ld == null)
            return;

        if (_noPool) {
            try {
                ld.disconnect();
            } catch (LDAPException ex) {}
        } else {
            // Connections are matched by identity, and one that did not come from this pool is
            // ignored.
            int index = -1;
            for (int j = 0; j < _pool.size(); 
                 j++) {
                if (((LDAPConnectionObject)_pool.
                     elementAt(j)).getLDAPConn() == ld) {
                    index = j;
                    break;
                }
            }

            if (index != -1) {
                LDAPConnectionObject ldObj = (LDAPConnectionObject) 
                    _pool.elementAt( index );
                // Clearing the full flag and notifying wakes one thread waiting in getConnection.
                synchronized(_pool) {
                    ldObj.setInUse(false);
                    _poolIsFull = false;
                    _pool.notify();
                }
            }
        }
    }

    /**
     * Destroy the pool
     */ 


    public void destroy() {
        // Only idle connections are disconnected, but all entries, including those in use, are
        // dropped from the pool.
        synchronized (_pool) {
            for (int i = 0; i < _pool.size(); i++) {
                disconnect(
                           (LDAPConnectionObject)_pool.elementAt(i));
            }
            _pool.removeAllElements();
        }
    }

    // Returns connection from the pool
    private LDAPConnection getConnFromPool() throws LDAPException {
        // Callers hold the _pool lock. An idle connection is preferred; otherwise the pool grows
        // by one up to _poolMax, and otherwise null is returned.
        int poolSize = 0;
        LDAPConnection ld = null;
        LDAPConnectionObject ldObj = null;
        // Check with the vector whether we have connections
        // available already, check for the in use.

        poolSize = _pool.size();
        for (int i = 0; i < poolSize; i++) {
            LDAPConnectionObject tempObj = (LDAPConnectionObject) 
                _pool.elementAt(i);
            if (tempObj.isAvailable()) {
                ldObj = tempObj;
                break;
            }
        }
        if (ldObj == null && poolSize < _poolMax) {
            // none of them available.
            // so make a new one if available
            // Make another
            int index = addConnection(); // will do the Vector .addElement thing
            if (index >= 0) {
                ldObj = (LDAPConnectionObject)_pool.elementAt( index ); // and mark it in use
            }
        } 
        if (ldObj != null) {
            ldObj.setInUse(true);
            ld = ldObj.getLDAPConn();
        }
        // reconnect a pooled connection that has lost its connection
        if((ld != null) && (ld.isConnected() != true)) {
           try {
               ld.connect(_ldapVersion, _host, _port,_authdn, _authpw);
           } catch (LDAPException ex) {
               ldObj.setInUse(false);
               throw ex;
           }
        }
        return ld;
    }

    // Disconnects the connection held by an LDAPConnectionObject not in use.

    private void disconnect(LDAPConnectionObject ldConnObj) {
        // Connections in use are left alone.
        if (ldConnObj == null || !ldConnObj.isAvailable())
            return;
        LDAPConnection ldConn = ldConnObj.getLDAPConn();
        if ( ldConn != null && ldConn.isConnected() ) {
            try {
                ldConn.disconnect();
            } catch (LDAPException ex) {}
        }
        ldConnObj.setLDAPConn(null);
    }

    // Add a connection to the pool
    // Need to be called in a synchronized method.

    private int addConnection() throws LDAPException {
    // Returns the new connection's index, or -1 if the pool did not grow to the requested size.
    int setSize = _pool.size()+1;
    setUpPool( setSize );
    int index = -1;
    if ( setSize == _pool.size() ) {
        index = setSize-1;
    }
    return index;
    }

    private void setUpPool(int size) throws LDAPException {
        while (_pool.size() < size) {
            LDAPConnectionObject ldObj = new LDAPConnectionObject();
            /*** Create a new LDAPConnection and save it */
            LDAPConnection ld = new LDAPConnection();
            Long timeoutLong = new Long(_timeout );
            Integer timeout = new Integer((timeoutLong).intValue());
            ld.setOption(4, timeout);

            ld.connect(_ldapVersion, _host, _port, _authdn, _authpw);
            ldObj.setLDAPConn(ld);
            ldObj.setInUse(false);
            _pool.addElement(ldObj);
        }
    }

    /**
     * Pairs a connection with an in-use flag, which is set when the connection is handed out and
     * cleared on close.
     */
    class LDAPConnectionObject {

        private LDAPConnection ld;
        private boolean inUse;

        LDAPConnectionObject() {
        }

        LDAPConnection getLDAPConn() {
            return ld;
        }

        void setLDAPConn(LDAPConnection newLd) {
            ld = newLd;
        }


        void setInUse(boolean value) {
            inUse = value;
        }

        // true if the connection is not in use
        boolean isAvailable() {
            return (!inUse);
        }
    }

}
