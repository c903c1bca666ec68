package com.meltatra.jato.model.ws;

import com.meltatra.jato.component.ComponentDescriptor;
import com.meltatra.jato.component.ConfigPropertyDescriptor;
import com.meltatra.jato.model.ModelComponentInfoSupport;
import com.meltatra.jato.model.object.ObjectAdapterModelComponentInfo;

import java.util.LinkedList;
import java.util.List;

/**
 * Model component descriptor information that can be used for
 * registering and configuring a web service model
 * with a visual development tools.
 */
public class WebServiceModelComponentInfo extends ObjectAdapterModelComponentInfo {

    ////////////////////////////////////////////////////////////////////////////
    // Instance variables
    ////////////////////////////////////////////////////////////////////////////
    private ConfigPropertyDescriptor[] configPropertyDescriptors;

    ////////////////////////////////////////////////////////////////////////////
    // ModelComponentInfo methods
    ////////////////////////////////////////////////////////////////////////////


    /**
     * Returns the component descriptor describing the web service model.
     *
     * @return the component descriptor describing the web service model
     */
    public ComponentDescriptor getComponentDescriptor(){
        ComponentDescriptor cd =
            new ComponentDescriptor("com.meltatra.jato.model.ws.WebServiceModel");

        cd.setName("WebServiceModel");
        cd.setDisplayName(ModelComponentInfoSupport.labelValue(WebServiceModelComponentInfo.class,"DISPLAY_NAME","JAX-RPC Web Service Model"));
        cd.setShortDescription(ModelComponentInfoSupport.labelValue(WebServiceModelComponentInfo.class,"DESCRIPTION","A model for executing web services using JAX-RPC"));

        return cd;
    }


    /**
     * Returns additional, model specific, config property descriptors
     * that describe the configuration of the model.
     *
     * @return additional, model specific, config property descriptors
     */
    public ConfigPropertyDescriptor[] getConfigPropertyDescriptors(){
        // The array is built on the first call and cached on this instance, so every later call
        // returns the same array object and changes made to it by one caller are seen by all later
        // callers.
        if (configPropertyDescriptors != null)
            return configPropertyDescriptors;

        // list all the config property descriptors
        List l = new LinkedList();
        // The returned array keeps the order of the adds: the four hidden mapping descriptors,
        // then the default dataset name, then the object factory.
        ConfigPropertyDescriptor cpdhint;

        // objectType property
        cpdhint = createObjectTypeNameDescriptor();
        // The object type and mapping descriptors are included in the configuration but marked
        // hidden.
        cpdhint.setHidden(true);
        l.add(cpdhint);

        // object type mappings cpd
        cpdhint = createTypeMappingsDescriptor();
        cpdhint.setHidden(true);
        l.add(cpdhint);
        // field type mappings cpd
        cpdhint = createKeyTypeMappingsDescriptor();
        cpdhint.setHidden(true);
        l.add(cpdhint);
        // key mappings cpd
        cpdhint = createKeyMappingsDescriptor();
        cpdhint.setHidden(true);
        l.add(cpdhint);

        // the default dataset name
        l.add(createDefaultDatasetNameDescriptor());

        // the object adapter
        l.add(createObjectFactoryDescriptor(JaxRpcStubFactory.class,
            ModelComponentInfoSupport.labelValue(WebServiceModelComponentInfo.class, "OBJECT_FACTORY",
                "JAX-RPC Stub Factory")));

        // convert cpd list to array
        configPropertyDescriptors = (ConfigPropertyDescriptor[]) l.toArray(new ConfigPropertyDescriptor[l.size()]);
        // This return is reached only on the first call; later calls return early from the cached
        // field.
        return configPropertyDescriptors;
    }
}
