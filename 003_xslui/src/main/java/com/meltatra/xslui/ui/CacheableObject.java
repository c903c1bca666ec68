/*
 * Tracks when a cached object was loaded and whether it, or anything it was built from, has
 * changed since then. An object is a LEAF when it has no dependencies and reloads itself through
 * checkReloadLeaf, a COMPOSITE when it depends on other cached objects, or a LINK when it shares a
 * parent's object. dependsOn and setParent raise _lastLoaded to the newest dependency's stamp.
 * modifiedSince walks the dependencies down to the leaves, which may reload as a side effect.
 */
package com.meltatra.xslui.ui;

import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.util.Enumeration;
import java.util.Vector;

public abstract class
CacheableObject
{
    public static final int		LEAF = 1;
    public static final int		COMPOSITE = 2;
    public static final int		LINK = 3;

    /**
     * Milliseconds since the epoch; it stays 0 until first set.
     */
    private long			_lastLoaded = 0;
    private CacheableObject		_parent = null;
    private Object			_object = null;
    /**
     * Entries are only ever added; nothing removes them.
     */
    private Vector			_dependenceVector = null;
    protected XSLXMLLogHandler		_errorHandler = null;

    public
    CacheableObject(XSLXMLLogHandler errorHandler)
    {
	_lastLoaded = 0;
	_parent = null;
	_object = null;
	_dependenceVector = new Vector();

	_errorHandler = errorHandler;
    }

    public void
    setObject(Object object)
    {
	_object = object;
    }

    public Object
    getObject()
    {
	// A link returns its parent's current object, so it sees the parent's reloads.
	if ( _parent != null )
	{
	    return( _parent.getObject() );
	}

	return( _object );
    }

    public long
    getLastLoaded()
    {
	return( _lastLoaded );
    }

    public void
    setLastLoaded()
    {
	_lastLoaded = System.currentTimeMillis();
    }

    public void
    setParent(CacheableObject parentCO)
    {
	_parent = parentCO;
	// A link starts with its parent's stamp and then counts the parent as a dependency, so it is
	// never a LEAF.
	_lastLoaded = parentCO.getLastLoaded();

	dependsOn(parentCO);
    }

    public void
    dependsOn(CacheableObject cacheableObject)
    {
	_dependenceVector.add(cacheableObject);

	long	ioLastLoaded = cacheableObject.getLastLoaded();

	// Example: own stamp 1000 and dependency stamp 1500 give 1500; a dependency stamped 900 leaves
	// 1000.
	if ( ioLastLoaded > _lastLoaded )
	{
	    _lastLoaded = ioLastLoaded;
	}
    }

    public boolean
    isOutdated()
    throws XMLProcessingException
    {
	// For a leaf, modifiedSince has already reloaded a changed file and moved its stamp forward.
	// Only composites and links can therefore report outdated, meaning some leaf below was stamped
	// after this object's _lastLoaded.
	if ( !modifiedSince(_lastLoaded) )
	{
	    return( false );
	}

	if ( _dependenceVector.isEmpty() )
	{
	    // Any modification to a leaf is overridden by updating the
	    // timestamp
	    return( false );
	}

        return( true );
    }

    public boolean
    modifiedSince(long lastLoaded)
    throws XMLProcessingException
    {
	boolean		modified = false;

	if ( _dependenceVector.isEmpty() )
	{
	    // If we modified the original file
	    if ( checkReloadLeaf() )
	    {
		// We need to reset the lastLoaded stamp because changing the files will always trigger this part of the code
		setLastLoaded();
	    }

	    // Compare against the leaf's own timestamp
	    if ( lastLoaded < _lastLoaded )
	    {
		modified = true;
	    }
	}
	else
	{
            // Every dependency is checked without stopping at the first change, so each changed
            // leaf below gets its reload in the same pass.
            Enumeration ioEnumeration = _dependenceVector.elements();
            while ( ioEnumeration.hasMoreElements() )
            {
                CacheableObject	cacheableObject = (CacheableObject)ioEnumeration.nextElement();
                if ( cacheableObject.modifiedSince(lastLoaded) )
		{
		    modified = true;
		}
            }
	}

        return( modified );
    }

    abstract protected boolean
    checkReloadLeaf()
    throws XMLProcessingException;

    public int
    getType()
    {
	// The parent test comes first, so a link that also has other dependencies still reports LINK.
	if ( _parent != null )
	{
	    return( LINK );
	}
	else if ( _dependenceVector.isEmpty() )
	{
	    return( LEAF );
	}
	else
	{
	    return( COMPOSITE );
	}
    }

    public CacheableObject
    getParent()
    {
	return( _parent );
    }
}
