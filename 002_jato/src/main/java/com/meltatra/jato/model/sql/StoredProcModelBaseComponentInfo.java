/*
 * Describes a stored-procedure model component to a tool that reads component metadata. It
 * supplies a component descriptor, two configuration properties (data source name and procedure
 * name) and two field groups (result columns and parameters). Each label is looked up through
 * ModelComponentInfoSupport, keyed by this class plus a key string, with an English default. Both
 * descriptor arrays are built on first request and kept in instance fields. Class objects are
 * found by name on first use and stored in static fields through classForName.
 */
package com.meltatra.jato.model.sql;

import com.meltatra.jato.component.ComponentDescriptor;
import com.meltatra.jato.component.ConfigPropertyDescriptor;
import com.meltatra.jato.model.ExtensibleModelComponentInfo;
import com.meltatra.jato.model.ModelComponentInfoSupport;
import com.meltatra.jato.model.ModelFieldGroupDescriptor;

import java.util.ArrayList;
import java.util.List;

public class StoredProcModelBaseComponentInfo extends ExtensibleModelComponentInfo {
  /**
   * Returns a component descriptor for this component.
   *
   * @return component descriptor
   */
  public ComponentDescriptor getComponentDescriptor() {
    // A new descriptor is built on every call, unlike the configuration and field group arrays,
    // which are cached.
    ComponentDescriptor cd = new ComponentDescriptor("com.meltatra.jato.model.sql.StoredProcModelBase");

    cd.setName("StoredProcModel");

    // This ternary is repeated throughout the file. When the static field is still null, it
    // resolves the Class by name, stores it and passes it on. Later calls reuse the stored Class.
    cd.setDisplayName(
      ModelComponentInfoSupport.labelValue(
        (storedProcModelBaseComponentInfoClass == null)?storedProcModelBaseComponentInfoClass = classForName("com.meltatra.jato.model.sql.StoredProcModelBaseComponentInfo"):storedProcModelBaseComponentInfoClass,"DISPLAY_NAME",
        "JDBC Stored Procedure Model"
      )
    );
    cd.setShortDescription(
      ModelComponentInfoSupport.labelValue(
        (storedProcModelBaseComponentInfoClass == null)?storedProcModelBaseComponentInfoClass = classForName("com.meltatra.jato.model.sql.StoredProcModelBaseComponentInfo"):storedProcModelBaseComponentInfoClass,"DESCRIPTION",
        "A model for executing stored procedures on an RDBMS using JDBC"
      )
    );

    return cd;
  }

