/*
 * Plain holder of a position number and a string, created only within this package.
 */
package com.alvoria.kaixinbaby.emotion;

public class SmileValue{
	public int pos = 0;
	public String smileValue = null;

	SmileValue(){}
}
