package com.meltatra.jato.view;

import com.meltatra.jato.RequestManager;
import com.meltatra.jato.command.Command;
import com.meltatra.jato.command.CommandDescriptor;
import com.meltatra.jato.command.CommandException;
import com.meltatra.jato.command.CommandFactory;
import com.meltatra.jato.command.ExceptionCommandEvent;
import com.meltatra.jato.model.DatasetModel;
import com.meltatra.jato.model.Model;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelExecutionContext;
import com.meltatra.jato.model.ModelFieldBinding;
import com.meltatra.jato.model.ModelReference;
import com.meltatra.jato.model.RetrievingModel;
import com.meltatra.jato.util.TypeConverter;
import com.meltatra.jato.util.WrapperRuntimeException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>DataDrivenChoiceDisplayField</code> is a menu display field (presentation
 * style) whose choices are maintained in a dataset model.
 */
public class DataDrivenChoiceDisplayField extends BasicChoiceDisplayField {

    ////////////////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Constant (int) indicating that the choice list must be always retrieved
     * manually.  This is usually accomplished by setting the choices model
     * reference represented by this field to null for each request.
     */
    public final static int CACHE_POLICY_MANUAL = 0;

    /**
     * Constant (int) indicating that the choice list must be retrieved
     * once and subsequently cached for the life of the application.  This
     * is recommended for situations where the choice list is the same for
     * the life of the application.
     */
    public final static int CACHE_POLICY_APPLICATION = 1;

    /**
     * Constant (int) indicating that the choice list must be retrieved
     * once and subsequently cached for the life of the session.  This is
     * recommended in cases where the choice list is dynamically
     * configured per session.
     */
    public final static int CACHE_POLICY_SESSION = 2;

    /**
     * Constant (int) indicateing that the choice list must be retrieved
     * once per request and subsequently accessed using the cached list
     * for the lifetime of the request.  This is recommended in cases where
     * the choice list changes per request.
     */
    public final static int CACHE_POLICY_REQUEST = 3;

    /**
     * Constant (int) indicating that the choice list must be always retrieved
     * manually.  This is usually accomplished by setting the choices model
     * reference represented by this field to null for each request.
     * In addition, this option indicates that the model must NOT be executed.
     * The framework will use this option to asserts that the specified model
     * is cached in model manager, and will then concentrate on formulating
     * the choice instances.  This option is recommended ONLY when the
     * needed dataset rowset was cached by the application using model
     * caching master/detail mechanism.
     */
    public final static int CACHE_POLICY_MANUAL_NO_EXECUTE = 4;

    /**
     * Constant (int) indicating that the choice list must be retrieved
     * once and subsequently cached for the life of the application.  This
     * is recommended for situations where the choice list is the same for
     * the life of the application.  In addition, this option indicates that
     * the model must NOT be executed.  The framework will use this option
     * to asserts that the specified model is cached in model manager, and
     * will then concentrate on formulating the choice instances.  This option
     * is recommended ONLY when the needed dataset rowset was cached by the
     * application using model caching master/detail mechanism.
     */
    public final static int CACHE_POLICY_APPLICATION_NO_EXECUTE = 5;

    /**
     * Constant (int) indicating that the choice list must be retrieved
     * once and subsequently cached for the life of the session.  This is
     * recommended in cases where the choice list is dynamically
     * configured per session.  In addition, this option indicates that the
     * model must NOT be executed.  The framework will use this option to
     * asserts that the specified model is cached in model manager, and will
     * then concentrate on formulating the choice instances.  This option
     * is recommended ONLY when the needed dataset rowset was cached by the
     * application using model caching master/detail mechanism.
     */
    public final static int CACHE_POLICY_SESSION_NO_EXECUTE = 6;

    /**
     * Constant (int) indicateing that the choice list must be retrieved
     * once per request and subsequently accessed using the cached list
     * for the lifetime of the request.  This is recommended in cases where
     * the choice list changes per request.  In addition, this option indicates
     * that the model must NOT be executed.  The framework will use this option
     * to asserts that the specified model is cached in model manager, and will
     * then concentrate on formulating the choice instances.  This option
     * is recommended ONLY when the needed dataset rowset was cached by the
     * application using model caching master/detail mechanism.
     */
    public final static int CACHE_POLICY_REQUEST_NO_EXECUTE = 7;

