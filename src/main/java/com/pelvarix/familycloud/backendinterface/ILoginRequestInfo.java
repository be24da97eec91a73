package com.pelvarix.familycloud.backendinterface;

/**
 * What a backend client logs in with: the server's address and the account.
 */
public interface ILoginRequestInfo {

	String ipAddr();

	String userName();

	String password();
}
