/*
 * Holds one stored login as text: user name, password, security token and org type. SfCredHost
 * groups these per user key, and its delete matches on the user name.
 */
package com.zalrilin.sfdc;

public class SfCreds {

	private String user;
	private String password;
	private String token;
	private String org_Type;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getOrg_Type() {
		return org_Type;
	}

	public void setOrg_Type(String org_Type) {
		this.org_Type = org_Type;
	}
}
