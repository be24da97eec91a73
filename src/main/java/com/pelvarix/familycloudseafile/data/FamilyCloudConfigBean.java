package com.pelvarix.familycloudseafile.data;

/**
 * The family cloud settings stored per server host: the host name and the push registration id.
 */
public class FamilyCloudConfigBean {
	private String hostName;
	private String regId;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getRegId() {
		return regId;
	}

	public void setRegId(String regId) {
		this.regId = regId;
	}
}
