/*
 * Shows one row per user in a tiled table of calendar permissions, reads the ticked boxes back,
 * and removes rows from a caller's map. Each child field is bound to the
 * NewCalendarUserPermissionsModel passed to the constructor. beginDisplay executes that model
 * before rendering. The begin*Display handlers then set each checkbox from the model's current
 * row. The delete and write boxes also get a click handler that carries the row's escaped user ID.
 * getUsers and deleteSelectedRows walk every row with the model cursor and rewind it afterwards,
 * so later iteration starts at the first row.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.util.TypeConverter;
import com.meltatra.jato.view.RequestHandlingTiledViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.html.CheckBox;
import com.meltatra.jato.view.html.HiddenField;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.calclient.model.NewCalendarUserPermissionsModel;
import com.sun.uwc.common.util.UWCLogger;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NewCalendarUserPermissionsTiledView extends RequestHandlingTiledViewBase {
    
    /**
     * Shared by all instances and set once, when the class loads. The INFO-level guards in
     * getUsers and deleteSelectedRows read it.
     */
    private static Logger _newCalendarLogger = null;
    static {
        _newCalendarLogger = UWCLogger.getLogger("uwc.calclient.view");
    }
    
    /**
     * Bit flags that are ORed into the per-user mask in getUsers. Each permission owns one bit, so
     * a mask can hold any mix of them.
     */
    private static final int PERMISSIONS_ALL = 0x000F;
    private static final int PERMISSIONS_NONE = 0x0000;
    private static final int PERMISSIONS_AVAILIBITY = 0x0001;
    private static final int PERMISSIONS_READ = 0x0002;
    private static final int PERMISSIONS_INVITE = 0x0004;
    private static final int PERMISSIONS_DELETE = 0x0008;
    private static final int PERMISSIONS_WRITE = 0x0010;
    
    /** The row selection checkbox child field */
    public static final String CHILD_PERMISSIONS_CHECKBOX = "userSelect";
    /**
     * Child names double as model field names in createChild and getUsers, so the model's data
     * must use the same keys.
     */
    public static final String CHILD_PERMISSIONS_USER_NAME = "userName";
    public static final String CHILD_PERMISSIONS_USER_ID = "userID";
    public static final String CHILD_PERMISSIONS_AVAILIBITY = "availibilty";
    public static final String CHILD_PERMISSIONS_READ = "read";
    public static final String CHILD_PERMISSIONS_INVITE = "invite";
    public static final String CHILD_PERMISSIONS_DELETE = "delete";
    public static final String CHILD_PERMISSIONS_WRITE = "write";
    public static final String CHILD_PERMISSIONS_HIDDEN_USER_ID = "userIDHidden";
    public static final String CHILD_PERMISSIONS_HIDDEN_USER_NAME = "userNameHidden";
    
    /**
     * Bound to every child and used as the primary model. getUsers and deleteSelectedRows fall
     * back to getPrimaryModel if this is null.
     */
    private NewCalendarUserPermissionsModel _userSelectedModel = null;
    
    /**
     * Creates the tiled view under the given parent, using the given
     * model as its primary model, and registers its children.
     */
    public NewCalendarUserPermissionsTiledView(View parent, String name, NewCalendarUserPermissionsModel userSelectedModel) {
        // The model must be stored before registerChildren runs, because createChild binds each
        // child to _userSelectedModel.
        super(parent, name);
        _userSelectedModel = userSelectedModel; 
        setPrimaryModel(_userSelectedModel);
        registerChildren();
    }
    
    /**
     * Registers the tiled display's children
     */
    protected void registerChildren() {
        registerChild(CHILD_PERMISSIONS_USER_NAME, StaticTextField.class);
        registerChild(CHILD_PERMISSIONS_USER_ID, StaticTextField.class);
        registerChild(CHILD_PERMISSIONS_AVAILIBITY, CheckBox.class);
        registerChild(CHILD_PERMISSIONS_CHECKBOX, CheckBox.class);
        registerChild(CHILD_PERMISSIONS_READ, CheckBox.class);
        registerChild(CHILD_PERMISSIONS_INVITE, CheckBox.class);
        registerChild(CHILD_PERMISSIONS_DELETE, CheckBox.class);
        registerChild(CHILD_PERMISSIONS_WRITE, CheckBox.class);
        registerChild(CHILD_PERMISSIONS_HIDDEN_USER_ID, HiddenField.class);
        registerChild(CHILD_PERMISSIONS_HIDDEN_USER_NAME, HiddenField.class);
        registerChild(CHILD_PERMISSIONS_CHECKBOX, CheckBox.class);
    }
    
    /**
     * Builds each registered child bound to the model field of the same name, with checkboxes
     * posting "true" or "false". Unknown names return null.
     */
    protected View createChild(String name) {
        if(name.equals(CHILD_PERMISSIONS_USER_NAME)) {
            return new StaticTextField(this,_userSelectedModel,CHILD_PERMISSIONS_USER_NAME,CHILD_PERMISSIONS_USER_NAME,"");
        } else if(name.equals(CHILD_PERMISSIONS_USER_ID)) {
            return new StaticTextField(this,_userSelectedModel,CHILD_PERMISSIONS_USER_ID,CHILD_PERMISSIONS_USER_ID,"");
        } else if(name.equals(CHILD_PERMISSIONS_CHECKBOX)) {
            return new CheckBox(this,_userSelectedModel,CHILD_PERMISSIONS_CHECKBOX,"true","false",false);
        } else if(name.equals(CHILD_PERMISSIONS_AVAILIBITY)) {
            return new CheckBox(this,_userSelectedModel,CHILD_PERMISSIONS_AVAILIBITY,"true","false",false);
        } else if(name.equals(CHILD_PERMISSIONS_READ)) {
            return new CheckBox(this,_userSelectedModel,CHILD_PERMISSIONS_READ,"true","false",false);
        } else if(name.equals(CHILD_PERMISSIONS_INVITE)) {
            return new CheckBox(this,_userSelectedModel,CHILD_PERMISSIONS_INVITE,"true","false",false);
        } else if(name.equals(CHILD_PERMISSIONS_DELETE)) {
            return new CheckBox(this,_userSelectedModel,CHILD_PERMISSIONS_DELETE,"true","false",false);
        } else if(name.equals(CHILD_PERMISSIONS_WRITE)) {
            return new CheckBox(this,_userSelectedModel,name,"true","false",false);
        } else if(name.equals(CHILD_PERMISSIONS_HIDDEN_USER_NAME)) {
            // The hidden fields carry the model's "userName" and "userID" values as form fields.
            // The visible static text fields do not post their values back.
            return new HiddenField(this,_userSelectedModel,CHILD_PERMISSIONS_HIDDEN_USER_NAME,"userName","");
        } else if(name.equals(CHILD_PERMISSIONS_HIDDEN_USER_ID)) {
            return new HiddenField(this,_userSelectedModel,CHILD_PERMISSIONS_HIDDEN_USER_ID,"userID","");
        }else {
            return null;
        }
    }
    
    /**
     * Overridden beginDisplay() method Executes and populates the
     * data model prior to display.
     */
    public void beginDisplay(DisplayEvent event)
    throws ModelControlException {
        // Fails early with a clear error, because execute below would otherwise throw a
        // NullPointerException.
        if(_userSelectedModel == null) {
            throw new ModelControlException("Primary model is null ");
        }
        // The model is executed with a null context before the superclass starts the tiled
        // display, so the rows exist when the tiles are rendered.
        _userSelectedModel.execute(null);
        super.beginDisplay(event);
    }
    
    /**
     * Ticks the availability box from the model's current row. Returning true lets the child
     * render.
     */
    public boolean beginAvailibiltyDisplay(ChildDisplayEvent event) {
        CheckBox ck = (CheckBox)getDisplayField(CHILD_PERMISSIONS_AVAILIBITY);
        boolean checked = _userSelectedModel.isAvailibiltySelected();
        ck.setChecked(checked);
        return true;
    }
    public boolean beginInviteDisplay(ChildDisplayEvent event) {
        CheckBox ck = (CheckBox)getDisplayField(CHILD_PERMISSIONS_INVITE);
        boolean checked = _userSelectedModel.isInviteSelected();
        ck.setChecked(checked);
        return true;
    }
    public boolean beginReadDisplay(ChildDisplayEvent event) {
        CheckBox ck = (CheckBox)getDisplayField(CHILD_PERMISSIONS_READ);
        boolean checked = _userSelectedModel.isReadSelected();
        ck.setChecked(checked);
        return true;
    }
    /**
     * Sets the delete box from the current row and adds an onClick that calls
     * deleteOrWriteSelected with the escaped user ID. The write handler below does the same.
     */
    public boolean beginDeleteDisplay(ChildDisplayEvent event) {
        CheckBox ck = (CheckBox)getDisplayField(CHILD_PERMISSIONS_DELETE);
        boolean checked = _userSelectedModel.isDeleteSelected();
        ck.setChecked(checked);
        // A null user ID is not an error here: escapeJavaScript turns it into the text "null"
        // through String.valueOf.
        String userID = (String)_userSelectedModel.getValue("userID");
        ck.setExtraHtml("onClick=\"javascript:deleteOrWriteSelected('"+escapeJavaScript(userID)+"')\"");
        return true;
    }
    public boolean beginWriteDisplay(ChildDisplayEvent event) {
        CheckBox ck = (CheckBox)getDisplayField(CHILD_PERMISSIONS_WRITE);
        boolean checked = _userSelectedModel.isWriteSelected();
        ck.setChecked(checked);
        String userID = (String)_userSelectedModel.getValue("userID");
        ck.setExtraHtml("onClick=\"javascript:deleteOrWriteSelected('"+escapeJavaScript(userID)+"')\"");
        return true;
    }
    
    /*
     * Encodes a value for use inside a single-quoted JavaScript string
     * within an HTML attribute.
     */
    private static String escapeJavaScript(String value) {
        // String.valueOf maps a null argument to the four characters "null", so the loop always
        // has a string to read.
        String s = String.valueOf(value);
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '@' || c == '.'
                    || c == '-' || c == '_') {
                buf.append(c);
            } else {
                String hex = Integer.toHexString(c);
                buf.append("\\u").append("0000".substring(hex.length())).append(hex);
            }
        }
        return buf.toString();
    }
    
    /*
     * Returns a map from user ID to "userID^userName^permissions",
     * where permissions is the bit mask of the checked permissions,
     * or null when the model has no rows.
     */
    public HashMap getUsers() throws ModelControlException {
        if(_userSelectedModel == null) {
            this._userSelectedModel =
                    (NewCalendarUserPermissionsModel)getPrimaryModel();
        }
        
        HashMap users = null;
        
        if(_newCalendarLogger.isLoggable(Level.INFO)) {
            _newCalendarLogger.info("NUM OF USER ROWS "+_userSelectedModel.getNumRows());
        }
        
        // An empty model gives null, not an empty map, so callers must check for null.
        if(_userSelectedModel.getNumRows() == 0) {
            return null;
        }
        
        int userCount = (_userSelectedModel.getNumRows());
        // Sizes the map above the row count so it need not rehash. For example, 4 rows give
        // ceil(5.0) = 5 buckets at load factor 0.95.
        int capacity = (int)Math.ceil(userCount * 1.25);
        users = new HashMap(capacity, (float).95);
        
        // Rewinds the cursor so next() starts at the first row, whatever position an earlier walk
        // left it in.
        _userSelectedModel.beforeFirst();
        
        int permissions = PERMISSIONS_NONE;
        while(_userSelectedModel.next()){
            if(_newCalendarLogger.isLoggable(Level.INFO)) {
                _newCalendarLogger.info("Inside  getSelectedRows");
            }
            // Each ticked box ORs in its bit. For example, read and delete ticked give 0x2 | 0x8 =
            // 10, so the value stored is "u1^Name^10".
            if(TypeConverter.asBoolean(_userSelectedModel.getValue(CHILD_PERMISSIONS_AVAILIBITY))) {
                permissions = (permissions | PERMISSIONS_AVAILIBITY);
            }
            if(TypeConverter.asBoolean(_userSelectedModel.getValue(CHILD_PERMISSIONS_READ))) {
                permissions = (permissions | PERMISSIONS_READ);
            }
            if(TypeConverter.asBoolean(_userSelectedModel.getValue(CHILD_PERMISSIONS_INVITE))) {
                permissions = (permissions | PERMISSIONS_INVITE);
            }
            if(TypeConverter.asBoolean(_userSelectedModel.getValue(CHILD_PERMISSIONS_DELETE))) {
                permissions = (permissions | PERMISSIONS_DELETE);
            }
            if(TypeConverter.asBoolean(_userSelectedModel.getValue(CHILD_PERMISSIONS_WRITE))) {
                permissions = (permissions | PERMISSIONS_WRITE);
            }
            if(_newCalendarLogger.isLoggable(java.util.logging.Level.INFO)) {
                _newCalendarLogger.info("ADDING USER ROW "+TypeConverter.asString(_userSelectedModel.getValue("userID")));
            }
            // Rows without a user ID are skipped. A repeated user ID overwrites the earlier entry,
            // so the last row for that ID wins.
            if(_userSelectedModel.getValue("userID") != null) {
                users.put(TypeConverter.asString(_userSelectedModel.getValue("userID")),TypeConverter.asString(_userSelectedModel.getValue("userID")) + "^" + TypeConverter.asString(_userSelectedModel.getValue("userName")) + "^" + permissions);
            }
            // Resets the mask for the next row. Without this, bits from one user would carry over
            // into the next.
            permissions = PERMISSIONS_NONE;
        }
        
        // Rewinds again so the next caller that walks the model starts from the first row.
        _userSelectedModel.beforeFirst();
        
        return users;
    }
    
    /* Removes the users of the selected rows from the given map
     * and returns the same map.
     */
    public HashMap deleteSelectedRows(HashMap newCalAddUsersSelectedUserNames) throws ModelControlException {
        if(_userSelectedModel == null) {
            _userSelectedModel = (NewCalendarUserPermissionsModel)getPrimaryModel();
        }
        
        // Walks every row from the start. Only rows whose selection checkbox posted true have
        // their user ID removed from the map.
        _userSelectedModel.beforeFirst();
        
        while(_userSelectedModel.next()){
            if(TypeConverter.asBoolean(_userSelectedModel.getValue(CHILD_PERMISSIONS_CHECKBOX))) {
                if(_newCalendarLogger.isLoggable(java.util.logging.Level.INFO)) {
                    _newCalendarLogger.info("Deleting User=" + _userSelectedModel.getValue("userID"));
                }
                // Removes the key taken directly from the model's userID value. A null map throws
                // a NullPointerException as soon as a selected row is found.
                newCalAddUsersSelectedUserNames.remove(_userSelectedModel.getValue("userID"));
            }
        }
        
        // Leaves the cursor rewound, as getUsers does. The same map object that was passed in is
        // returned, now changed.
        _userSelectedModel.beforeFirst();
        
        return newCalAddUsersSelectedUserNames;
    }
}
