package com.meltatra.jato.model;

import com.meltatra.jato.component.design.ComponentDesignContext;
import com.meltatra.jato.component.design.DesignActionException;
import com.meltatra.jato.component.design.objmodel.model.ModelNode;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the design actions on model components. performAction keeps the context of the run;
 * subclasses call super.performAction first and then work on the context and the model node.
 */
public class ModelComponentDesignActionSupport {
    private static final Logger logger = Logger.getLogger(ModelComponentDesignActionSupport.class.getName());

    private String name;
    private ComponentDesignContext context;

    public void setName(String name) {
        this.name = name;
    }

    public void performAction(ComponentDesignContext context) throws DesignActionException {
        this.context = context;
    }

    public ComponentDesignContext getContext() {
        return context;
    }

    /**
     * The stored form of the model being designed.
     */
    public ModelNode getModelNode() {
        return context.getModelNode();
    }

    /**
     * Logs which action runs on which component.
     */
    public void debugContextInfo() {
        logger.fine("Design action " + name + " on component " + context.getComponentLogicalName());
    }

    public void verboseDebug(String message) {
        logger.log(Level.FINEST, message);
    }
}
