package com.dalvato.phonebook.ui;

/**
 * Social network status (Facebook, Twitter..)
 */
public class TStatus {
	/**
	 * Status text
	 */
	public String Text;
	/**
	 * Status date
	 */
	public long Date;
	/**
	 * Status providerid
	 */
	public int Provider;
}
