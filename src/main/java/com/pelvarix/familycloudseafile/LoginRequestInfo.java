package com.pelvarix.familycloudseafile;

import com.pelvarix.familycloud.backendinterface.ILoginRequestInfo;

/**
 * The login FamilyActivity hands to SeafileClient: the server the page named and the app's account.
 */
public class LoginRequestInfo implements ILoginRequestInfo {
	private String ipAddr;
	private String userName;
	private String password;

	public LoginRequestInfo(String ipAddr, String userName, String password) {
		this.ipAddr = ipAddr;
		this.userName = userName;
		this.password = password;
	}

	@Override
	public String ipAddr() {
		return ipAddr;
	}

	@Override
	public String userName() {
		return userName;
	}

	@Override
	public String password() {
		return password;
	}
}