  /**
  * Gets the configuration property descriptors for the component.
  *
  * @return configuration property descriptors
  */
  public ConfigPropertyDescriptor[] getConfigPropertyDescriptors() {
    // After the first call the same array instance is returned. Every caller shares it, so
    // changing an element changes what later calls see.
    if(null != configPropertyDescriptors) return configPropertyDescriptors;

    List descriptors = new ArrayList();
    descriptors.add(createDataSourceNameDescriptor());
    descriptors.add(createProcedureNameDescriptor());
    // The array order follows the add calls: index 0 is the data source name and index 1 is the
    // procedure name.
    configPropertyDescriptors = (ConfigPropertyDescriptor[]) descriptors.toArray(
      new ConfigPropertyDescriptor[descriptors.size()]);

    return configPropertyDescriptors;
  }
  /**
   * Both property factories are static and build a new String-typed descriptor on every call. The
   * property is neither hidden nor expert, and it is optional. The value policy is
   * DEDICATED_VALUE.
   */
  protected static ConfigPropertyDescriptor createDataSourceNameDescriptor() {
    ConfigPropertyDescriptor descriptor;

    descriptor = new ConfigPropertyDescriptor(
      DATA_SOURCE_NAME,
      (stringClass == null)?stringClass = classForName("java.lang.String"):stringClass
    );

    descriptor.setDisplayName(
      ModelComponentInfoSupport.labelValue(
        (storedProcModelBaseComponentInfoClass == null)?storedProcModelBaseComponentInfoClass = classForName("com.meltatra.jato.model.sql.StoredProcModelBaseComponentInfo"):storedProcModelBaseComponentInfoClass,"DATA_SOURCE_NAME",
        "DataSource Name"
      )
    );
    descriptor.setHidden(false);
    descriptor.setExpert(false);

    descriptor.setMandatory(false);
    descriptor.setValuePolicy(ConfigPropertyDescriptor.DEDICATED_VALUE);

    return descriptor;
  }
  /**
   * This factory uses the same settings as the data source factory. Only the property name and the
   * label key differ.
   */
  protected static ConfigPropertyDescriptor createProcedureNameDescriptor() {
    ConfigPropertyDescriptor descriptor;

    descriptor = new ConfigPropertyDescriptor(
      PROCEDURE_NAME,
      (stringClass == null)?stringClass = classForName("java.lang.String"):stringClass
    );

    descriptor.setDisplayName(
      ModelComponentInfoSupport.labelValue(
        (storedProcModelBaseComponentInfoClass == null)?storedProcModelBaseComponentInfoClass = classForName("com.meltatra.jato.model.sql.StoredProcModelBaseComponentInfo"):storedProcModelBaseComponentInfoClass,"PROCEDURE_NAME",
        "Procedure Name"
      )
    );
    descriptor.setHidden(false);
    descriptor.setExpert(false);

    descriptor.setMandatory(false);
    descriptor.setValuePolicy(ConfigPropertyDescriptor.DEDICATED_VALUE);

    return descriptor;
  }
  /**
  * Gets field group descriptors for the component.
  *
  * @return field group descriptors
  */
  public ModelFieldGroupDescriptor[] getModelFieldGroupDescriptors() {
    // This uses the same build-once caching as getConfigPropertyDescriptors, with a separate
    // field.
    if(null != modelFieldGroupDescriptors) return modelFieldGroupDescriptors;

    List fieldGroupDescriptors = new ArrayList();
    ModelFieldGroupDescriptor fieldGroup;

    // The result-column group pairs QueryFieldSchema with QueryFieldDescriptor and passes an empty
    // array of extra configuration properties. The adder and setter method names are plain
    // strings, so the compiler does not check them against those classes.
    fieldGroup = new ModelFieldGroupDescriptor(
      "ResultColumns",
      (queryFieldSchemaClass == null)?queryFieldSchemaClass = classForName("com.meltatra.jato.model.sql.QueryFieldSchema"):queryFieldSchemaClass,
      new ConfigPropertyDescriptor[] {
      },
      (queryFieldDescriptorClass == null)?queryFieldDescriptorClass = classForName("com.meltatra.jato.model.sql.QueryFieldDescriptor"):queryFieldDescriptorClass,
      "addFieldDescriptor", "setFieldSchema"
    );

    // The base name comes from textValue rather than labelValue and defaults to "column".
    fieldGroup.setFieldBaseName(
      ModelComponentInfoSupport.textValue(
        (storedProcModelBaseComponentInfoClass == null)?storedProcModelBaseComponentInfoClass = classForName("com.meltatra.jato.model.sql.StoredProcModelBaseComponentInfo"):storedProcModelBaseComponentInfoClass, "RESULT_COLUMN_BASE_NAME", "column"
      )
    );
    fieldGroup.setFieldTypeDisplayName(
      ModelComponentInfoSupport.labelValue(
        (storedProcModelBaseComponentInfoClass == null)?storedProcModelBaseComponentInfoClass = classForName("com.meltatra.jato.model.sql.StoredProcModelBaseComponentInfo"):storedProcModelBaseComponentInfoClass, "RESULT_COLUMN_FIELD_TYPE_DISPLAY_NAME", "Column"
      )
    );
    fieldGroup.setGroupDisplayName(
      ModelComponentInfoSupport.labelValue(
        (storedProcModelBaseComponentInfoClass == null)?storedProcModelBaseComponentInfoClass = classForName("com.meltatra.jato.model.sql.StoredProcModelBaseComponentInfo"):storedProcModelBaseComponentInfoClass, "RESULT_GROUP_DISPLAY_NAME", "Result Columns"
      )
    );
    // This explicitly sets no property editor class for fields in this group.
    fieldGroup.setFieldPropertyEditorClass(null );

    fieldGroupDescriptors.add(fieldGroup);

    // The parameter group names StoredProcSchema.addParameterDescriptor as its adder. That method
    // throws IllegalArgumentException for a descriptor of type PARAM_RESULT, which must be set
    // through setResultParameterDescriptor instead.
    fieldGroup = new ModelFieldGroupDescriptor(
      "Parameters",
      (storedProcSchemaClass == null)?storedProcSchemaClass = classForName("com.meltatra.jato.model.sql.StoredProcSchema"):storedProcSchemaClass,
      new ConfigPropertyDescriptor[] {
      },
      (storedProcParameterDescriptorClass == null)?storedProcParameterDescriptorClass = classForName("com.meltatra.jato.model.sql.StoredProcParameterDescriptor"):storedProcParameterDescriptorClass,
      "addParameterDescriptor", "setProcedureSchema"
    );

    fieldGroup.setFieldBaseName(
      ModelComponentInfoSupport.textValue(
        (storedProcModelBaseComponentInfoClass == null)?storedProcModelBaseComponentInfoClass = classForName("com.meltatra.jato.model.sql.StoredProcModelBaseComponentInfo"):storedProcModelBaseComponentInfoClass, "PARAMETER_BASE_NAME", "parameter"
      )
    );
    fieldGroup.setFieldTypeDisplayName(
      ModelComponentInfoSupport.labelValue(
        (storedProcModelBaseComponentInfoClass == null)?storedProcModelBaseComponentInfoClass = classForName("com.meltatra.jato.model.sql.StoredProcModelBaseComponentInfo"):storedProcModelBaseComponentInfoClass, "PARAMETERS_FIELD_TYPE_DISPLAY_NAME", "Parameter"
      )
    );
    fieldGroup.setGroupDisplayName(
      ModelComponentInfoSupport.labelValue(
        (storedProcModelBaseComponentInfoClass == null)?storedProcModelBaseComponentInfoClass = classForName("com.meltatra.jato.model.sql.StoredProcModelBaseComponentInfo"):storedProcModelBaseComponentInfoClass, "PARAMETERS_GROUP_DISPLAY_NAME", "Parameters"
      )
    );
    fieldGroup.setFieldPropertyEditorClass(null );

    fieldGroupDescriptors.add(fieldGroup);

    // The final order is ResultColumns at index 0 and Parameters at index 1.
    modelFieldGroupDescriptors = (ModelFieldGroupDescriptor[]) fieldGroupDescriptors.toArray(
      new ModelFieldGroupDescriptor[fieldGroupDescriptors.size()]);

    return modelFieldGroupDescriptors;
  }

