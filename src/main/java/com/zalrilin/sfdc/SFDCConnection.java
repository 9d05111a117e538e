/*
 * Holds the login id, password and target server of one connection, as plain mutable fields with
 * no checks on what is set.
 */
package com.zalrilin.sfdc;

public class SFDCConnection {

	public enum SFDCServer { PRODUCTION, DEVELOPMENT, SANDBOX }

	private int id;
	private String loginId;
	private String password;
	/**
	 * Starts as PRODUCTION, so a connection whose server is never set targets production;
	 * setServer stores null as given.
	 */
	private SFDCServer server = SFDCServer.PRODUCTION;

	public void setId(int id) {
		this.id = id;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public SFDCServer getServer() {
		return server;
	}

	public void setServer(SFDCServer server) {
		this.server = server;
	}
}