    /**
     * The first value defined for choices cache policy type.  It is used to
     * validate the caching policy value set by the application.
     */
    private static final int FIRST_CACHE_POLICY_TYPE = CACHE_POLICY_MANUAL;

    /**
     * The last value defined for choices cache policy type.  It is used to
     * validate the caching policy value set by the application.
     */
    private static final int LAST_CACHE_POLICY_TYPE =
        CACHE_POLICY_REQUEST_NO_EXECUTE;

    /**
     * The first choices cache policy type for which the choices model
     * is executed.
     */
    private static final int FIRST_EXECUTE_MODEL_POLICY_TYPE =
        CACHE_POLICY_MANUAL;

    /**
     * The last choices cache policy type for which the choices model
     * is executed.
     */
    private static final int LAST_EXECUTE_MODEL_POLICY_TYPE =
        CACHE_POLICY_REQUEST;


    /**
     * The base prefix string used in generating a unique <code>String</code>
     * used to recognize the location where the choices are to be stored under
     * when the default cache detemination algorithm is used.
     */
    protected static final String DEFAULT_CHOICES_ATTRIBUTE_PREFIX = "jato:";

    /**
     * The segment delimiter used in generating a unique <code>String</code>
     * used to recognize the location where the choices are to be stored under
     * when the default cache detemination algorithm is used.
     */
    protected static final String DEFAULT_CHOICES_ATTRIBUTE_DELIMITER = "/";

    ////////////////////////////////////////////////////////////////////////////
    // Instance variables
    ////////////////////////////////////////////////////////////////////////////
    private ModelReference choicesModelReference;
    private ModelFieldBinding choicesValueBinding;
    /**
     * Must be non-null and non-empty before retrieveChoices runs. Its element order fixes the
     * MessageFormat argument indexes.
     */
    private ModelFieldBinding[] choicesLabelBinding;
    private CommandDescriptor choicesExceptionHandler;
    private ModelExecutionContext choicesRetrievalExecutionContext;
    /**
     * Null or empty means the label values are concatenated with no separator.
     */
    private String choicesLabelMessageFormat = null;
    /**
     * Null or blank means a default name is generated on first use. After that, the generated
     * value is held here.
     */
    private String cachedChoicesAttributeName = null;
    /**
     * Defaults to REQUEST, so choices are retrieved at most once per request unless the policy is
     * changed.
     */
    private int choicesCachePolicy = CACHE_POLICY_REQUEST;

    ////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Construct a <code>DataDrivenChoiceDisplayField</code> object.
     *
     */
    public DataDrivenChoiceDisplayField() {
    }

