package com.meltatra.jato.view.event;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.command.CommandEvent;
import com.meltatra.jato.command.ExceptionCommandEvent;
import com.meltatra.jato.view.View;

import java.util.Map;

/**
 * The event generated when a validation exception occurs. This event
 * contains the target view and the list of values active at the time of
 * the exception.
 */
public class ValidationExceptionCommandEvent extends ExceptionCommandEvent
        implements CommandEvent {

    private View targetView;
    private Object[] values;

    /**
     * Constructs a ValidationExceptionCommandEvent object. It is marked
     * protected to facilitate subclassing.
     *
     * @param source the view object that initiated this event.
     */
    protected ValidationExceptionCommandEvent(Object source) {
        // An event built this way has a null target view and null values.
        super(source);
    }

    /**
     * Constructs a ValidationExceptionCommandEvent object. 
     *
     * @param source the object that originated the event
     * @param context the context of the current request
     * @param name the name of the command event
     * @param parameters the parameter collection for all command parameters
     * @param exception the exception thrown during execution of the event
     * @param targetView the target view of the exception.
     * @param values the list of values active at the time of the exception.
     */    
    public ValidationExceptionCommandEvent(Object source, RequestContext context, String name,
                                 Map parameters, Throwable exception,
                                 View targetView, Object[] values) {

        super(source, context, name, parameters, exception);
        this.targetView  = targetView;
        // The values array is kept by reference, so changes the caller makes to it later show
        // through getValues and toString.
        this.values = values;
    }

    /**
     * Returns the target view of the exception.
     *
     * @return the target view of the exception.
     */
    public View getTargetView() {
        return targetView;
    }
    /**
     * Returns the list of values active at the time of the exception.
     *
     * @return the list of values active at the time of the exception.
     */
    public Object[] getValues()  {
        return values;
    }

    /**
     * Returns a string representation of this object.
     *
     * @return a string representation of this object.
     */
    public String toString() {
        // toString renders the values through getValuesString, which shows a null values array
        // as "null".
        return "[" + super.toString() +
               ", targetView=" + getTargetView() +
               ", " + "values=" + getValuesString() +
               "]";
    }
    
    // Builds and returns a string representing the values of the object.
    private String getValuesString() {
        if (getValues() == null) {
            return "null";
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        // Elements are appended with no separator, so values {1, 2} render as "[12]", and a null
        // element appears as "null".
        for (int i = 0; i < getValues().length; i++) {
            buffer.append(getValues()[i]);
        }
        buffer.append("]");
        return buffer.toString();
    }
}
