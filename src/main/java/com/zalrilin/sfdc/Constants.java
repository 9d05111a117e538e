package com.zalrilin.sfdc;

public class Constants {

	// Request parameters of a web credential
	public static final String SF_USER = "user";
	public static final String SF_PASSWORD = "password";
	public static final String SF_TOKEN = "token";
	public static final String SF_ORG_TYPE = "orgtype";
	public static final String SF_USER_KEY = "userkey";

	// Key used when a request names none
	public static final String SF_DEFAULT_USER_KEY = "default";

	// Login used when no org is chosen
	public static final String TEMP_USER1 = "temp@zalrilin.com";
	public static final String TEMP_PASS1 = "TempPass1";
}
