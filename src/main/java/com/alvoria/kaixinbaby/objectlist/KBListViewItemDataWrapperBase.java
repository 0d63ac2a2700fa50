/*
 * Abstract base pairing a list item's raw data with its position and a total; subclasses implement
 * preProcess.
 */
package com.alvoria.kaixinbaby.objectlist;

public abstract class KBListViewItemDataWrapperBase<T> {
	public int position;
	public int total;
	public T rawData;
	public KBListViewItemDataWrapperBase(){
		
	}
	
	public T getRawData() {
		return this.rawData;
	}
	public KBListViewItemDataWrapperBase(int position, T obj){
		this.position = position;
		rawData = obj;
	}
	
	public abstract void preProcess();

}
