/*
 * Sends HTTP requests to the server named by the server option, keeps the last response body as
 * shared state, and turns it into JSON objects or indented XML text. A caller runs restRequest
 * first and then reads getResponseData, getJson or getValueExpandChildren, which all work on the
 * body that call stored. A status of 400 or higher becomes RemoteRestException, carrying the error
 * key's value from a JSON body or the raw body otherwise.
 */
package org.ellaria.common.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Base64;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public abstract class AbstractRestClient extends AbstractRemoteClient {

	protected enum RequestType {
		GET, POST, DELETE
	}

	protected enum RequestContentType {
		JSON, XML
	}

	public static class RemoteRestException extends RemoteException {
		public RemoteRestException(String message) {
			super(message);
		}
	}

	/**
	 * Sent as the Authorization header by setConnectionProperties when set; null means no header
	 * is added.
	 */
	protected String token;
	/**
	 * Body of the most recent restRequest, replaced by each call, error bodies included.
	 */
	private String responseData = "";
	private AppfireClient appfireClient;

	protected abstract String getDefaultServiceExtension();

	protected abstract String getActionQualifier();

	protected abstract String getErrorKey();

	protected abstract String getLoginAction();

	protected abstract String getAuthorizationToken(String action);

	protected abstract String getApiString();

	protected void setConnectionProperties(URLConnection connection) {
		if (token != null) {
			connection.setRequestProperty("Authorization", token);
		}
	}

	protected void setBasicAuthentication(URLConnection connection) {
		String credentials = getString("user") + ":" + getString("password");
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
	}

	protected void restRequest(RequestType type, RequestContentType contentType, String request, Map<String, String> parameters, String data)
			throws ClientException, RemoteException {
		StringBuilder query = new StringBuilder();
		// Values are URL-encoded with UTF-8 and joined by ampersands in map order, so user=a b and
		// x=1 give user=a+b&x=1; an empty map gives an empty string and no question mark.
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			query.append(query.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
		}
		restRequest(type, contentType, request, query.toString(), data);
	}

	protected void restRequest(RequestType type, RequestContentType contentType, String request, String parameters, String data)
			throws ClientException, RemoteException {
		// getRequiredString fails with a client error before any connection is opened when no
		// server is given.
		String url = getRequiredString("server") + getDefaultServiceExtension() + request + (parameters.isEmpty() ? "" : "?" + parameters);
		String mediaType = "application/" + contentType.name().toLowerCase();
		int code;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(type.name());
			connection.setRequestProperty("Accept", mediaType);
			setConnectionProperties(connection);
			// Only a non-null body turns on output and sets Content-Type; the server info GET
			// passes null.
			if (data != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", mediaType);
				try (OutputStream output = connection.getOutputStream()) {
					output.write(data.getBytes(StandardCharsets.UTF_8));
				}
			}
			code = connection.getResponseCode();
			// Error responses are read from the error stream, which may be null, and then the
			// stored body becomes empty.
			InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			responseData = input == null ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException exception) {
			throw new RemoteRestException(url + ": " + exception);
		}
		// The body is stored before this check, so a caller catching the exception can still read
		// it through getResponseData.
		if (code >= 400) {
			Object json = JSONValue.parse(responseData);
			throw new RemoteRestException(code + ": " + (json instanceof JSONObject ? CliUtils.getString((JSONObject) json, getErrorKey()) : responseData));
		}
	}

	protected String getResponseData() {
		return responseData;
	}

	protected JSONObject getJson(String data) throws ClientException {
		Object json = JSONValue.parse(data);
		if (!(json instanceof JSONObject)) {
			throw new ClientException("Response is not a JSON object: " + data);
		}
		return (JSONObject) json;
	}

	protected String getStandardRequest(String action) {
		return getApiString() + "/" + action + getActionQualifier();
	}

	// The response XML from element name ("" for the root) as indented name: text lines.
	protected String getValueExpandChildren(String name) throws ClientException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(responseData))).getDocumentElement();
		} catch (Exception exception) {
			throw new ClientException("Response is not XML: " + responseData);
		}
		StringBuilder result = new StringBuilder();
		// Only the first element with that tag name is expanded.
		expandChildren(name.isEmpty() ? root : root.getElementsByTagName(name).item(0), "", result);
		return result.toString();
	}

	private void expandChildren(Node node, String indent, StringBuilder result) {
		StringBuilder children = new StringBuilder();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				expandChildren(child, indent + "  ", children);
			}
		}
		// A node with element children prints its name and then its children two spaces deeper; a
		// leaf prints name: text. For <r><a>1</a></r> and an empty name the result is r: followed
		// by a line holding two spaces and a: 1.
		result.append(indent).append(node.getNodeName()).append(':').append(children.length() == 0 ? " " + node.getTextContent() + "\n" : "\n" + children);
	}

	// One connector client for a chain of clients: a child uses its parent's.
	public AppfireClient getAppfireClient() {
		if (appfireClient == null) {
			// The lookup walks up the parent chain, so the first client that has no REST parent
			// creates the shared instance.
			appfireClient = parentClient instanceof AbstractRestClient ? ((AbstractRestClient) parentClient).getAppfireClient() : new AppfireClient(this);
		}
		return appfireClient;
	}
}
