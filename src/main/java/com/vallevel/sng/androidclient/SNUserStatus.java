/*
 * Immutable holder for one user status, its text and icon. toString puts both on one tab-separated
 * line.
 */
package com.vallevel.sng.androidclient;

public class SNUserStatus {
	private String		statusText;
	private String		statusIcon;

	public SNUserStatus(String statusText, String statusIcon) {
		super();
		this.statusText = statusText;
		this.statusIcon = statusIcon;
	}

	public String getStatusText() {
		return statusText;
	}

	public String getStatusIcon() {
		return statusIcon;
	}

	public String toString() {
		return "SNUserStatus{" + "\t statusText=" + statusText + "\t statusIcon=" + statusIcon + "}\n";
	}
}
