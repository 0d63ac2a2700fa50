/*
 * Abstract holder pairing a name with a typed value in public fields.
 */
package com.alvoria.kaixinbaby.util;

public abstract class KBNamedValue<T> {
	
	public KBNamedValue(String n, T v){
		name = n;
		value = v;
	}
	
	public String name;
	public T value;

}
