package com.sun.uwc;

import com.meltatra.jato.ModelTypeMap;
import com.meltatra.jato.ModelTypeMapBase;

/**
 * ModelTypeMapImpl : adds implementation of ModelTypeMap to the ModelTypeMap base 
 * class.This Class can be used if service specific ModelTypeMap class do not 
 * exists.
 */
public class ModelTypeMapImpl extends ModelTypeMapBase 
    implements ModelTypeMap {


}
