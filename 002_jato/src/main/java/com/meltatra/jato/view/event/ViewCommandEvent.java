package com.meltatra.jato.view.event;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.command.SimpleCommandEvent;
import com.meltatra.jato.view.ViewInvocation;

import java.util.Map;

/**
 * A command event carrying the view invocation that generated it.
 */
public class ViewCommandEvent extends SimpleCommandEvent {
    private ViewInvocation invocation;

    /**
     * Constructs a ViewCommandEvent object. It is marked protected to
     * facilitate subclassing.
     *
     * @param source the object that originated the event
     */
    protected ViewCommandEvent(Object source) {
        // An event built this way has a null invocation.
        super(source);
    }

    /**
     * Constructs a ViewCommandEvent object.
     *
     * @param source the object that originated the event
     * @param context the context of the current request
     * @param name the name of the event used to trigger the command
     * @param parameters the parameter collection for all command parameters
     * @param invocation the view invocation information used to generate the
     *     command event
     */    
    public ViewCommandEvent(Object source, RequestContext context, String name,
                                 Map parameters,
                                 ViewInvocation invocation) {

        super(source, context, name, parameters);
        // The invocation is stored without a check, so a null one is printed as "invocation=null"
        // by toString.
        this.invocation = invocation;
    }

    /**
     * Returns the view invocation information used to generate the command
     * event.
     *
     * @return the view invocation information used to generate the command
     *     event.
     */
    public ViewInvocation getInvocation() {
        return invocation;
    }

    /**
     * Returns a string representation of this object.
     *
     * @return a string representation of this object.
     */
    public String toString() {
        return "[" + super.toString() + 
               ", invocation=" + getInvocation() +
               "]";
    }
}
