/*
 * Adds server, user and password options to the command-line client and wraps each request between
 * a login and a logout that subclasses supply. License checks read the remote server info and fail
 * with a client error unless the connector is available and the license is valid.
 */
package org.ellaria.common.cli;

import java.rmi.RemoteException;

public abstract class AbstractRemoteClient extends CliClient {

	protected abstract void serviceLogin() throws ClientException, RemoteException;

	protected abstract void serviceLogout() throws ClientException, RemoteException;

	protected abstract boolean okToTryAppfireClient();

	public abstract ServerInfo getRemoteServerInfo() throws ClientException, RemoteException;

	public abstract ServerInfo getServerInfoAlternate() throws ClientException, RemoteException;

	@Override
	protected void addParameters() {
		super.addParameters();
		addOption("server", "Server URL, such as http://localhost:8060.");
		addOption("user", "User name for the server.");
		addOption("password", "User password for the server.");
	}

	// A run's child takes its parent's server, user and password.
	@Override
	protected String getString(String name) {
		String value = super.getString(name);
		// An empty value here means the option was not given, because the base getString turns
		// null into an empty string; only then is the parent asked.
		if (value.isEmpty() && parentClient != null && name.matches("server|user|password")) {
			return parentClient.getString(name);
		}
		return value;
	}

	@Override
	protected String processRequest(String action) throws ClientException, RemoteException {
		serviceLogin();
		// serviceLogout runs even when handleRequest throws; if serviceLogin throws, neither the
		// request nor the logout runs.
		try {
			return handleRequest(action);
		} finally {
			serviceLogout();
		}
	}

	protected boolean isConnectorRequired() {
		return true;
	}

	public String validateLicense() throws ClientException, RemoteException {
		ServerInfo info = getRemoteServerInfo();
		if (!info.isConnectorAvailable() || !info.isLicenseValid()) {
			throw new ClientException("A valid license is required. License: " + info.getLicenseMessage() + ".");
		}
		return "License is valid. " + info.getLicenseMessage();
	}

	protected String formatActionHelpForValidateLicense() {
		return formatActionHelp("validateLicense", "Validate the license through the server's connector.", "", "");
	}

	// Looks the server info up once, for the run's child clients.
	protected void runFromSetUp() throws ClientException, RemoteException {
		getRemoteServerInfo();
	}
}
