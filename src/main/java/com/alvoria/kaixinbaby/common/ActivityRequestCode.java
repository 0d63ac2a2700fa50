/*
 * Each constant's value is its ordinal plus 100, giving 100 through 103.
 */
package com.alvoria.kaixinbaby.common;

public enum ActivityRequestCode {

	Capcrop_Uni, Crop_Uni, Cap_Uni, RequestCodeSendFamilyCreateSms;

	public int getValue() {
		return this.ordinal() + 100;
	}
}
