/*
 * Turns a map of calendar users into dataset rows, one row per map value, for a JATO view to read.
 * setUsersHashMap stores the map. execute, or a direct call to retrieve, clears the model and
 * rebuilds every row from the stored map. Each value is a caret-separated string of user id, name
 * and an optional integer of permission bits. The bits become "true"/"false" strings in separate
 * fields, and the is*Selected methods read those fields back as booleans for the current row.
 */
package com.sun.uwc.calclient.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestParticipant;
import com.meltatra.jato.model.DatasetModel;
import com.meltatra.jato.model.DefaultModel;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.meltatra.jato.util.TypeConverter;
import com.sun.uwc.common.util.UWCLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class NewCalendarUserPermissionsModel extends DefaultModel implements DatasetModel, RequestParticipant
{
    
    /**
     * Single-bit masks tested against the third part of each user string, so several permissions
     * combine by OR into one integer.
     */
    private static final int PERMISSIONS_AVAILIBITY	= 0x1;
    private static final int PERMISSIONS_READ		= 0x2;
    private static final int PERMISSIONS_INVITE	= 0x4;
    private static final int PERMISSIONS_DELETE	= 0x8;
    private static final int PERMISSIONS_WRITE		= 0x10;
    
    // Field names
    public static final String FIELD_USER_ID		= "userID";
    public static final String FIELD_READ			= "read";
    public static final String FIELD_NAME			= "userName";
    public static final String FIELD_INVITE		= "invite";
    public static final String FIELD_DELETE		= "delete";
    public static final String FIELD_WRITE		= "write";
    public static final String FIELD_AVAILIBILTY	= "availiblity";
    /**
     * Values are expected to be Strings of the form id^name[^bits]; the keys are never read.
     */
    HashMap _users = null;
    RequestContext _reqCtx = null;
    private Logger _log = UWCLogger.getLogger("uwc.calclient.model");
    
    public void setRequestContext(RequestContext rctx)
    {
        _reqCtx = rctx;
    }
    
    public Object execute(ModelExecutionContext context) throws ModelControlException
    {
        return retrieve(context);
    }
    
    public Object retrieve(ModelExecutionContext context) throws ModelControlException
    {
        
        // Drops rows from any earlier call, so repeated retrieves do not pile up duplicate users.
        clear();
        // With no map set, the model stays empty rather than failing.
        if (_users == null)
        {
            return null;
        }
        
        // Iterate over the user hashmap and add each user to the dataset model
        Collection userDataset	= _users.values();
        Iterator tmpItr	= userDataset.iterator();
        
        beforeFirst();
        
        while (tmpItr.hasNext())
        {
            appendRow();
            
            String user = (String) tmpItr.next();
            _log.info(" retrieved user = " + user);
            // The caret is escaped because split takes a regular expression, where a bare ^ is an
            // anchor; each value needs at least an id and a name, or the index 1 read below fails.
            String[]  sparsedUser = user.split("\\^");
            int permissionValues = 0;
            // A missing bits part leaves every permission false; a non-numeric one throws
            // NumberFormatException out of retrieve.
            if(sparsedUser.length > 2)
                permissionValues = Integer.parseInt(sparsedUser[2]);
            
            setValue(FIELD_USER_ID,     sparsedUser[0]);
            setValue(FIELD_NAME,        sparsedUser[1]);
            // Each flag is set only if its bit is present, e.g. "u1^Ann^6" gives 6 = 0x2|0x4, so
            // read and invite are "true" and availability, delete and write are "false".
            setValue(FIELD_READ,        String.valueOf((PERMISSIONS_READ & permissionValues) == PERMISSIONS_READ));
            setValue(FIELD_INVITE,      String.valueOf((PERMISSIONS_INVITE & permissionValues) == PERMISSIONS_INVITE));
            setValue(FIELD_AVAILIBILTY, String.valueOf((PERMISSIONS_AVAILIBITY & permissionValues) == PERMISSIONS_AVAILIBITY));
            setValue(FIELD_DELETE,      String.valueOf((PERMISSIONS_DELETE & permissionValues) == PERMISSIONS_DELETE));
            setValue(FIELD_WRITE,       String.valueOf((PERMISSIONS_WRITE & permissionValues) == PERMISSIONS_WRITE));
            
        }
        
        // Rewinds the cursor so the caller's first next() lands on the first appended row.
        beforeFirst();
        return null;
    }
    
    public void setUsersHashMap(HashMap users)
    {
        _users = users;
    }
    
    public boolean isAvailibiltySelected()
    {
        return TypeConverter.asBoolean(getValue(FIELD_AVAILIBILTY));
    }
    
    public boolean isReadSelected()
    {
        return TypeConverter.asBoolean(getValue(FIELD_READ));
    }
    
    public boolean isInviteSelected()
    {
        return TypeConverter.asBoolean(getValue(FIELD_INVITE));
    }
    
    public boolean isWriteSelected()
    {
        return TypeConverter.asBoolean(getValue(FIELD_WRITE));
    }
    
    public boolean isDeleteSelected()
    {
        return TypeConverter.asBoolean(getValue(FIELD_DELETE));
    }
}
