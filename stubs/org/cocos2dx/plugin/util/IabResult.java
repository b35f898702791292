/*
 * Stand-in for the cocos2d-x plugin's in-app billing helper result (Google Play billing v3): a
 * response code and message from the stand-in store (see IabHelper; the store answers unpaid).
 */
package org.cocos2dx.plugin.util;

public class IabResult {
	private final int response;
	private final String message;

	IabResult(int response, String message) {
		this.response = response;
		// Keeps the message as given, where the billing helper's result appends the description of
		// the response code.
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
