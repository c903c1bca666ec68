package com.meltatra.jato.view;

import com.meltatra.jato.model.ValidationException;
import com.meltatra.jato.util.validation.ValidationError;
import com.meltatra.jato.util.validation.Validator;

import java.util.LinkedList;
import java.util.List;

/**
 * A field that may be associated with a validator.  Uses its associated
 * validator to set the value on its associated model.
 *
 * @see View
 * @see ViewBase
 * @see Validator
 * @see ValidatingView
 */
public class ValidatingDisplayField extends BasicDisplayField
    implements ValidatingView {

    ////////////////////////////////////////////////////////////////////////////
    // Instance variables
    ////////////////////////////////////////////////////////////////////////////

    // the Validator for this component
    private Validator validator;

    // the validation failure message
    private Object validationFailureMessage;

    // the failed values
    private Object[] invalidValues;

    // the validation errors
    private ValidationError[] errors;

    // indicated whether the view's validation failure message is to be
    // displayed or not
    private boolean showFailureMessage = true;


    ////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////

    /**
     *  Constructs a ValidatingDisplayField instance with the specified parent
     *  View and name.
     *
     *  @param parent the parent View
     *  @param name the name of the view
     */
    public ValidatingDisplayField(View parent, String name) {
        // superclass constructor
        super(parent, name);

        // enforce parent requirements
        View view = parent;

        // while the top of the parent hierarchy has not been reached
        while (view != null) {
            // The whole ancestor chain is checked, not just the direct parent, so a TiledView or
            // TreeView anywhere above rejects the field. The check starts at the parent, so this
            // field's own type is never tested.
            if ( view instanceof TiledView || view instanceof TreeView ) {
                throw new IllegalArgumentException(
                    "This component cannot be placed inside a container of " +
                    "type " + TiledView.class.getName() + " or " +
                    TreeView.class.getName());
            }

            // get the parent
            view = view.getParent();
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    // Validation support
    ////////////////////////////////////////////////////////////////////////////

    /**
     *  Returns the Validator for this field.
     *
     *  @return Validator the Validator for this field
     */
    public Validator getValidator() {
        return validator;
    }

    /**
     *  Sets the Validator for this field.
     *
     *  @param v the Validator for this field
     */
    public void setValidator(Validator v) {
        validator = v;
    }

    /**
     *  Returns <code>true</code> if this validation failure message for this
     *  view is to be displayed; <code>false</code> if not.
     *
     *  @return boolean<code>true</code> if this validation failure message for
     *      this view is to be displayed; <code>false</code> if not
     */
    public boolean isShowValidationFailureMessage() {
        return showFailureMessage;
    }

    /**
     *  Sets whether the validation failure message for this view is
     *  to be displayed.
     *
     *  @param showMessage <code>true</code> if this validation failure
     *      message for this view is to be displayed; <code>false</code> if not
     */
    public void setShowValidationFailureMessage(boolean showMessage) {
        showFailureMessage = showMessage;
    }

    /**
     *  Gets the list of ValidationError instances for this component.
     *  Ideally, they are returned in an order matching the order of the values
     *  returned by getValues().
     *
     *  @return the list of ValidationError instances for this component
     */
    public ValidationError[] getValidationErrors() {
        return errors;
    }

    /**
     *  Sets the list of ValidationError instances being thrown by this
     *  component.
     *
     *  @param ve the list of ValidationError instances for this component
     */
    protected void setValidationErrors(ValidationError[] ve) {
        errors = ve;
    }

    /**
     *  Clears the validation errors for this component.
     */
    public void clearValidationErrors() {
        // Errors are reset to an empty array rather than null. isValid treats both as valid, so
        // code that reads getValidationErrors() should still handle null, which is what it returns
        // before any validation.
        setValidationErrors(new ValidationError[0]);
        invalidValues = new Object[0];
    }

    /**
     *  Indicates whether this component is valid.
     *
     *  @return this component is valid
     */
    public boolean isValid() {
        // Null means validation never ran, and counts as valid, the same as an empty array.
        return getValidationErrors() != null ?
            getValidationErrors().length == 0 :
            true;
    }

    /**
     *  Gets the validation failure message associated with this object.
     *
     *  @return the validation failure message
     */
    public Object getValidationFailureMessage() {
        return validationFailureMessage;
    }

    /**
     *  Sets the validation failure message.
     *
     *  <p>The message can be any any object (e.g. <code>String</code>,
     *  <code>BaseModel</code>, etc.).
     *
     *  @param message the validation failure message
     */
    public void setValidationFailureMessage(Object message) {
        validationFailureMessage = message;
    }

    /**
     * Returns the Object to be displayed.
     *
     * @return the Object to be displayed
     */
    public Object getValue() {
        // While the field is invalid, the rejected input is shown instead of the model's value, so
        // the user sees what they entered.
        return !isValid() ? getInvalidValue() : super.getValue();
    }

    /**
     * Returns the Objects to be displayed.
     *
     * @return the Objects to be displayed
     */
    public Object[] getValues() {
        return !isValid() ? getInvalidValues() : super.getValues();
    }

    /**
     *  Returns the value that failed validation (if any).
     *
     *  @return the value that failed validation (if any)
     */
    public Object getInvalidValue() {
        // Returns null both when no values have been recorded and when the array is empty.
        return (getInvalidValues() != null && getInvalidValues().length > 0) ?
            getInvalidValues()[0] : null;
    }

    /**
     *  Returns the values that failed validation (if any).
     *
     *  @return the values that failed validation (if any)
     */
    public Object[] getInvalidValues() {
        return invalidValues;
    }

    /**
     * Sets the <code>Object</code> to be displayed.
     *
     * @param value the <code>Object</code> to be displayed
     */
    public void setValue(Object value) {
        // A null value, or having no validator, skips validation entirely and leaves the current
        // errors and invalid values as they are.
        if (value != null && getValidator() != null) {
            // clear the validation errors
            clearValidationErrors();

            // The validator runs first. The model can still refuse a value that passed it, which
            // shows up as a ValidationException.
            if (getValidator().validate(value)) {
                try {
                    super.setValue(value);
                    // Null here means "nothing invalid". getInvalidValue and isValid both accept
                    // that, but getInvalidValues() returns null and not an empty array.
                    invalidValues = null;
                }
                catch (ValidationException ee) {
                    // A value the model rejects is recorded the same way as one the validator
                    // rejects, so getValue keeps showing it.
                    invalidValues = new Object[] {value};
                    setValidationErrors(new ValidationError[]{
                        new ValidationError(this,
                            "Validation exception setting value on model: " +
                                ee,
                            value)
                    });
                }
            }
            else {
                // set the failed values
                invalidValues = new Object[]{value};

                // create the message
                String msg = getValidationFailureMessage() != null ?
                    getValidationFailureMessage().toString() :
                    "Invalid value";

                // create the validation error
                ValidationError ve = new ValidationError(this, msg, value);

                // set the list of validation errors
                setValidationErrors(new ValidationError[]{ve});
            }
        }
        else {
            super.setValue(value);
        }
    }

    /**
     * Sets the <code>Object</code>s to be displayed.
     *
     * @param values the <code>Object</code>s to be displayed
     */
    public void setValues(Object[] values) {
        if ( values != null && getValidator() != null ) {
            // list of validation errors
            List ves = new LinkedList();

            // clear validation errors from previous submission
            clearValidationErrors();

            // did any of the values fail validation?
            boolean validationFailed = false;

            // validate the values
            for ( int i = 0; i < values.length; ++i ) {
                // Every value is checked, with one error per failing value, so errors follow the
                // order of the values. Example: for {a, b, c} where b and c fail, there are two
                // errors and all three values are kept as invalid.
                if ( !getValidator().validate(values[i]) ) {
                    // the value failed validation
                    validationFailed = true;

                    // create the validation message
                    String msg = getValidationFailureMessage() != null ?
                        getValidationFailureMessage().toString() :
                        "Invalid value";

                    // add the validation error
                    ves.add(new ValidationError(this, msg, values[i]));
                }
            }

            // were all the values valid?
            if ( !validationFailed ) {
                // The model is updated only when every value passed. A partly valid set never
                // reaches it.
                try {
                    // set the values
                    super.setValues(values);
                    invalidValues = new Object[0];
                }
                catch ( ValidationException ee ) {
                    // This keeps a reference to the caller's own array, so later changes to that
                    // array show up in getValues().
                    invalidValues = values;
                    ves.add(new ValidationError(this,
                        "Exception setting value \"on model: " + ee, values));
                }
            }
            else {
                // set the list of validated failed values
                invalidValues = values;
            }

            // set the list of validation errors
            setValidationErrors((ValidationError[])
                ves.toArray(new ValidationError[ves.size()]));
        }
        else {
            // A null array, or having no validator, goes straight to the superclass without
            // touching validation state.
            super.setValues(values);
        }
    }
}
