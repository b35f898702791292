/*
 * Stand-in for Google Play services' ApiException: a failed call, carrying its Status.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
	private final int statusCode;

	public ApiException(Status status) {
		super(status.statusCode + ": " + status.getStatusMessage());
		statusCode = status.statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
