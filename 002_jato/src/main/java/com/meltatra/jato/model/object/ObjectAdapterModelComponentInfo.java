package com.meltatra.jato.model.object;

import com.meltatra.jato.component.ConfigPropertyDescriptor;
import com.meltatra.jato.model.ExtensibleModelComponentInfo;
import com.meltatra.jato.model.ModelComponentInfoSupport;

import java.util.Map;

/**
 * Base of the design-time infos of models that adapt objects (such as web service stubs): the
 * configuration properties such models share.
 */
public class ObjectAdapterModelComponentInfo extends ExtensibleModelComponentInfo {
    /** The type name of the adapted objects. */
    public ConfigPropertyDescriptor createObjectTypeNameDescriptor() {
        return create("objectTypeName", String.class, "OBJECT_TYPE_NAME", "Object Type Name");
    }

    /** The mapping of object types. */
    public ConfigPropertyDescriptor createTypeMappingsDescriptor() {
        return create("typeMappings", Map.class, "TYPE_MAPPINGS", "Type Mappings");
    }

    /** The mapping of the types of the keys (model fields). */
    public ConfigPropertyDescriptor createKeyTypeMappingsDescriptor() {
        return create("keyTypeMappings", Map.class, "KEY_TYPE_MAPPINGS", "Key Type Mappings");
    }

    /** The mapping of the keys (model fields) to object properties. */
    public ConfigPropertyDescriptor createKeyMappingsDescriptor() {
        return create("keyMappings", Map.class, "KEY_MAPPINGS", "Key Mappings");
    }

    /** The dataset the model shows first. */
    public ConfigPropertyDescriptor createDefaultDatasetNameDescriptor() {
        return create("defaultDatasetName", String.class, "DEFAULT_DATASET_NAME", "Default Dataset Name");
    }

    /** The factory of the adapted objects, of the given type. */
    public ConfigPropertyDescriptor createObjectFactoryDescriptor(Class factoryClass, String displayName) {
        ConfigPropertyDescriptor descriptor = new ConfigPropertyDescriptor("objectFactory", factoryClass);
        descriptor.setDisplayName(displayName);
        return descriptor;
    }

    private static ConfigPropertyDescriptor create(String name, Class type, String labelKey, String label) {
        ConfigPropertyDescriptor descriptor = new ConfigPropertyDescriptor(name, type);
        descriptor.setDisplayName(ModelComponentInfoSupport.labelValue(
            ObjectAdapterModelComponentInfo.class, labelKey, label));
        return descriptor;
    }
}