    /**
     * Explicitely constructs named object using specified name. The object
     * is associated with parent.
     *
     * @param parent Parent to associate this view object with.
     * @param name Name to associate with this view object.
     */
    public DataDrivenChoiceDisplayField(View parent, String name) {
        super(parent, name);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Access methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Return reference to model from which choices are obtained.
     *
     * @return reference to model from which choices are obtained.
     */
    public ModelReference getChoicesModelReference() {
        return choicesModelReference;
    }

    /**
     * Sets choices model reference.  This model must be of type
     * <code>DatasetModel</code> and the caller is responsible for making
     * sure that it gets executed appropriately (according to the
     * configured cache policy.)
     *
     * @param choicesModelReference Reference to model from which choices
     *        are obtained.
     */
    public void setChoicesModelReference(ModelReference choicesModelReference) {
        // Replacing the reference does not clear choices that are already set or cached, so the
        // old list stays in use until setChoices(null) is called or the cache slot is emptied.
        this.choicesModelReference = choicesModelReference;
    }

    /**
     * Returns Array containing field binding used to obtain choice labels.
     * Note: null valued, and zero-length array will be ignored by
     * the push/pull algrithm.
     *
     * @return Array containing field binding used to obtain choice labels.
     */
    public ModelFieldBinding[] getChoicesLabelBinding() {
        return choicesLabelBinding;
    }

    /**
     * Sets Array containing field binding used to obtain choice labels.
     * Note: null valued, and zero-length array will be ignored by
     * the push/pull algrithm.
     *
     * @param choicesLabelBinding Array containing field binding used
     *        to obtain choice labels.
     */
    public void setChoicesLabelBinding(ModelFieldBinding[] choicesLabelBinding) {
        // The array is stored as given, not copied, so later changes to its elements by the caller
        // affect retrieval.
        this.choicesLabelBinding = choicesLabelBinding;
    }

    /**
     * Returns field binding used to obtain choice value.
     *
     * @return Field binding used to obtain choice value.
     */
    public ModelFieldBinding getChoicesValueBinding() {
        return choicesValueBinding;
    }

    /**
     * Sets field binding used to obtain choice value.
     *
     * @param choicesValueBinding Field binding used to obtain choice value.
     */
    public void setChoicesValueBinding(ModelFieldBinding choicesValueBinding) {
        this.choicesValueBinding = choicesValueBinding;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Choice discovery methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Gets choices configured for this field.  If the choice list is
     * currently <code>null</code> then this method will attempt to fetch
     * any cached choice list instance as per the configured cache strategy.
     * If one is found then it will be configured via <code>setChoices</code>
     * internally and returned to the caller.
     * Otherwise the choices are retrieved via <code>retrieveChoices</code>.
     * <pre>
     * The choices list cache lookup logic is driven by the choices cache
     * policy configured this field as well as a choice list storage
     * depository <code>String</code> which can be set via
     * <code>setCachedChoicesAttributeName</code>.
     * </pre>
     *
     * @return the choices for this choice provider.
     */
    public Choice[] getChoices() {
        // First, check with super class to see if an (exisitng) choices list
        // is available.  If it is, we will return it immediately.
        Choice[] result = super.getChoices();
        if (result == null
            && getChoicesCachePolicy() != CACHE_POLICY_MANUAL
            && getChoicesCachePolicy() != CACHE_POLICY_MANUAL_NO_EXECUTE) {
            // No choices list instance found, but this field is configured
            // to support document-time caching.  Attempt to find choice list
            // instance at associated storage depository as per cache policy
            // or as configured by application.
            result = getCachedChoices();

            // The super setter is used here, not this class's, because the array came out of the
            // cache slot and writing it back would only repeat the same store.
            if (result != null) {
                // Cached copy found ==> set it as this field's choices list
                super.setChoices(result);
            } else {
                // No cached copy found ==> attept to fetch it using
                // choices model.
                try {
                    // On success retrieveChoices stores the new list through setChoices, which
                    // also fills the cache slot. If a registered exception handler absorbs the
                    // failure, this returns normally and the result read below can still be null.
                    retrieveChoices();
                } catch (ModelControlException dex) {
                    // getChoices declares no checked exceptions, so a model failure that the
                    // handler rethrows is wrapped here.
                    throw new WrapperRuntimeException(
                        "Exception getting choices", dex);
                }
            }
            // Obtain the choices list array object that is now configured.
            result = super.getChoices();
        }

        return result;
    }

    /**
     * Configures the specified choice list array object as this field's
     * choices list.  If the given list is non-<code>null</code> and this
     * field is configured to support cached choices list (as per choice
     * caching policy setting) then the choices list will be added to the
     * cache slot.  Otherwise, an attempt is made to remove any existing
     * cached list instance.
     * <p>
     * Note: This method may trigger an
     * <code>UnsupportedOperationException</code> if the underlying object
     * configuration does not allow choices to be set.
     *
     * @param newChoices The choice array object to be configured for this
     *        field.
     */
    public void setChoices(Choice[] newChoices) {
        // The cache slot is written or cleared before the super setter runs. A null argument
        // removes whatever is stored under the current attribute name and policy, not just this
        // field's local list. Under the manual policies neither branch touches any scope, but the
        // attribute name is still computed.
        if (newChoices != null) {
            setCachedChoices(newChoices);
        } else {
            removeCachedChoices();
        }
        super.setChoices(newChoices);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Choices retrieval properties
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Returns choice label message format used in combining choice label
     * field values.
     *
     * @return Value used as message format to combine the choice label
     *         field values, or null if the values are simply concatenated.
     */
    public String getChoicesLabelMessageFormat() {
        return choicesLabelMessageFormat;
    }

    /**
     * Sets choice label message format used in combining choice label
     * field values.
     *
     * @param choicesLabelMessageFormat Value used as message format
     *        if only one choice label field is specified, and as
     *        substitution parameter value if multiple choice label
     *        fields are specified.  It can be null if only one choice
     *        label field is specified.
     */
    public void setChoicesLabelMessageFormat(String choicesLabelMessageFormat) {
        this.choicesLabelMessageFormat = choicesLabelMessageFormat;
    }

    /**
     * Returns an int indicating the choices cache policy type
     * used by this field in caching its choices. Default value as
     * defined by <code>CACHE_POLICY_REQUEST</code>.
     *
     * @return  the choices cache policy type used by this field in caching
     *        its choices.
     */
    public int getChoicesCachePolicy() {
        return this.choicesCachePolicy;
    }

    /**
     * Sets an int indicating the choices cache policy used by this
     * field in caching its choices.
     *
     * @param choicesCachePolicy The int value representing standard
     *        choices cache policy enumeration constants.
     */
    public void setChoicesCachePolicy(int choicesCachePolicy) {
        // Accepted values are 0 through 7 (MANUAL to REQUEST_NO_EXECUTE). Anything else is
        // rejected and the current policy is kept.
        if (choicesCachePolicy < FIRST_CACHE_POLICY_TYPE ||
            choicesCachePolicy > LAST_CACHE_POLICY_TYPE) {
          throw new IllegalArgumentException(
                  "Unrecognized choices retrieve policy (value = "
                  + choicesCachePolicy + ")");
        }

        this.choicesCachePolicy = choicesCachePolicy;
    }

    /**
     * Returns a string that uniquely identifies the location (name) where
     * the choices of this field is to be stored at the depository associated
     * with this field's choices cache policy type.  The value
     * is only meaningful in a context of an incoming request.  <b>Caution:
     * </b>The value must never be cached.
     * <pre>
     * It is important that any rebinding of the returned value in conjunction
     * with choices cache policy change be done in a manner that clearly
     * differeneitates multiple fields using the same attribute name - since
     * the value of the attribute name is used to stash accessor field
     * customization.
     * </pre>
     * Note: A default <code>String</code> is dynamically generated for this
     * purpose if the cached attribute name has not been explicit set via
     * <code>setCachedChoiceAttributeName</code>.
     *
     * @return a string that uniquely identifies the location (name) where
     *         the choices of this field is to be stored at the depository
     *         associated with this field's choices cache policy type.
     */
    public String getCachedChoicesAttributeName() {
        // A null or blank name is replaced by the generated default, which is then kept in the
        // field, so later calls return the same name until setCachedChoicesAttributeName is called
        // again.
        if (cachedChoicesAttributeName == null
            || cachedChoicesAttributeName.trim().length() == 0) {
          cachedChoicesAttributeName = generateCachedChoicesAttributeName();
        }

        return cachedChoicesAttributeName;
    }

    /**
     * Sets a string that uniquely identifies the location (name) where
     * the choices of this field is to be stored at the depository associated
     * with this field's choices cache policy type.  The value
     * is only meaningful in a context of an incoming request.  <b>Caution:
     * </b>The value must never be cached.
     * <pre>
     * It is important that any rebinding of the returned value in conjunction
     * with choices cache policy change be done in a manner that clearly
     * differeneitates multiple fields using the same attribute name - since
     * the value of the attribute name is used to stash accessor field
     * customization.
     * </pre>
     *
     * @param attributeName attribute name that uniquely identifies where this
     *        field choice list is to be stored at the depository associated
     *        with this field's choices cache policy type.  The value
     *        is only meaningful in a context of an incoming request.  <b>
     *        Caution:</b> The value must never be cached.
     */
    public void setCachedChoicesAttributeName(String attributeName) {
        cachedChoicesAttributeName = attributeName;
    }

    /**
     * Retrievees cached this field choices list based on the configured
     * choices cache policy type.  If no choice list is found located at the
     * pre-configured repository (as per choices cache policy) then
     * a <code>null</code> is returned to the caller.  Subclasses may either
     * override this method, or they could use the facilities provided by
     * the <code>getCachedChoicesAttributeName</code> to manage the cached
     * list instance.
     * <p>
     * Note: This method assumes that a request context is associated
     * with the caller's thread of control.
     *
     * @return choice list instance cached for this field based on the
     *         configured chioces cache policy.  If no list is found then a
     *         <code>null</code> value is returned.
     */
    protected Choice [] getCachedChoices() {
        // This is null only when an overriding generateCachedChoicesAttributeName returns null,
        // because a blank stored name is always regenerated first.
        String actualName = getCachedChoicesAttributeName();

        // Return immediate if not cached name  (which means that choices
        // are never cached anywhere)
        if (actualName == null)  {
          return (Choice[]) null;
        }

        Choice [] choices = null;

        // Retrieve choice list instance (if one exists) before at the
        // configured choices repository
        switch (getChoicesCachePolicy()) {
            case CACHE_POLICY_APPLICATION:
            case CACHE_POLICY_APPLICATION_NO_EXECUTE:
                // Application scope is shared by every session and request, so all fields that
                // resolve to the same attribute name share one array here. A non-Choice[] value
                // stored under that name causes a ClassCastException.
                choices = (Choice[]) RequestManager.getRequestContext().
                    getServletContext().getAttribute(actualName);
                break;

            case CACHE_POLICY_SESSION:
            case CACHE_POLICY_SESSION_NO_EXECUTE:
                // getSession() creates a session when none exists yet, so a session-scoped lookup
                // can start one.
                choices = (Choice[]) RequestManager.getRequestContext().
                    getRequest().getSession().getAttribute(actualName);
                break;

            case CACHE_POLICY_REQUEST:
            case CACHE_POLICY_REQUEST_NO_EXECUTE:
                // Request scope lasts only for the current request, so this policy re-retrieves
                // the choices on every new request.
                choices = (Choice[]) RequestManager.getRequestContext().
                    getRequest().getAttribute(actualName);
                break;

            // Do nothing for other policies.
        }

        return choices;
    }

    /**
     * Saves the choice list specified (choices array) at the cache slot
     * referenced by the name obtained from <code>getCachedChoicesAttribueName
     * </code> and per the choices cache policy.  The newly configured choice
     * list is therefore available to be retrieved automatically by this field,
     * upon subsequent calls to<code>getChoices</code>.
     * <p>
     * Note: This method assumes that a request context is associated
     * with the caller's thread of control.
     *
     * @param choices The choice list instance obtained by this field.  It must
     *        be non-<code>null</code> for the caching algorithm to take place.
     */
    protected void setCachedChoices(Choice[] choices)  {
        String name;
        // The name is read once and assigned inside the condition. A null name or null array
        // leaves every scope untouched.
        if ( (name = getCachedChoicesAttributeName()) == null || choices == null) {
            // Cannot proceed
            return;
        }

        switch (getChoicesCachePolicy()) {
            case CACHE_POLICY_APPLICATION:
            case CACHE_POLICY_APPLICATION_NO_EXECUTE:
                RequestManager.getRequestContext().getServletContext().setAttribute(name, choices);
                break;

            case CACHE_POLICY_SESSION:
            case CACHE_POLICY_SESSION_NO_EXECUTE:
                RequestManager.getRequestContext().getRequest().getSession().setAttribute(name,choices);
                break;

            case CACHE_POLICY_REQUEST:
            case CACHE_POLICY_REQUEST_NO_EXECUTE:
                RequestManager.getRequestContext().getRequest().setAttribute(name, choices);
                break;

            // Do nothing for other policies.
        }
    }

    /**
     * Removes cached this field choices list based on the configured
     * choices cache policy type.  Subclasses may either override this method, or
     * they could use the facilities provided by the
     * <code>getCachedChoicesAttributeName</code> to manage the cached
     * list instance.
     * <p>
     * Note: This method assumes that a request context is associated
     * with the caller's thread of control.
     */
    protected void removeCachedChoices() {
       // Uses the same name rule as getCachedChoices, so removal targets exactly the slot that
       // lookup reads.
       String actualName = getCachedChoicesAttributeName();

       // Return immediate if not cached name  (which means that choices
       // are never cached anywhere)
       if (actualName == null)  {
          return;
       }

       // Remove choice list instance (if one exists) from the
       // configured choices repository
       switch (getChoicesCachePolicy()) {
           case CACHE_POLICY_APPLICATION:
           case CACHE_POLICY_APPLICATION_NO_EXECUTE:
               RequestManager.getRequestContext().getServletContext().removeAttribute(actualName);
               break;

           case CACHE_POLICY_SESSION:
           case CACHE_POLICY_SESSION_NO_EXECUTE:
               RequestManager.getRequestContext().getRequest().getSession().
                   removeAttribute(actualName);
               break;

           case CACHE_POLICY_REQUEST:
           case CACHE_POLICY_REQUEST_NO_EXECUTE:
               RequestManager.getRequestContext().getRequest().removeAttribute(actualName);
               break;

           // Do nothing for other policies.
       }
    }

    /**
     * Returns model execution context used for formulating and executing
     * the underlining choices model instance via
     * <code>retrieveChoices</code>.
     *
     * @return model execution context used for formulating and executing
     *         the underlining choices model instance via
     *         <code>retrieveChoices</code>.
     */
    public ModelExecutionContext getChoicesRetrievalExecutionContext() {
        return choicesRetrievalExecutionContext;
    }

    /**
     * Sets model execution context used for formulating and executing
     * the underlining choices model instance via
     * <code>retrieveChoices</code>.
     *
     * @param  choicesRetrievalExecutionContext  Model execution context used
     *         for formulating and executing the underlining choices model
     *         instance via <code>retrieveChoices</code>.
     */
    public void setChoicesRetrievalExecutionContext(ModelExecutionContext choicesRetrievalExecutionContext)  {
        // Passed unchanged to retrieve(). A null context is forwarded as null.
        this.choicesRetrievalExecutionContext = choicesRetrievalExecutionContext;
    }

    /**
     * Executes choices model according to this field's choices cache
     * policy.  This method assumes that the model instance associated
     * with this field is of type <code>DatasetModel</code> and it is
     * passed here only for accomodating the creation of the binary
     * compatible solution.
     * <p>
     * Note:   This is quite a very high-level and harsh assumption.
     * That is, we assume that the base underlining model supports
     * <code>RetrievingModel</code> features.  For situations where
     * a different retrieving model schema is used or if advance
     * execution features of this framework is not desired, then this
     * method must be override accordingly.
     *
     * @param  model  the model instance that must be executed as per this
     *         field's choice cache policy configuration.
     */
    protected void executeChoicesModel(Model model) throws ModelControlException {
        // $$ATTN:$$ For now this method makes the "high-level and harsh"
        // assumption --- that is the model associated with this field
        // is in fact a RetrievingModel!
        ((RetrievingModel)model).retrieve(getChoicesRetrievalExecutionContext());
    }

    /**
     * Executes the <code>DatasetModel</code> instance pointed to by
     * the specified choices model reference and configures this field's
     * menu choice list.
     *
     * @throws UnsupportedOperationException This is runtime exception is thrown
     *         if choice model reference, value field binding or label field
     *         binding are all not setup, and if choice model reference is
     *         set to something that isn't of type
     *         <code>DatasetMode</code>.
     * @throws ModelControlException Thrown if model accessor/rowset accessor
     *         encounters an unexpected excpetion or data inconsistency.
     */
    public void retrieveChoices() throws ModelControlException {
        // All four preconditions are checked before any model work. The exceptions thrown here and
        // the model type check below sit outside the try block, so they reach the caller directly
        // instead of going to the exception handler.
        if (getChoicesModelReference() == null
            || getChoicesValueBinding() == null
            || getChoicesLabelBinding() == null
            || getChoicesLabelBinding().length == 0) {
            throw new UnsupportedOperationException
                ("Component <" + getName() + "> "
                 + " Choice configuration is incomplete. "
                 + " Make sure required properties are all set to valid values");
        }

        Model model = getChoicesModelReference().getModel();

        // Checked before any cast, because the row iteration below needs the DatasetModel cursor
        // methods.
        if ( !(model instanceof DatasetModel) ) {
          throw new UnsupportedOperationException("Component <"
              + getName() + "> "
              + " Choice model must be of type " +
              DatasetModel.class.getName() );
        }

        // Initiate exception handling mechanism.
        try {
          // Policies 0 to 3 execute the model before reading rows. Policies 4 to 7 only read rows
          // the model already holds, so an unpopulated model yields an empty choice list, not an
          // error.
          if (getChoicesCachePolicy() >= CACHE_POLICY_MANUAL
                && getChoicesCachePolicy() <= CACHE_POLICY_REQUEST) {
              // Model is expected to be a retrieving model.  Check
              // to see if the model object is of the expected type.
              if ( !(model instanceof RetrievingModel) ) {
                // This check is inside the try block, unlike the two above, so a wrong model type
                // under an executing policy goes to onRetrieveChoicesException.
                throw new UnsupportedOperationException("Component <"
                    + getName() + "> "
                    + "Current choices cache policy requires this component to "
                    + " be configured with a choice model of type " +
                    RetrievingModel.class.getName() );
              }

              // Subclasses can override this to run a model that is not a RetrievingModel, but the
              // instanceof check above still applies first.
              executeChoicesModel(model);
          }

          List choicesList = new ArrayList();
          DatasetModel datasetModel = (DatasetModel) model;
          // The cursor is rewound so that every row is read, even if another reader left it part
          // way through the rowset.
          datasetModel.beforeFirst();

          while (datasetModel.next()) {
              // The bindings read through the model reference, not the local variable. They see
              // the row that next() just positioned only while the reference resolves to this same
              // model instance.
              Object value = getChoicesValueBinding().getValue(
                  getChoicesModelReference());

              String strValue = "";

              List choiceLabels = new ArrayList();

              // Label bindings are read in array order, and that order sets the MessageFormat
              // argument index: element 0 becomes {0}, element 1 becomes {1}.
              for (int i = 0; i < getChoicesLabelBinding().length; i++) {
                  choiceLabels.add(TypeConverter.asString(getChoicesLabelBinding()[i].
                      getValue(getChoicesModelReference())));
              }

              // An empty format string is treated like null and falls back to concatenation. For
              // example, with labels "Paris" and "FR", the format "{0} ({1})" gives "Paris (FR)",
              // and no format gives "ParisFR". MessageFormat treats single quotes as quoting, so a
              // literal apostrophe in the format has to be doubled.
              if (getChoicesLabelMessageFormat() != null &&
                  getChoicesLabelMessageFormat().length() > 0) {
                // Use messages format to combine the label values.
                strValue = MessageFormat.format(
                    getChoicesLabelMessageFormat(),
                    (String[])choiceLabels.toArray(new String[choiceLabels.size()]));
              } else {
                // Just concat the labels.
                StringBuffer valuesBuffer = new StringBuffer();

                for (int i = 0; i < choiceLabels.size(); i++) {
                    // If a converted label is null, StringBuffer appends the four characters
                    // "null".
                    valuesBuffer.append( (String) choiceLabels.get(i));
                }

                strValue = valuesBuffer.toString();
              }

              // The first argument is the display label and the second is the submitted value
              // taken from the value binding.
              choicesList.add(new SimpleChoice(strValue, value));
          }

          // The cursor is rewound again so that later readers of the same model start from the
          // first row, not from past the last one.
          datasetModel.beforeFirst();

          // Goes through this class's setChoices, so the new list is also stored in the cache slot
          // for the configured policy. A model with no rows stores an empty array, which is
          // non-null, so later lookups find it and do not retrieve again.
          this.setChoices((Choice[]) choicesList.toArray(new Choice[choicesList.size()]));
        } catch (ModelControlException dex) {
            // $$ATTN:$$ Compensation mechansim
            onRetrieveChoicesException(dex);
        } catch (RuntimeException dex) {
            // $$ATTN:$$ Compensation mechansim
            onRetrieveChoicesException(dex);
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    // Exception handling mechansim
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Gets exception handler executed upon encountering exceptions
     * during model retrieval. An exception handler encapsulate the required
     * functionality needed to take the necessary actions (compensation) after
     * catching an unexpected exception.  Typically this may involved
     * manipulating the view field state to ensure that the user gets the
     * maximum amount of information the next time around to correct the
     * problem.  Or, if the recover is a catastrophic one, an exception
     * handler object may perform a URL redirection to an appropriate
     * error message page, and  functions like that.
     *
     * @return Recovery object executed as a consequence of an exception during
     *         model retrieval.
     */
    public CommandDescriptor getRetrieveChoicesExceptionHandler() {
        return choicesExceptionHandler;
    }

    /**
     * Sets exception handler executed upon encountering exceptions
     * during model retrieval. An exception handler encapsulate the required
     * functionality needed to take the necessary actions (compensation) after
     * catching an unexpected exception.  Typically this may involved
     * manipulating the view field state to ensure that the user gets the
     * maximum amount of information the next time around to correct the
     * problem.  Or, if the recover is a catastrophic one, an exception
     * handler object may perform a URL redirection to an appropriate
     * error message page, and  functions like that.
     *
     * @param choicesExceptionHandler Recovery object executed as a consequence
     *        of an exception during model retrieval.
     */
    public void setRetrieveChoicesExceptionHandler(CommandDescriptor choicesExceptionHandler)
    {
        // Setting this to null makes retrieval failures propagate to the caller instead of running
        // a command.
        this.choicesExceptionHandler = choicesExceptionHandler;
    }

    /**
     * Initiates exception handling operation (typically a compensation
     * mechansim).  This method is typically called when an unexpected
     * exception is encountered during model retrieval choices retrievel).
     *
     * @param dex reason for invoking this method (instance of a
     *        typically unexpected exception such as a data consistency
     *        violation or a transient error condition).
     *
     * @throws ModelControlException Model control exception may be thrown
     *         work accordingly.  The subclass may also throw other
     *         exception types such as a specialized
     *         <code>RuntimeException</code> instance subject to the
     *         cover of the specified <code>Exception</code> object reference.
     */
    protected void onRetrieveChoicesException(Exception dex)
        throws ModelControlException {
        // Check for application registered exception handling command.
        CommandDescriptor desc = getRetrieveChoicesExceptionHandler();
        Command command;

        // A command instance held by the descriptor takes precedence. Otherwise one is created
        // from its command class. With no descriptor, or neither source yielding a command, the
        // original exception is rethrown below.
        if (desc != null &&
            ((command = desc.getCommand()) != null ||
             (command = CommandFactory.getCommand(desc.getCommandClass())) !=
             null)) {
            // Once the command runs without error, the failure counts as handled. retrieveChoices
            // then returns normally, and this field's choices stay as they were before.
            try {
                // Found valid exception handler command.
                command.execute(new ExceptionCommandEvent(this,
                    RequestManager.getRequestContext(),
                    desc.getOperationName(), desc.getParameters(), dex));

                // Command has been executed.
                return;
            } catch (CommandException cmde) {
                // Throw wrapper runtime exception.  We use the aggregation
                // version to make sure that we get to see the full stacked
                // exception trace.
                throw new WrapperRuntimeException(
                    "Exception executingchoice retrieval exception handler",
                    cmde, new Throwable [] { dex } );
            }
        } else if (dex instanceof ModelControlException) {
            // Must throw model control exception.
            throw (ModelControlException) dex;
        } else if (dex instanceof RuntimeException) {
            // Must throw runtime exception.
            throw (RuntimeException) dex;
        }
    }

    /**
     * Generated a value for the cached choice attribute name.  This is
     * used if the <code>cached choice attribute name</code>
     * has not been assigned a name.  Subclasses may override this method
     * if the default naming algorithm is not acceptable.
     *
     * @return String value for the cached choice attribute name.
     */
    protected String generateCachedChoicesAttributeName() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(DEFAULT_CHOICES_ATTRIBUTE_PREFIX);
        // This needs a parent view. Names are keyed on the parent's class and the field name, not
        // on the parent instance. For example, a parent of class app.HomePage and a field named
        // "country" give "jato:app.HomePage/country". Every instance of that page class therefore
        // shares the slot within application or session scope.
        buffer.append(getParent().getClass().getName());
        buffer.append(DEFAULT_CHOICES_ATTRIBUTE_DELIMITER);
        buffer.append(getName());

        return buffer.toString();
    }
}
