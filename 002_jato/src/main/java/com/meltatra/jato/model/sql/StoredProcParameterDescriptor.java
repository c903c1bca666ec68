package com.meltatra.jato.model.sql;

import com.meltatra.jato.model.ModelFieldDescriptor;

import java.io.Serializable;

/**
 * One stored procedure parameter. It pairs the logical name used for lookup with the physical
 * database name, SQL type, kind and Java class.
 */
public class StoredProcParameterDescriptor implements ModelFieldDescriptor, Serializable {

	/**
	 * PARAM_RESULT is 0, the default value of an int field. A descriptor whose kind was never set
	 * therefore counts as a result parameter.
	 */
	public static final int PARAM_RESULT= 0;
	public static final int PARAM_IN= 1;
	public static final int PARAM_OUT= 2;
	public static final int PARAM_INOUT= 3;
	public static final int PARAM_RETURN= 4;
	public static final int PARAM_UNKNOWN= 5;


	/*
	 * logical name of the parameter
	 */
	private String logicalName;

	/*
	 * Actual (physical) parameter-name
	 */
	private String paramName;

	/*
	 * Parameter-type as defined in <code>java.sql.Types</code>
	 */
	private int sqlType;

	/*
	 * Kind of the parameter (one of the PARAM_ constants)
	 */
	private int paramType;

	/*
	 * Class corresponding to the parameter-type
	 */
	private Class fieldClass;

	/**
	 * Leaves every field null or 0, which makes the kind PARAM_RESULT.
	 * StoredProcSchema.addParameterDescriptor rejects such a descriptor until setParameterType is
	 * called.
	 */
	public StoredProcParameterDescriptor() {
	}

	/**
	 * Construct a parameter
	 *
	 * @param logicalname of the parameter (used for access within JATO)
	 * @param paramname of the parameter (physical name in DB)
	 * @param paramtype type of the parameter (in, out, inout, result, return)
	 * @param sqlType of the parameter (as defined in java.sql.Types)
	 * @param fieldclass class of the parameter
	 */
	public StoredProcParameterDescriptor( String logicalname, String paramname, int paramtype, int sqlType, Class fieldclass ) {
		// The constructor takes paramtype before sqlType. Both are int, so swapped arguments still
		// compile.
		logicalName= logicalname;
		paramName= paramname;
		this.sqlType= sqlType;
		fieldClass= fieldclass;
		paramType= paramtype;
	}

	// ----------------------------------------------------------------
	// ModelFieldDescriptor Interface
	// ----------------------------------------------------------------

	/**
	 * Gets the name used to cache the field instance.
	 *
	 * @return the instance cache name of the field
	 */
	public String getName() {
		// This logical name is the key StoredProcSchema uses for lookup by name.
		return logicalName;
	}

	/**
	 * Sets name assigned to the field
	 *
	 * @param logicalname The name to set assigned to the field
	 */
	public void setName( String logicalname ) {
		this.logicalName=logicalname;
	}

	/**
	 * Get actual Parameter name
	 *
	 * @return String
	 */
	public String getParamName() {
		return paramName;
	}

	/**
	 * Sets actual parameter name
	 *
	 * @param paramname value to set the parameter name to.
	 */
	public void setParamName( String paramname ) {
		this.paramName=paramname;
	}

	/**
	 * Get parameter sqltype defined in java.sql.Types
	 *
	 * @return int
	 */
	public int getSQLType() {
		return sqlType;
	}

	/**
	 * Sets parameter sqltype
	 *
	 * @param sqlType new value.
	 */
	public void setSQLType( int sqlType ) {
		this.sqlType= sqlType;
	}

	/**
	 * Get field Class
	 *
	 * @return Class
	 */
	public Class getFieldClass() {
		return fieldClass;
	}

	/**
	 * Sets parameter fieldclass
	 *
	 * @param fieldclass new value.
	 */
	public void setFieldClass( Class fieldclass ) {
		fieldClass= fieldclass;
	}

	/**
	 * Get parameter Class
	 *
	 * @return Class
	 */
	public Class getParameterClass() {
		// Backed by the same field as getFieldClass. Setting either one changes both.
		return fieldClass;
	}

	/**
	 * Sets parameter Class
	 *
	 * @param fieldClass new fieldClass.
	 */
	public void setParameterClass( Class fieldClass ) {
		this.fieldClass=fieldClass;
	}

	/**
	 * Get parameter type
	 *
	 * @return int
	 */
	public int getParameterType() {
		return paramType;
	}

	/**
	 * Sets parametertype constants
	 *
	 * @param paramtype new parameter type.
	 */
	public void setParameterType( int paramtype ) {
		// No range check: any int is stored, including values outside the PARAM_ constants.
		this.paramType=paramtype;
	}

}
