package com.esri.terraformer.core;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("serial")
public abstract class BaseGeometry<T> extends ArrayList<T>{

	protected BaseGeometry() {
	    super();
    }
	
	protected BaseGeometry(int initialCapacity){
		 super(initialCapacity);
	}
	
	protected BaseGeometry(Collection<T> c){
		super(c);
	}
	
	public abstract boolean isValid();
	public abstract boolean isEquivalentTo(BaseGeometry<?> other);
	
	public abstract GeometryType getType();
	
	/*
     * Performs some basic equality check between the two objects.
     *
     * Checks for null, class type, number of defined elements.
     *
     * @returns null if more checks need to be done EG geometries have the same class but other aspects need to be compared.
     */
	static Boolean naiveEquals(BaseGeometry<?> obj1, BaseGeometry<?> obj2){
		
		if(obj1 == null || obj2 == null){
			return false;
		};
		
		//type of geometry
		if(obj1.getType() != obj2.getType()){
			return false;
		}
		
		if(obj1.getClass() != obj2.getClass()){
			return false;
		};
		
		if(obj1.size() != obj2.size()){
			return false;
		};
		
		if(obj1 == obj2){
			return true;
		};
		
		if(obj1.equals(obj2)){
			return true;
		};
		
		// All checks passed but equals was false, so a deeper comparison is still needed.
		return null;
	}
}
