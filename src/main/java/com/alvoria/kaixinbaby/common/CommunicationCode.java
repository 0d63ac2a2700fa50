/*
 * Each constant's value is its ordinal plus 100, so Bewith_Comein_UgcSend is 100 and
 * UgcSend_Comein_AudioRecord is 103.
 */
package com.alvoria.kaixinbaby.common;

public enum CommunicationCode {

	Bewith_Comein_UgcSend, UgcSend_Backto_Bewith, UgcSend_Backto_Location, UgcSend_Comein_AudioRecord;

	public int getValue() {
		return this.ordinal() + 100;
	}
}
