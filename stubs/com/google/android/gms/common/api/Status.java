/*
 * Stand-in for Google Play services' Status: the status code and message of a sign-in result.
 */
package com.google.android.gms.common.api;

public final class Status {
	final int statusCode;
	private final String statusMessage;

	public Status(int statusCode, String statusMessage) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	public String getStatusMessage() {
		return statusMessage;
	}
}
