package com.meltatra.jato.model.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**
 * Keeps the ordinary parameters in insertion order with an index by logical name. The result
 * parameter is held apart from them.
 */
public class StoredProcSchema implements Serializable {
	public String getProcedureName() {
		return this.name; 
	}

	public void setProcedureName( String name ) {
		this.name= name; 
	}

	/**
	 * Returns the number of parameters of the stored procedure (except result parameter)
	 * @return number of parameters
	 */
	public int getNumParameters() {
		// Excludes the result parameter, which is never added to descriptorList.
		return descriptorList.size(); 
	}

	/**
	 * Returns whether the stored procedure has a result parameter
	 * @return true if a result parameter descriptor is set
	 */
	public boolean hasResultParameter() {
		return (getResultParameterDescriptor() != null); 
	}

	/**
	 * Returns the parameter descriptor for the result parameter
	 * @return result parameter descriptor
	 */
	public StoredProcParameterDescriptor getResultParameterDescriptor() {
		return resultDescriptor; 
	}

	/**
	 * Sets the parameter descriptor for the result parameter of the stored procedure
	 * 
	 * @throws IllegalArgumentException if the descriptor is not of type PARAM_RESULT
	 */
	public void setResultParameterDescriptor( StoredProcParameterDescriptor descriptor ) {
		// A null descriptor throws NullPointerException here. A valid call replaces any earlier
		// result descriptor.
		if ( descriptor.getParameterType() != StoredProcParameterDescriptor.PARAM_RESULT ) {
			throw new IllegalArgumentException("Parameter must be of type PARAM_RESULT");
		}
		this.resultDescriptor= descriptor; 
	}

	/**
	 * Get all parameter descriptors for the stored procedure
	 * @return an array of parameter descriptors
	 */
	public StoredProcParameterDescriptor[] getParameterDescriptors() {
		// The array is rebuilt lazily after any add. Because the field is transient, it is also
		// rebuilt after deserialization.
		if ( descriptorArray == null ) {
			descriptorArray= (StoredProcParameterDescriptor[]) descriptorList.toArray( new StoredProcParameterDescriptor[0] );
		}
		return descriptorArray; 
	}

	/**
	 * Add a parameter descriptor to the stored procedure schema
	 * 
	 * @throws IllegalArgumentException if the descriptor is of type PARAM_RESULT
	 */
	public void addParameterDescriptor( StoredProcParameterDescriptor descriptor ) {
		// This keeps the result kind out of the list, so indices cover only ordinary parameters. A
		// null descriptor throws NullPointerException.
		if ( descriptor.getParameterType() == StoredProcParameterDescriptor.PARAM_RESULT ) {
			throw new IllegalArgumentException("Parameter cannot be of type PARAM_RESULT");
		}
		descriptorList.add( descriptor );
		// With a duplicate logical name, the list keeps both descriptors but the map keeps only
		// the last one.
		descriptorMap.put( descriptor.getName(), descriptor );
		// Clears the cached array so the next getParameterDescriptors call includes this
		// descriptor.
		descriptorArray= null;
	}

	/**
	 * Get the parameter descriptor for a particular parameter
	 * 
	 * @param index parameter position
	 * @return parameter descriptor
	 */
	public StoredProcParameterDescriptor getParameterDescriptor( int index ) {
		// The index follows the order of adding. An out-of-range index throws
		// IndexOutOfBoundsException.
		return (StoredProcParameterDescriptor) descriptorList.get( index ); 
	}

	/**
	 * Get the parameter descriptor for a particular parameter
	 * 
	 * @param name parameter name
	 * @return parameter descriptor
	 */
	public StoredProcParameterDescriptor getParameterDescriptor( String name ) {
		// Returns null for an unknown name.
		return (StoredProcParameterDescriptor) descriptorMap.get( name ); 
	}

	private List descriptorList= new ArrayList();
	private Map descriptorMap= new HashMap();
	private transient StoredProcParameterDescriptor[] descriptorArray;
	private StoredProcParameterDescriptor resultDescriptor;
	private String name;
}
