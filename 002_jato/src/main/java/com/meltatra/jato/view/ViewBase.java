package com.meltatra.jato.view;

import com.meltatra.jato.util.NonSyncStringBuffer;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 *  Provides default implementation of a View.
 *
 *  @see View
 */
public class ViewBase implements View {

    ////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////


   /**
    *  Constructs a ViewBase instance with no parent View and no name.
    */
    public ViewBase() {
    }

    /**
     *  Constructs a ViewBase instance with the specified parent View and no
     *  name.
     *
     *  @param parent the parent View
     */
    public ViewBase(View parent) {
        // Setting the parent through setParent also clears the cached view bean.
        setParent(parent);
    }

    /**
     *  Constructs a ViewBase instance with no parent View and the specified
     *  name.
     *
     *  @param newName the name of the view
     */
    public ViewBase(String newName) {
        setName(newName);
    }

    /**
     *  Constructs a ViewBase instance with the specified parent View and name.
     *
     *  @param parent the parent View
     *  @param newName the name of the view
     */
    public ViewBase(View parent, String newName) {
        // construct with the specified parent
        this(parent);

        // set the name
        setName(newName);
    }


    ////////////////////////////////////////////////////////////////////////////
    // View Methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the simple name of this view.  The name is relative to the
     * view's parent.
     *
     * @return the simple name of this view
     */
    public String getName() {
        return name;
    }

  /**
   * Sets the simple name of this view.  The name is relative to the view's
   * parent.
   *
   * @param aName the new name of the view
   */
    public void setName(String aName) {
            name = aName;
    }

  /**
   * Returns the qualified name of this view.  The qualified name includes
   * each ascending parent, from most to least, which has a non-null name.
   * The number of levels used is dependent on the implementation.
   *
   * @return the qualified name of this view
   */
    public String getQualifiedName() {

        View parentView = getParent();
        // The qualified name stops at the first parent whose name is null, even if views further
        // up have names. Example: parent "page" and name "field" give "page.field". A parent with
        // a null name gives just "field".
        if (parentView == null || parentView.getName() == null) {
            return name;
        } else {
            // This recurses through the parent's own getQualifiedName, so a subclass that
            // overrides it changes the prefix of every descendant.
            return parentView.getQualifiedName() + getQualifiedViewNameSeparator() + name;
        }
    }

    /**
     * Returns this view's parent.
     *
     * @return the view's parent
     */
    public View getParent() {
        return(parent);
    }

    /**
     * Sets this view's parent.
     *
     * @param newParent the new parent view
     */
    public void setParent(View newParent) {
        // Changing the parent can change the nearest ViewBean, so the cached one is dropped.
        // Caches held by this view's children are not touched here.
        parent = newParent;

        // invalidate the parent view bean cache
        parentViewBean = null;
    }

    /**
     * Returns the nearest parent <code>ViewBean</code>.  This method walks
     * the view's parenthood until a <code>ViewBean</code> is encountered,
     * which means that this call is a complex operation in some
     * implementations.
     *
     * @return the nearest parent <code>ViewBean</code>
     */
    public ViewBean getParentViewBean() {
	// The lookup is lazy and the result is kept. When no ViewBean is found, null is stored, so the
	// walk repeats on each call. The field is transient, so it is also recomputed after
	// deserialization.
	if (parentViewBean == null) {
	    parentViewBean = getRootView(this);
	}

        return parentViewBean;
    }

    /**
     * Returns the nearest parent <code>ViewBean</code>.  This method walks
     * the view's parenthood until a <code>ViewBean</code> is encountered,
     * which means that this call is a complex operation in some
     * implementations.
     *
     * @return the nearest parent <code>ViewBean</code>
     */
    public ViewBean getRootView() {
	// Same result as getParentViewBean, including the cached value.
	return getParentViewBean();
    }

    /**
     * Indicates whether this view is visible.
     * Translated into output by the renderer.
     *
     * @return <code>true</code> this view is visible; <code>false</code> if not
     */
    public boolean isVisible() {
        return (visible);
    }

    /**
     * Sets the visibility of this view.
     *
     * @param value this view is visible?
     */
    public void setVisible(boolean value) {
        visible = value;
    }


    ////////////////////////////////////////////////////////////////////////////
    // Static helper methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Finds and returns the nearest <code>ViewBean</code>, starting with the
     * specified view itself and walking up its parents.
     *
     * @param view the view for which to retrieve the view bean
     * @return the nearest <code>ViewBean</code>, or <code>null</code> if none
     */
    public static ViewBean getRootView(View view) {
        View childView = view;
        // The walk starts with the view itself, so a ViewBean returns itself. A null view, or a
        // chain with no ViewBean, gives null.
        while(childView != null && !(childView instanceof ViewBean)) {
            childView = childView.getParent();
        }
        return ((ViewBean)childView);
    }

    /**
     * Constructs and returns the "simple" fully qualified name for the
     * specified view, joining the names of all views from the topmost
     * parent down with the qualified view name separator.
     *
     * @param view the view for which to return the fully qualified name
     * @return the fully qualified name for the specified view
     */
    public static String getSimpleQualifiedName(View view) {
        // get a list of views
        List views = new LinkedList();

        // for all views
        while (view != null) {
            // add the view
            views.add(view);

            // get the parent
            view = view.getParent();
        }

        // now walk the list outward
        NonSyncStringBuffer sb = new NonSyncStringBuffer(128);

        // for all views
        for (ListIterator i = views.listIterator(views.size());
            i.hasPrevious();) {
            // is this not the first view?
            if (sb.length() > 0) {
                // insert the separator
                sb.append(getQualifiedViewNameSeparator());
            }

            // append the current view
            sb.append(((View)i.previous()).getName());
        }

        // return the string buffer
        return sb.toString();
    }

    /**
     *  Returns the separator to use when generating a qualified name for a
     *  View or event.
     *
     *  @return the separator to use when generating a qualified name for a
     *      View or event
     */
    public static String getQualifiedViewNameSeparator() {
        // This is a static shared by every view in the class loader. The default is ".".
        return qualfiedViewNameSeparator;
    }

    /**
     *  Sets the separator to use when generating a qualified name for a
     *  View or event.
     *
     *  @param separator the separator to use when generating a qualified
     *      name for a View or event
     */
    public static void setQualifiedViewNameSeparator(String separator) {
        // Changing the separator affects every qualified name built afterwards, for all views.
        // Names built earlier keep the old separator. No synchronization guards this write.
        qualfiedViewNameSeparator = separator;
    }


    ////////////////////////////////////////////////////////////////////////////
    // Static variables
    ////////////////////////////////////////////////////////////////////////////

    // the qualified view name separator
    private static String qualfiedViewNameSeparator = ".";


    ////////////////////////////////////////////////////////////////////////////
    // Instance variables
    ////////////////////////////////////////////////////////////////////////////

    // the View's parent
    private View parent;

    // the View's name
    private String name;

    // is the View visible?
    private boolean visible = true;

    // cache of the parent view bean
    private transient ViewBean parentViewBean;

}
