package com.pelvarix.familycloud.ap.bean;

/**
 * The access point the phone was connected to: name (SSID), IP, MAC and network id.
 */
public class APInfo {
	private String apName;
	private String apIp;
	private String apMac;
	private Integer networkId;

	public String getApName() {
		return apName;
	}

	public void setApName(String apName) {
		this.apName = apName;
	}

	public String getApIp() {
		return apIp;
	}

	public void setApIp(String apIp) {
		this.apIp = apIp;
	}

	public String getApMac() {
		return apMac;
	}

	public void setApMac(String apMac) {
		this.apMac = apMac;
	}

	public Integer getNetworkId() {
		return networkId;
	}

	public void setNetworkId(Integer networkId) {
		this.networkId = networkId;
	}
}
