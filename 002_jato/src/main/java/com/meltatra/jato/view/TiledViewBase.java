package com.meltatra.jato.view;

import com.meltatra.jato.model.DatasetModel;
import com.meltatra.jato.model.InvalidDatasetException;
import com.meltatra.jato.model.Model;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.model.ModelReference;
import com.meltatra.jato.model.MultiDatasetModel;
import com.meltatra.jato.model.SimpleModelReference;
import com.meltatra.jato.util.WrapperRuntimeException;
import com.meltatra.jato.view.event.DisplayEvent;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * The base implementation for tiled views that work within the context of
 * a tiled viewing mode.  A view using this class is aware of the fact that it
 * has an indeterminate number of children instances: one set of children
 * instances for every data tile acquired from some dataset.
 *
 */
public abstract class TiledViewBase
    extends ContainerViewBase
    implements TiledView {

    /**
     * Constant indicating the tile index is undefined.
     */
    public static final int UNDEFINED_ROW_INDEX = -1;

    private ModelReference primaryModelReference;
    private String primaryModelDatasetName;
    private int maxDisplayTiles = -1;
    private int displayIndex = -1;

    /**
     * Constructs a TiledViewBase object.
     */
    protected TiledViewBase() {
        super();
    }

    /**
     * Create an instance of the TiledViewBase.
     *
     * @param parent the parent view
     * @param name the name of the view
     */
    public TiledViewBase(View parent, String name) {
        super(parent, name);
    }

    /**
     * Gets the qualified name of this View as computed by the super
     * class, without the current tile index.
     *
     * @return ancestor-aware qualified name of this View without tile index
     * @see ContainerViewBase#getQualifiedName
     */
    protected String getNonIndexedQualifiedName() {
        return super.getQualifiedName();
    }

    /**
     * Gets a qualified field name (representing its
     * location within the View hierarchy) from the root and up to this View.
     *
     * <p>Overrides the super class implementation to append the
     * current tile index to the qualified name.</p>
     *
     * @return ancestor-aware qualified name of this View
     * @see ContainerViewBase#getQualifiedName
     */
    public String getQualifiedName() {
        StringBuffer   qname = new StringBuffer(getNonIndexedQualifiedName());

        try {
            if ( getNumTiles() > 0 &&
                    getTileIndex() != UNDEFINED_ROW_INDEX) {
                qname.append("[").append(this.getTileIndex()).append("]");
            }
            return qname.toString();
        } catch (ModelControlException ltme) {
            throw new Error("Unexpected ModelControlException: "+ltme);
        }

    }

    /**
     * Dumps out all children from all tiles (where defined) using
     * the standard text format "child=value".  Used mainly for debug
     * purposes.
     *
     * @param out the output stream
     * @see #dumpChildValues(PrintWriter out)
     */
    public void dumpChildValues(PrintStream out) throws ModelControlException {
        PrintWriter p = new PrintWriter(out);
        dumpChildValues(p);
        p.flush();
    }

    /**
     * Dumps out all children from all tiles (where defined) using
     * the standard text format "child=value".  Used mainly for debug
     * purposes.
     *
     * @param out the output stream
     */
    public void dumpChildValues(PrintWriter out) throws ModelControlException {
        int row = 0;

        resetTileIndex();

        while (nextTileInternal()) {
            out.print("Row " + row + ": " );

            // Iterate over children
            String[] ckeys = getChildNames();

            for (int i = 0; i < ckeys.length; i++) {
                if (getChild(ckeys[i]) instanceof DisplayField) {

                    // Separate

                    if (i > 0) {
                        out.print(", ");
                    }

                    // Write
                    out.println(ckeys[i] + "=" +
                        ((DisplayField) getChild(ckeys[i])).getValue());
                }
            }

            row++;
        }

        resetTileIndex();
    }

    /**
     * Return this view's primary model or null. A convenience wrapper for getPrimaryModelReference().getModel().
     * Check for a valid return value before use.
     * If the reference yields no model, the view's default model
     * is cast to a DatasetModel and returned.
     *
     * @return the primary model
     * @see #getPrimaryModelReference
     */
    public DatasetModel getPrimaryModel() {
        DatasetModel model = null;

        if (getPrimaryModelReference() != null) {
            model = (DatasetModel)getPrimaryModelReference().getModel();
        }

        if (model == null) {
            model = (DatasetModel)getDefaultModel();
        }

        return model;
    }

    /**
     * Set this view's primary model.  This utility method constructs a
     * SimpleModelReference object and calls setPrimaryModelReference().
     *
     * @param model the primary model
     */
    public void setPrimaryModel(DatasetModel model) {
        setPrimaryModelReference(new SimpleModelReference(model));
    }

    /**
     * Set this view's primary model.
     *
     * @param model the primary model
     */
    public void setPrimaryModel(Model model) {
        setPrimaryModel( (DatasetModel)model );
    }

    /**
     * Get the reference to the primary model used by this View.
     *
     * @return the primary model reference, or null if none was defined
     */
    public ModelReference getPrimaryModelReference() {
        return this.primaryModelReference;
    }

    /**
     * Set the reference to the primary model used by this View.
     *
     * @param reference The ModelReference object
     * @throws IllegalArgumentException if the reference's model class is
     *         not of type DatasetModel
     */
    public void setPrimaryModelReference(ModelReference reference) {
        if ( reference != null && reference.getModelClass() != null &&
                !datasetModelClass().isAssignableFrom(reference.getModelClass()) ) {
            throw new IllegalArgumentException("Model reference must " +
                                               "refer to a model of " +
                                               "type " +
                                               datasetModelClass().getName());
        }
        this.primaryModelReference = reference;
    }

    /**
     * Get the dataset name of the primary model.  This value is stored
     * internally first, then applied during the beginDisplay life-cycle
     * step.
     *
     * Support for multiple active datasets per model allows a single
     * model object to temporarily change its active dataset, thus
     * allowing multiple views display parts of their data.
     */
    public String getPrimaryModelDatasetName() {
        return primaryModelDatasetName;
    }

    /**
     * Set the dataset name of the primary model.  This value is stored
     * internally first, then applied during the beginDisplay life-cycle
     * step.
     *
     * Support for multiple active datasets per model allows a single
     * model object to temporarily change its active dataset, thus
     * allowing multiple views display parts of their data.
     */
    public void setPrimaryModelDatasetName(String datasetName) {
        primaryModelDatasetName = datasetName;
    }

    /**
     * Applies the dataset name of the primary model associated with this
     * tiled view, but only if
     * 1) the active model is an implementation of com.meltatra.jato.model.MultiDatasetModel and
     * 2) the dataset name has been set via setPrimaryModelDatasetName()
     *
     * Support for multiple active datasets per model allows a single
     * model object to temporarily change its active dataset, thus
     * allowing multiple views display parts of their data.
     */
    protected void applyPrimaryModelDatasetName() throws InvalidDatasetException {
        if ( getPrimaryModelDatasetName() != null &&
                getPrimaryModel() instanceof MultiDatasetModel ) {
            ((MultiDatasetModel)getPrimaryModel())
            .setCurrentDatasetName(getPrimaryModelDatasetName());
        }
    }

    /**
     * Called at the beginning of the display phase.  Calls the super
     * class implementation, then applies the primary model dataset name.
     *
     * @param event Display event
     */
    public void beginDisplay(DisplayEvent event) throws ModelControlException {
        super.beginDisplay(event);
        applyPrimaryModelDatasetName();
    }

    /**
     * Returns a child view by name for the given tile index.
     * This is a convenience method that calls the main getChild(String name)
     * method, then, if a child was found, sets the tile index of the
     * primary model.
     *
     * @param name the name of the child view
     * @param tileIndex the tile index
     * @see #getChild
     */
    public View getChild(String name, int tileIndex) throws ModelControlException {
        View retval = getChild(name);
        if ( retval != null ) {
            getPrimaryModel().setLocation(tileIndex);
        }
        return retval;
    }

    /**
     * Get the number of tiles that will be processed {if data
     * available in primary model}.
     *
     * Note, this method should only be called after beginDisplay.
     * Data read from the model is unreliable at other times.
     *
     * @return the number of tiles, or -1 if there is no primary model
     */
    public int getNumTiles() {
        int retval = -1;

        DatasetModel dmodel = getPrimaryModel();

        if (dmodel == null) {
            return retval;
        }

        try {
            applyPrimaryModelDatasetName();
            retval = dmodel.getSize();
        } catch (ModelControlException ltme) {
            throw new WrapperRuntimeException(
                "Could not obtain the number of rows from the primary model",
                ltme);
        }

        return retval;
    }

    /**
     * Gets the current logical tile index of the underlying data model
     * (zero-index based).  Always returns -1 if the underlying data model
     * is null.
     *
     * @return the current data model tile index, or -1 if the underlying
     * data model is null.
     */
    public int getTileIndex() throws ModelControlException {
        DatasetModel dmodel = getPrimaryModel();

        if (dmodel == null) {
            return -1;
        }

        applyPrimaryModelDatasetName();
        return dmodel.getLocation();
    }

    /**
     * Sets the logical tile index of the underlying data model
     * (zero-index based).  Does nothing if the underlying data model
     * is null.
     *
     * @param tileIndex the desired data model tile index
     */
    public void setTileIndex(int tileIndex) throws ModelControlException {
        DatasetModel dmodel = getPrimaryModel();

        if ( dmodel != null ) {
            applyPrimaryModelDatasetName();
            dmodel.setLocation(tileIndex);
        }
    }

    /**
     * Gets the maximum tile display limit.  The value acts as an "upper
     * bound" mechanism for limiting how many tiles to iterate over.
     * Any negative value causes no limit to be enforced.
     *
     * @return the maximum tile display limit, or a negative value for no limit
     * @see #setMaxDisplayTiles
     */
    public int getMaxDisplayTiles() {
        return maxDisplayTiles;
    }

    /**
     * Set the maximum tile display limit.  The value acts as an "upper
     * bound" mechanism for limiting how many tiles to iterate over.
     * Any negative value causes no limit to be enforced.
     *
     * @param max the maximum tile display limit
     */
    public void setMaxDisplayTiles(int max) {
        maxDisplayTiles = max;
    }

    /**
     * Returns the current display index.  Typically, the view itself
     * is responsible for updating this index.
     *
     * This value is not the primary model's tile index (refer to
     * getTileIndex() for this).
     *
     * @return current display index, a value of UNDEFINED_ROW_INDEX is
     *         returned if the iteration has not started
     */
    public int getDisplayIndex() {
        return displayIndex;
    }

    /**
     * Sets the current display index.
     *
     * @param index new display index; a value of UNDEFINED_ROW_INDEX
     *        indicates that the iteration has not started
     */
    protected void setDisplayIndex(int index) {
        displayIndex = index;
    }

    /**
     * Resets the current display index.
     *
     * @see #UNDEFINED_ROW_INDEX
     */
    protected void resetDisplayIndex() {
        setDisplayIndex(UNDEFINED_ROW_INDEX);
    }

    /**
     * Increments the current display index. It is only reset
     * if resetTileIndex is called.
     *
     * @return the next display index
     */
    protected int incrementDisplayIndex() {
        int newIndex = getDisplayIndex()+1;

        setDisplayIndex(newIndex);

        return newIndex;
    }

    /**
     * Determines whether a tile index is within the maximum tile
     * display limit.
     *
     * Called for each display index upon each nextTileInternal().
     */
    protected boolean isTileDisplayable(int tileIndex) {
        int maxTiles = getMaxDisplayTiles();

        return (maxTiles <= -1 ||
                tileIndex < maxTiles);
    }

    /**
     * Resets the cursor position within the current dataset
     * of the primary model.
     */
    public void resetTileIndex() throws ModelControlException {
        if ( getPrimaryModel() != null ) {
            applyPrimaryModelDatasetName();
            getPrimaryModel().beforeFirst();
        }
        resetDisplayIndex();
    }

    /**
     * Moves the index forward to the next displayable tile, and, if the tile
     * is not beyond the maximum number of tiles to process, moves the
     * model's internal index.  If the current tile index is less than
     * the max tiles limit and the end of the model's collection has not yet
     * been reached, returns true; else, returns false.
     *
     * @return true if the current tile index is less than the max
     * tiles limit and the end of the model's collection has not yet
     * been reached, false otherwise
     */
    public boolean nextTile() throws ModelControlException {
        return nextTileInternal();
    }

    /**
     * Internal working method called by:
     *
     * <ul>
     * <li>nextTile
     * <li>dumpChildValues
     * </ul>
     */
    final protected boolean nextTileInternal() throws ModelControlException {
        // Note: the call in the IF has the side effect of
        // advancing the display index
        if ( !isTileDisplayable(incrementDisplayIndex())) {
            return false;
        }

        if (getPrimaryModel() != null) {
            applyPrimaryModelDatasetName();
            return getPrimaryModel().next();
        }

        return false;
    }


    // Request Handling support

    /**
     * Maps the request parameters of all tiles onto the children.
     */
    public void mapRequestParameters(HttpServletRequest req) throws ModelControlException {
        applyPrimaryModelDatasetName();

        HttpServletRequest request = req;

        // Iterate over children first; handle iteration and only then
        // deal with the rows
        String[] childKeys                    = getChildNames();
        boolean  translateNullToDefaultValue  = BasicBooleanDisplayField.OPTION_OLD_BOOLEAN_FIELD_MAPPING;

        for (int i = 0; i < childKeys.length; i++) {

            // The following is for boolean fields only; treat them as
            // a special case
            boolean booleanField =
            booleanDisplayFieldClass()
            .isAssignableFrom(getChildType(childKeys[i]));

            if ( booleanField && translateNullToDefaultValue ) {
                // old mapping: the field is set to false unless the
                // request values below set it
                BooleanDisplayField bfc = (BooleanDisplayField)getChild(childKeys[i]);
                bfc.setValue(bfc.getFalseValue());
            } else if ( booleanField && !translateNullToDefaultValue ) {
            // Map the boolean satellite field values

            String[][] satelliteRequestValues = null;

            String satName =
                childKeys[i] +
                ViewBase.getQualifiedViewNameSeparator() +
                "jato_boolean";

            satelliteRequestValues = getChildValues(
                request,
                getNonIndexedQualifiedName(),
                satName
            );

            // Apply the mapping

            for (int j = 0; j < satelliteRequestValues.length; j++) {
                DisplayField bfc =
                (DisplayField)getChild(childKeys[i], j);

                try {
                    mapRequestParameter(bfc,satelliteRequestValues[j]);
                } catch (RuntimeException ex) {
                    onValidationException(bfc, satelliteRequestValues[j],ex);
                }
            }

        }
        String[][] requestValues = null;

        // Get the values of this child for every tile
        requestValues = getChildValues(
                            request,
                            getNonIndexedQualifiedName(),
                            childKeys[i]
                        );

        for (int j = 0; j < requestValues.length; j++) {
            if ( requestValues[j] == null ) {
                continue;
            }

            View theView =
                    getChild(childKeys[i], j);

            if ( theView instanceof ContainerView ) {
                // let the container map its own children
                ((ContainerView)theView).mapRequestParameters(req);
            } else if ( theView instanceof DisplayField ) {
                // map directly

                try {
                    mapRequestParameter(
                            (DisplayField)theView,
                            requestValues[j]);
                } catch (RuntimeException ex) {

                    // Catch for each element
                    onValidationException(
                        (DisplayField)theView,
                        requestValues[j],
                        ex);
                }
            }

        }

        }

        resetTileIndex();
    }

    /**
     * Returns the value(s) within the request, indexed by tile index.
     *
     * @param request HttpServletRequest with the parameters
     * @param qualifiedName the qualified name the parameter names must start with
     * @param localName A local child name for which we are looking one or multiple values
     */
    public static String[][] getChildValues(
        HttpServletRequest request,
        String qualifiedName,
        String localName) {

        ArrayList stringValueCollection = new ArrayList();

        Enumeration e = request.getParameterNames();

        while (e.hasMoreElements()) {
            String  enumLocalName = (String)e.nextElement();

            if (!(enumLocalName.startsWith(qualifiedName) &&
                    enumLocalName.endsWith(
                                          ViewBase.getQualifiedViewNameSeparator()+
                                          localName))) {
                continue;
            }

            int firstElementIndex = enumLocalName.lastIndexOf("[");
            int lastElementIndex  = enumLocalName.lastIndexOf("]");

            // the tile index is required
            if (firstElementIndex == -1 || lastElementIndex == -1) {
                throw new RuntimeException(
                    "Malformed qualified field name; tile index not found in " +
                    "\"" + enumLocalName + "\"");
            }

            String elementIndex = enumLocalName.substring(
                                      firstElementIndex+1,
                                      lastElementIndex);

            Integer iElementIndex = new Integer(elementIndex);

            // each tile of a page submits at least one parameter, so an index
            // past the number of parameters names no tile and is skipped
            if (iElementIndex.intValue() >= request.getParameterMap().size()) {
                continue;
            }

            // CHECK FOR REQUIRED ELEMENT SIZE

            if (iElementIndex.intValue() >= stringValueCollection.size()) {
                while (iElementIndex.intValue() >= stringValueCollection.size()) {
                    stringValueCollection.add(null);
                }
            }

            // Note: tiles without values stay null

            stringValueCollection.set(
                iElementIndex.intValue(),
                request.getParameterValues(enumLocalName));

        }

        return (String[][])stringValueCollection.toArray(new String[0][0]);
    }

    static Class loadClass(String cls) {
        try {
            return Class.forName(cls);
        } catch (ClassNotFoundException e) {
            // report a missing class as an error rather than an exception
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
        }
    }
    private static Class datasetModelClass;
    private static Class datasetModelClass() {
        return datasetModelClass == null ?
               datasetModelClass = loadClass("com.meltatra.jato.model.DatasetModel") :
               datasetModelClass;
    }

    private static Class booleanDisplayFieldClass;
    private static Class booleanDisplayFieldClass() {
        return (booleanDisplayFieldClass == null ?
                booleanDisplayFieldClass = loadClass("com.meltatra.jato.view.BooleanDisplayField") :
                booleanDisplayFieldClass);
    }

}
