/*
 * Fetches the server's product, version, build date and license state from the connector endpoint
 * through the owning REST client, and caches the result. The first getServerInfo call does the
 * request; later calls return the cached object, which setServerInfo can also preset. When the
 * endpoint answers with an HTTP error or cannot be reached, the REST client's alternate lookup
 * fills the cache instead.
 */
package org.ellaria.common.cli;

import java.rmi.RemoteException;

import org.ellaria.common.cli.AbstractRestClient.RemoteRestException;
import org.ellaria.common.cli.AbstractRestClient.RequestContentType;
import org.ellaria.common.cli.AbstractRestClient.RequestType;
import org.ellaria.common.cli.CliClient.ClientException;
import org.json.simple.JSONObject;

// The client of the server's connector.
public class AppfireClient {

	private final AbstractRestClient client;
	private ServerInfo serverInfo;

	public AppfireClient(AbstractRestClient client) {
		this.client = client;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public ServerInfo getServerInfo() throws ClientException, RemoteException {
		if (serverInfo == null) {
			try {
				client.restRequest(RequestType.GET, RequestContentType.JSON, "/connector-v1/serverInfo", "", null);
				JSONObject json = client.getJson(client.getResponseData());
				ServerInfo info = new ServerInfo();
				info.setProduct(CliUtils.getString(json, "product"));
				info.setVersion(CliUtils.getString(json, "version"));
				// The build date must be in year-month-day form; other text ends the lookup with a
				// client error, which is not caught here.
				info.setBuildDate(CliUtils.getCalendar(CliUtils.getString(json, "buildDate"), "yyyy-MM-dd"));
				info.setConnectorAvailable(Boolean.parseBoolean(CliUtils.getString(json, "connectorAvailable")));
				info.setLicenseValid(Boolean.parseBoolean(CliUtils.getString(json, "licenseValid")));
				info.setLicenseMessage(CliUtils.getString(json, "licenseMessage"));
				serverInfo = info;
			} catch (RemoteRestException exception) {
				// Whatever the alternate lookup returns is cached, so it is not retried on later
				// calls unless it is null.
				serverInfo = client.getServerInfoAlternate();
			}
		}
		return serverInfo;
	}

	public String getServerInfoWithFormat(String dateFormat) throws ClientException, RemoteException {
		ServerInfo info = getServerInfo();
		return "Product: " + info.getProduct() + "\nVersion: " + info.getVersion()
				+ "\nBuild date: " + CliUtils.getJsonDateAsString(info.getBuildDate(), dateFormat)
				+ "\nConnector available: " + info.isConnectorAvailable() + "\nLicense: " + info.getLicenseMessage();
	}
}
