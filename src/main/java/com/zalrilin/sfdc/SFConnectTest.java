/*
 * Holds the outcome of a login check, a validity flag and a message that starts empty rather than
 * null.
 */
package com.zalrilin.sfdc;

public class SFConnectTest {

	private boolean valid;
	private String message = "";

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
