package com.meltatra.jato;

import com.meltatra.jato.model.Model;
import com.meltatra.jato.util.WrapperRuntimeException;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Creates the models of one request. Each class and instance name gives one
 * instance per request; the default instance of a class has no name. A
 * named instance may be looked up in the session under its name, and stored
 * there. A named instance is created through the model's constructor that
 * takes the name, if it has one, otherwise through its no-argument
 * constructor. Models that are request participants receive the request
 * context.
 */
public class ModelManager {

    private RequestContext context;
    private Map models = new HashMap();

    public ModelManager(RequestContext context, ModelTypeMap modelTypeMap) {
        this.context = context;
    }

    public Model getModel(Class modelClass) {
        return (Model) getModel(modelClass, null, false, false);
    }

    public Object getModel(String className) throws ClassNotFoundException {
        return getModel(loadClass(className));
    }

    public Object getModel(Class modelClass, String instanceName) {
        return getModel(modelClass, instanceName, false, false);
    }

    public Object getModel(String className, String instanceName) throws ClassNotFoundException {
        return getModel(loadClass(className), instanceName);
    }

    public Object getModel(Class modelClass, String instanceName, boolean lookInSession) {
        return getModel(modelClass, instanceName, lookInSession, false);
    }

    public Object getModel(Class modelClass, String instanceName, boolean lookInSession,
                           boolean storeInSession) {
        String key = modelClass.getName() + "#" + instanceName;
        Object model = models.get(key);
        if (model == null) {
            if (lookInSession) {
                HttpSession session = context.getRequest().getSession(false);
                Object stored = (session != null) ? session.getAttribute(instanceName) : null;
                if (modelClass.isInstance(stored)) {
                    model = stored;
                }
            }
            if (model == null) {
                model = createModel(modelClass, instanceName);
            }
            if (storeInSession) {
                context.getRequest().getSession().setAttribute(instanceName, model);
            }
            if (model instanceof RequestParticipant) {
                ((RequestParticipant) model).setRequestContext(context);
            }
            models.put(key, model);
        }
        return model;
    }

    private Object createModel(Class modelClass, String instanceName) {
        try {
            if (instanceName != null) {
                try {
                    return modelClass.getConstructor(new Class[] {String.class})
                        .newInstance(new Object[] {instanceName});
                } catch (NoSuchMethodException e) {
                    // no named constructor; the no-argument one follows
                }
            }
            return modelClass.getConstructor(new Class[0]).newInstance(new Object[0]);
        } catch (InvocationTargetException e) {
            if (e.getTargetException() instanceof RuntimeException) {
                throw (RuntimeException) e.getTargetException();
            }
            throw new WrapperRuntimeException("Cannot create model " + modelClass.getName(), e.getTargetException());
        } catch (Exception e) {
            throw new WrapperRuntimeException("Cannot create model " + modelClass.getName(), e);
        }
    }

    private Class loadClass(String className) throws ClassNotFoundException {
        return Class.forName(className, true, getClass().getClassLoader());
    }
}
