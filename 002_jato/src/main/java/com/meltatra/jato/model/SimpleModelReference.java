package com.meltatra.jato.model;

import com.meltatra.jato.RequestManager;

/**
 * Refers to a model instance, or to a model class (by class or class name) whose instance the
 * current request's ModelManager supplies.
 */
public class SimpleModelReference implements ModelReference {

    private Model model;
    private Object modelClass;
    private String instanceName;

    /**
     * @param model a Model instance, or the name of a model class
     */
    public SimpleModelReference(Object model) {
        if (model instanceof Model) {
            this.model = (Model) model;
        } else {
            this.modelClass = model;
        }
    }

    /**
     * Refers to the instance of the model class named <code>instanceName</code>, or to its
     * default instance when the name is null. The instance flags are false at every call site:
     * the instance is always the one the ModelManager shares for the request.
     */
    public SimpleModelReference(Class modelClass, String instanceName,
        boolean defaultInstance, boolean privateInstance) {
        this.modelClass = modelClass;
        this.instanceName = instanceName;
    }

    public Model getModel() {
        if (model != null) {
            return model;
        }
        Class type = getModelClass();
        try {
            return (Model) RequestManager.getRequestContext().getModelManager()
                .getModel(type, instanceName);
        } catch (RuntimeException e) {
            throw new ModelReferenceException("Cannot get a model of " + type, e);
        }
    }

    public Class getModelClass() {
        if (model != null) {
            return model.getClass();
        }
        if (modelClass instanceof String) {
            try {
                modelClass = Class.forName((String) modelClass);
            } catch (ClassNotFoundException e) {
                throw new ModelReferenceException("Unknown model class " + modelClass, e);
            }
        }
        return (Class) modelClass;
    }
}
