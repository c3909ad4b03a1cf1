package com.amazon.inapp.purchasing;

/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): only the members
 * that bfglib calls. See PurchasingManager for what the store answers.
 */
public enum Offset {
	BEGINNING
}
