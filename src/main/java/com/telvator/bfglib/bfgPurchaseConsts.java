/*
 * The constant names must match the store's text exactly, since callers turn that text into
 * constants with valueOf.
 */
package com.telvator.bfglib;

//! The item states and the answer codes of the Google store, under the names the store sends
public class bfgPurchaseConsts {

	//! State of an item that the store reports
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}

	//! The store's answer to a request
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_ERROR
	}
}
