/*
 * Holds the server details that the connector client reads from the server info endpoint or gets
 * from the alternate lookup, and that the license check and server info output read back. It is a
 * plain mutable bean: the flags stay false and the other fields null until set.
 */
package org.ellaria.common.cli;

import java.util.Calendar;

public class ServerInfo {

	private String product;
	private String version;
	private Calendar buildDate;
	private boolean connectorAvailable;
	private boolean licenseValid;
	private String licenseMessage;

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Calendar getBuildDate() {
		return buildDate;
	}

	public void setBuildDate(Calendar buildDate) {
		this.buildDate = buildDate;
	}

	public boolean isConnectorAvailable() {
		return connectorAvailable;
	}

	public void setConnectorAvailable(boolean connectorAvailable) {
		this.connectorAvailable = connectorAvailable;
	}

	public boolean isLicenseValid() {
		return licenseValid;
	}

	public void setLicenseValid(boolean licenseValid) {
		this.licenseValid = licenseValid;
	}

	public String getLicenseMessage() {
		return licenseMessage;
	}

	public void setLicenseMessage(String licenseMessage) {
		this.licenseMessage = licenseMessage;
	}
}
