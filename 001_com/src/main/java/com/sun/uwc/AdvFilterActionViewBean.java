/*
 * Edits the advanced mail filter action that forwards mail to a mobile address. beginDisplay loads
 * the mail filter model on first use. When the model already holds advanced actions, it checks the
 * forward box and fills the address from the first action. On OK, handleOkClickRequest builds one
 * "redirect" FilterAction from the address if the box is checked, or passes null if not, and
 * stores it in the model. It then sets closeMe to "true" and forwards to the parent view bean.
 * Both methods share the model field, which is fetched lazily.
 */
package com.sun.uwc;

import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.BasicBooleanDisplayField;
import com.meltatra.jato.view.BasicCommandField;
import com.meltatra.jato.view.BasicDisplayField;
import com.meltatra.jato.view.BasicViewBean;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.model.FilterAction;
import com.sun.uwc.common.model.MailFilterModel;
import com.sun.uwc.common.util.UWCLogger;

import java.util.Vector;
import java.util.logging.Logger;

public class AdvFilterActionViewBean extends BasicViewBean {
    
    public static final String CHILD_MOBILE_FWD_ACTION = "mobileFwdAction";
    public static final String CHILD_MOBILE_ADDRESS = "mobileAddress";
    public static final String CHILD_CLOSE_ME = "closeMe";
    public static final String CHILD_OK_CLICK = "OkClick";
    
    
    /**
     * Fetched lazily on first use and then reused by this instance. If fetching throws, the
     * exception is passed on to the caller and the field stays null.
     */
    private MailFilterModel model;
    private static Logger _logger = null;
    
    static {
        // This logger uses the "uwc.mail.options" category. It is set once when the class loads
        // and shared by all instances.
        _logger = UWCLogger.getLogger("uwc.mail.options");
    }
    
    /** Creates new AdvFilterActionViewBean */
    public AdvFilterActionViewBean() {
        setDefaultDisplayURL("/uwc/common/AdvFilterAction.jsp");
        registerChildren();
        // The model is not fetched here; it stays null until a display or an OK request needs it.
        model = null;
        
    }
    
    private void registerChildren() {
        // Each child class is loaded on first use and cached in a static field; closeMe and
        // mobileAddress share basicDisplayFieldClass.
        registerChild(CHILD_MOBILE_FWD_ACTION, basicBooleanDisplayFieldClass == null ? (basicBooleanDisplayFieldClass = AdvFilterActionViewBean.loadClass("com.meltatra.jato.view.BasicBooleanDisplayField")) : basicBooleanDisplayFieldClass);
        registerChild(CHILD_MOBILE_ADDRESS, basicDisplayFieldClass == null ? (basicDisplayFieldClass = AdvFilterActionViewBean.loadClass("com.meltatra.jato.view.BasicDisplayField")) : basicDisplayFieldClass);
        registerChild(CHILD_CLOSE_ME, basicDisplayFieldClass == null ? (basicDisplayFieldClass = AdvFilterActionViewBean.loadClass("com.meltatra.jato.view.BasicDisplayField")) : basicDisplayFieldClass);
        registerChild(CHILD_OK_CLICK, basicCommandFieldClass == null ? (basicCommandFieldClass = AdvFilterActionViewBean.loadClass("com.meltatra.jato.view.BasicCommandField")) : basicCommandFieldClass);
        
    }
    
    protected View createChildReserved(String name) {
        if (name.equals(CHILD_MOBILE_FWD_ACTION)) {
            BasicBooleanDisplayField child = new BasicBooleanDisplayField(this, CHILD_MOBILE_FWD_ACTION);
            child.setTrueValue("Forward to mobile address:");
            return child;
        }
        else
            
            if (name.equals(CHILD_MOBILE_ADDRESS)) {
            BasicDisplayField child = new BasicDisplayField(this, CHILD_MOBILE_ADDRESS);
            return child;
            
        }
        else
            
            if (name.equals(CHILD_CLOSE_ME)) {
            // closeMe starts with no value; handleOkClickRequest sets it to "true" after saving.
            BasicDisplayField child = new BasicDisplayField(this, CHILD_CLOSE_ME);
            return child;
            
        } else if (name.equals(CHILD_OK_CLICK)) {
            BasicCommandField child = new BasicCommandField(this, CHILD_OK_CLICK);
            return child;
        }
        // Names not handled here go to the superclass.
        return super.createChildReserved(name);
    }

    public BasicBooleanDisplayField getMobileFwdActionChild() {
        return (BasicBooleanDisplayField)getChild(CHILD_MOBILE_FWD_ACTION);
    }

    public BasicDisplayField getMobileAddressChild() {
        return (BasicDisplayField)getChild(CHILD_MOBILE_ADDRESS);
    }
    
    public BasicDisplayField getCloseMeChild() {
        return (BasicDisplayField)getChild(CHILD_CLOSE_ME);
    }
    
    public BasicCommandField getOkClickChild() {
        return (BasicCommandField)getChild(CHILD_OK_CLICK);
    }
    
    public void handleOkClickRequest(RequestInvocationEvent event) throws Exception {
        // The model is fetched here only if beginDisplay has not already fetched it on this
        // instance.
        if (model == null)
        {
            try {
                _logger.info("advAct:okclick:setting model first time");
                model = UWCUserHelper.getMailFilterModel(getRequestContext());
            } catch (Exception ee) {
                throw ee;
            }
        }
        
        Vector v = null;
        // When the box is unchecked, v stays null and the model receives null; beginDisplay treats
        // a null vector as no forward. For example, a checked box with address x gives a
        // one-element vector holding FilterAction("redirect", x).
        if (getDisplayFieldBooleanValue(CHILD_MOBILE_FWD_ACTION)) {
             v = new Vector();
             String mobileAdd = (String)getMobileAddressChild().getValue();
             v.add(
                 new FilterAction("redirect", 
                     mobileAdd));
        }                    
        
        model.setAdvancedActions(v);    
        // closeMe is set to "true" before the parent view bean is forwarded to.
        getCloseMeChild().setValue("true");
        this.getParentViewBean().forwardTo(getRequestContext());
    }
    
    public void beginDisplay(DisplayEvent event)
    throws ModelControlException {

        if (model == null)
        {
            try {
                _logger.info("advAct:okclick:setting model first time");
                model = UWCUserHelper.getMailFilterModel(getRequestContext());
            } catch (Exception ee) {
                throw ee;
            }
        }

        // Only the first element is read, and it is cast to FilterAction; its argument is taken as
        // the mobile address. A null vector leaves both children as they are.
        Vector v = model.getAdvancedActions();
        if (v != null) {
                this.getMobileFwdActionChild().setState(true);
                FilterAction act = (FilterAction)(v.elementAt(0));
                String mobileAdd = act.getArgument();            
                this.getMobileAddressChild().setValue(mobileAdd);            
        }
    }
    
    /**
     * A missing class becomes a NoClassDefFoundError, which is unchecked.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    static Class basicDisplayFieldClass;
    static Class basicBooleanDisplayFieldClass;
    static Class basicCommandFieldClass;
}
