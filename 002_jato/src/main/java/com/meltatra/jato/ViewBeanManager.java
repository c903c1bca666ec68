package com.meltatra.jato;

import com.meltatra.jato.util.WrapperRuntimeException;
import com.meltatra.jato.view.ViewBean;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates the view beans of one request, one instance per class, through
 * their public no-argument constructors. A module's view beans live in its
 * package: the page name <code>DayView</code> stands for the class
 * <code>&lt;package&gt;.DayViewViewBean</code>.
 */
public class ViewBeanManager {

    private RequestContext context;
    private String packageName;
    private Map viewBeans = new HashMap();

    public ViewBeanManager(RequestContext context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    /**
     * Returns the view bean of the given class name, or of the given page
     * name of this manager's package; <code>null</code> if there is no such
     * view bean class.
     */
    public Object getViewBean(String name) {
        if (name.indexOf('.') == -1) {
            name = packageName + "." + name + "ViewBean";
        }
        Class viewBeanClass;
        try {
            viewBeanClass = Class.forName(name, false, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
        return ViewBean.class.isAssignableFrom(viewBeanClass) ? getViewBean(viewBeanClass) : null;
    }

    public ViewBean getViewBean(Class viewBeanClass) {
        ViewBean viewBean = (ViewBean) viewBeans.get(viewBeanClass);
        if (viewBean == null) {
            try {
                viewBean = (ViewBean) viewBeanClass.getConstructor(new Class[0]).newInstance(new Object[0]);
            } catch (InvocationTargetException e) {
                // the constructor may have forwarded already (CompleteRequestException)
                if (e.getTargetException() instanceof RuntimeException) {
                    throw (RuntimeException) e.getTargetException();
                }
                throw new WrapperRuntimeException("Cannot create view bean " + viewBeanClass.getName(), e.getTargetException());
            } catch (Exception e) {
                throw new WrapperRuntimeException("Cannot create view bean " + viewBeanClass.getName(), e);
            }
            if (viewBean instanceof RequestParticipant) {
                ((RequestParticipant) viewBean).setRequestContext(context);
            }
            viewBeans.put(viewBeanClass, viewBean);
        }
        return viewBean;
    }
}
