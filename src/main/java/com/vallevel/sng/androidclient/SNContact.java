/*
 * Holds one contact's profile and status fields as read from a server reply; every field is set
 * once in the constructor and then only read through getters, since there are no setters.
 */
package com.vallevel.sng.androidclient;

import java.sql.Timestamp;

public class SNContact {
	private String		contactId;
	private String		firstName;
	private String		lastName;
	private String		nickName;
	private String		statusText;
	private String		profileWebURL;
	private Timestamp	statusTextLastUpdateTime;
	private String		statusIcon;

	/**
	 * The argument order differs from the field order: statusIcon comes before profileWebURL and
	 * the update time is last, so check it when adding a parameter.
	 */
	public SNContact(String contactId, String firstName, String lastName, String nickName, String statusText, String statusIcon,
			String profileWebURL, Timestamp statusTextLastUpdateTime) {
		super();
		this.contactId = contactId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.nickName = nickName;
		this.statusText = statusText;
		this.profileWebURL = profileWebURL;
		this.statusTextLastUpdateTime = statusTextLastUpdateTime;
		this.statusIcon = statusIcon;
	}

	public String getContactId() {
		return contactId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getNickName() {
		return nickName;
	}

	public String getStatusText() {
		return statusText;
	}

	public String getStatusIcon() {
		return statusIcon;
	}

	public String getProfileWebURL() {
		return profileWebURL;
	}

	/**
	 * Returns the update time in epoch milliseconds, or 0 when none was given, so callers can
	 * compare times without a null check.
	 */
	public long getStatusTextLastUpdateTime() {
		return statusTextLastUpdateTime == null ? 0 : statusTextLastUpdateTime.getTime();
	}

	/**
	 * Fields are tab-separated and the text ends with a newline, so a printed list shows each
	 * contact on its own line.
	 */
	public String toString() {
		return "SNContact{" + "\t contactId=" + contactId + "\t firstName=" + firstName + "\t lastName=" + lastName + "\t nickName="
				+ nickName + "\t statusText=" + statusText + "\t profileWebURL=" + profileWebURL + "\t statusTextLastUpdateTime="
				+ statusTextLastUpdateTime + "\t statusIcon=" + statusIcon + "}\n";
	}
}