  // Configuration property name constants
 /** Constant for PROCEDURE_NAME. */
  public static final String PROCEDURE_NAME = "procedureName";
 /** Constant for DATA_SOURCE_NAME. */
  public static final String DATA_SOURCE_NAME = "dataSourceName";

  // Fields
  private ConfigPropertyDescriptor[] configPropertyDescriptors;
  /**
   * Both cache fields stay null until their getter first runs. They are per instance, so each info
   * object builds its own arrays.
   */
  private ModelFieldGroupDescriptor[] modelFieldGroupDescriptors;

  // Lazily resolved class references
  static Class storedProcModelBaseComponentInfoClass;

  /**
   * Each of these static Class fields starts null and is filled by the first ternary that needs
   * it. All instances then share the value.
   */
  static Class stringClass;

  static Class queryFieldSchemaClass;

  static Class queryFieldDescriptorClass;

  static Class storedProcSchemaClass;

  static Class storedProcParameterDescriptorClass;

  /**
   * This turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError. The
   * lookup can then sit inside expressions and static factories that declare no exceptions. An
   * unknown name surfaces as an Error that carries the original exception as its cause.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException x) {
      // initCause returns Throwable, so the cast is needed to rethrow it as NoClassDefFoundError.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
    }
  }
}
