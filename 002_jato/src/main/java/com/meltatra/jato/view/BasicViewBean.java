package com.meltatra.jato.view;

import com.meltatra.jato.command.Command;
import com.meltatra.jato.command.CommandDescriptor;
import com.meltatra.jato.command.CommandException;
import com.meltatra.jato.command.CommandFactory;
import com.meltatra.jato.util.WrapperRuntimeException;
import com.meltatra.jato.view.event.ValidationExceptionCommandEvent;

/**
 * A <code>ViewBeanBase</code> that can route validation exceptions
 * to a configurable command handler.
 */
public class BasicViewBean extends ViewBeanBase
{
    /**
     * Null means validation exceptions go to the superclass handling.
     */
    private CommandDescriptor validationExceptionHandler;

    /**
     * Returns the validation exception handler command descriptor of this
     * ViewBean.
     *
     * @return the validation exception handler command descriptor of this
     *      ViewBean
     */
    public CommandDescriptor getValidationExceptionHandler()
    {
        return validationExceptionHandler;
    }

    /**
     * Sets the validation exception handler command descriptor of this ViewBean.
     *
     * @param validationExceptionHandler the new validation exception
     *      handler command descriptor for this ViewBean
     */
    public void setValidationExceptionHandler(CommandDescriptor validationExceptionHandler)
    {
        this.validationExceptionHandler = validationExceptionHandler;
    }

    /**
     * This method is invoked when a store values operation on the model
     * throws a ValidationException.
     * It will execute the command of the value returned by
     * {@link #getValidationExceptionHandler()} if there is one, otherwise
     * it calls the super's onValidationException() method.
     *
     * @param invokingDisplayField the <code>DisplayField</code>
     * that invoked the Model's <code>setValue()</code> and failed
     * @param attemptedValues the attempted values
     * @param e the <code>ValidationException</code> thrown by the model
     */
    protected void onValidationException(DisplayField invokingDisplayField, Object[] attemptedValues,
                                         RuntimeException e)
    {
        // The descriptor's own command is used first. If it has none, an instance is created from
        // its command class. If neither yields a command, control falls through to the superclass.
        if(getValidationExceptionHandler() != null)
        {
            CommandDescriptor cd = getValidationExceptionHandler();
            Command command = cd.getCommand();

            // If no command, create a new instance
            if(command == null)
            {
                command = CommandFactory.getCommand(cd.getCommandClass());
            }

            // Execute the command handler
            if(command != null)
            {
                try
                {
                    command.execute(new ValidationExceptionCommandEvent(
                                    this,
                                    getRequestContext(),
                                    cd.getOperationName(),
                                    cd.getParameters(),
                                    e,
                                    invokingDisplayField,
                                    attemptedValues));
                }
                catch(CommandException ce)
                {
                    // The method declares no checked exceptions, so a CommandException is wrapped.
                    // The original validation exception is passed along with it.
                    throw new WrapperRuntimeException(
                    "Exception executing" +
                    "validation command handler", ce, new Throwable[]
                    {
                        e
                    });
                }

                // Returning here keeps the superclass handling from also running once a handler
                // has run.
                return;
            }
        }

        // Otherwise, call super's implementation
        super.onValidationException(invokingDisplayField, attemptedValues, e);
    }
}
