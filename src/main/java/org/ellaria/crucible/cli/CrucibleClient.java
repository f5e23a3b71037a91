/*
 * Command-line client that turns an action name and its options into REST calls against a code
 * review server and returns text results. Each call to handleRequest maps the action to the Action
 * enum, may validate the license first, then dispatches to one handler. Handlers read options from
 * jsapResult, build a request path with getStandardRequest, call restRequest, then read the reply
 * from getResponseData. Authentication is basic auth added to every connection, so there is no
 * session to open or close. Server info is fetched once and cached per client, and child clients
 * reuse their parent's copy.
 */
package org.ellaria.crucible.cli;

import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.ServerInfo;

public class CrucibleClient extends AbstractRestClient  {

	/**
	 * Cached server details; null means not fetched yet. It is filled by getRemoteServerInfo and
	 * replaced by getServerInfoAlternate.
	 */
	protected ServerInfo serverInfo = null;

    /**
     * With no arguments the client prints help instead of doing nothing, and the process exit
     * status is the numeric value of the returned ExitCode.
     */
    public static void main(String[] args) {
        if (args == null || args.length == 0) {  
            args = new String[] {"--help"};
        }
        CliClient.ExitCode code = new CrucibleClient().doWork(args);
        System.exit(code.value());
    }
    
	@Override
	public CliClient getNewClient() {
		CrucibleClient client = new CrucibleClient();
		client.cloneClient(this);
		return client;
	}

	@Override
	protected String getDefaultServiceExtension() {
		return "/rest-service";
	}
	
	@Override
	protected String getActionQualifier() {
		return "";
	}

	@Override
	protected String getErrorKey() {
		return "error";
	}
	
	@Override
	protected String getLoginAction() {
		return "";
	}

	@Override
	protected void setConnectionProperties(URLConnection connection) {
		super.setConnectionProperties(connection);
		setBasicAuthentication(connection);
	}
	
	// no login or logout jobs for Crucible.  basic authentication is sent on all requests
	@Override
	protected void serviceLogout() {
	}
	
	@Override
	protected String getAuthorizationToken(String action) {
		return "";
	}
	
	/**
	 * No token is issued, so the token is cleared to keep any earlier value from being used.
	 */
	@Override
	protected void serviceLogin() throws ClientException, RemoteRestException {
		token = null;
	}

	@Override
	protected String getApiString() {
		return "";
	}

	@Override
	protected boolean okToTryAppfireClient() {
		return true;
	}

    protected enum Action {
    	RUN, RUNFROMSQL, RUNFROMCSV, RUNFROMLIST, GETCLIENTINFO, GETSERVERINFO, VALIDATELICENSE, 
		GETREVIEWLIST, LISTREVIEWS, GETREVIEW, CREATEREVIEW, DELETEREVIEW, TRANSITIONREVIEW, GETTRANSITIONLIST, NOTFOUND;
        /**
         * valueOf needs the exact constant name, so any string that is not one (wrong case,
         * unknown word, or null, which throws) becomes NOTFOUND and reaches the error branch of
         * handleRequest.
         */
        private static Action toAction(String string){
          try {
            return valueOf(string);
          }
          catch(Exception ex) {
            return NOTFOUND;
          }
        }
	}
	
	@Override
	protected String handleRequest(String action) throws ClientException, RemoteException, RemoteRestException {
		
		// Every action except the three informational ones checks the license before running, so a
		// license problem is reported even for read-only actions such as getReview. Unknown
		// actions are checked too, before they are rejected below.
		if (isConnectorRequired() && okToTryAppfireClient()) {
			switch (Action.toAction(action)) {
	    		case VALIDATELICENSE: case GETCLIENTINFO: case GETSERVERINFO:
	    			break;
	    		default:
	    			validateLicense();
	    	}
		}
		
        // GETREVIEWLIST and LISTREVIEWS share one handler, and NOTFOUND falls to the default
        // branch that throws InvalidActionClientException.
        switch (Action.toAction(action)) {
	    	case VALIDATELICENSE:
	    		return validateLicense();
        	case GETCLIENTINFO:
        		return getClientInfo();
        	case GETSERVERINFO:
        		return getServerInfo();
        	case RUN:
        		// Each run variant calls runFromSetUp before running its actions; the continue,
        		// quiet and simulate switches are passed through as booleans.
        		runFromSetUp();
        		return run(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
        	case RUNFROMSQL:
        		runFromSetUp();
        		// Database credentials fall back to the general user and password options when
        		// dbUser or dbPassword is not given.
        		return runFromSql(getString("sql"), getString("driver"), getString("url"), getString("host"), getString("port"), getString("database"), 
        				getString("dbUser", getString("user")), getString("dbPassword", getString("password")), 
        				jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
        	case RUNFROMCSV:
        		runFromSetUp();
        		return runFromCsv(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
        	case RUNFROMLIST:
        		runFromSetUp();
        		return runFromList(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			case GETREVIEWLIST: case LISTREVIEWS:
				return getReviewList();
			case GETREVIEW:
				return getReview();
			case CREATEREVIEW:
				return createReview();
			case DELETEREVIEW:
				return deleteReview();
			case TRANSITIONREVIEW:
				return transitionReview();
			case GETTRANSITIONLIST:
				return getTransitionList();
            default: throw new InvalidActionClientException("Invalid action specified: " + action + ".  Use --help for more information.");
        }
	}
	
	/**
	 * Builds the help text for one action from its name, description, required options and
	 * optional options. LISTREVIEWS and NOTFOUND return an empty string, so the alias and the
	 * sentinel add nothing to help output.
	 */
	protected String getActionHelp(Action action) {
		switch (action) {
	    	case VALIDATELICENSE: 
	    		return formatActionHelpForValidateLicense();
        	case GETCLIENTINFO:
        		return formatActionHelpForGetClientInfo();
        	case GETSERVERINFO:
        		return formatActionHelp("getServerInfo", "Get information about the Crucible server.", "", "outputFormat, dateFormat, file, append, encoding", "1 - basic, 2 - detail");
        	case RUN:
        		return formatActionHelpForRun();
        	case RUNFROMSQL:
        		return formatActionHelpForRunFromSql();
        	case RUNFROMCSV:
        		return formatActionHelpForRunFromCsv();
        	case RUNFROMLIST:
        		return formatActionHelpForRunFromList();
			case GETREVIEWLIST:
				return formatActionHelp("getReviewList", "Get a list of all reviews perhaps restricted by state.", "", "state, file, encoding");
			case GETREVIEW:
				return formatActionHelp("getReview", "Get review details.", "review", "attribute, file");
			case CREATEREVIEW:
				return formatActionHelp("createReview", "Create a review.", "project", "name, description, creator, author, moderator, allowReviewersToJoin, issue, state, file");
			case DELETEREVIEW:
				return formatActionHelp("deleteReview", "Delete a review.", "review", "");
			case TRANSITIONREVIEW:
				return formatActionHelp("transitionReview", "Transition review to a new state.", "review, state", "");
			case GETTRANSITIONLIST:
				return formatActionHelp("getTransitionList", "Get list of valid transitions for a rewiew.", "review", "file, append, encoding, columns");
            default:
                return "";
        }
	}
	
	/**
	 * Help sections appear in enum declaration order, so reordering Action reorders the help.
	 */
	protected void appendActionHelpValues(StringBuilder help) {
		for (Action action: Action.values()) {
			help.append(getActionHelp(action));
		}
	}
	
	@Override
	protected String getClientName() {
		return "crucible";
	}
	
	@Override
	protected void addParameters() {
		// Shared options are registered first, then the review-specific options and the
		// allowReviewersToJoin switch.
		super.addParameters();
		addOption("review", "Crucible review. Example CR-1.");
		addOption("project", "Project key.");
		addOption("name", "Review name.");
		addOption("description", "Review description.");
		addOption("state", "Review state (Draft, Approval, Review, Summarize, Closed, Dead, Rejected, Unknown).");
		addOption("attribute", "Review attribute (comments, reviewitems, ...).");
		addOption("creator", "User id for the creator of the review.");
		addOption("author", "User id for the author of the review.");
		addOption("moderator", "User id for the moderator of the review.");
		addOption("issue", "JIRA issue key.");
		addSwitch("allowReviewersToJoin", "Allow reviews to join the review.");
	}

    /**
     * outputFormat 2 or more asks the helper client for detailed info with a full timestamp
     * format; 1 or less gives one line of version and build date, defaulting the date format to
     * yyyy-MM-dd.
     */
    public String getServerInfo() throws RemoteException, ClientException, RemoteRestException {
        
        ServerInfo info = getRemoteServerInfo();
        
        int outputFormat = jsapResult.getInt("outputFormat");
        if (outputFormat > 1) {
        	// detail
    		return getAppfireClient().getServerInfoWithFormat(getString("dateFormat", "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        } else {
        	// info, 1, version and date
        	String dateFormat = getString("dateFormat", "yyyy-MM-dd");
        	String message = "Crucible version: " + info.getVersion() + ", date: " + CliUtils.getJsonDateAsString(info.getBuildDate(), dateFormat);
        	return standardFinish("", message, getString("encoding"), jsapResult.userSpecified("append"));
        }
    }

	/**
	 * Fetches at most once per client: a child whose parent is also this client type takes the
	 * parent's cached value, so a chain of clients shares one fetch. The helper client is used
	 * when allowed, otherwise the versionInfo endpoint.
	 */
	public ServerInfo getRemoteServerInfo() throws RemoteException, ClientException, RemoteRestException {
		if (serverInfo == null) {
			if (parentClient instanceof CrucibleClient) {
				serverInfo = ((CrucibleClient) parentClient).getRemoteServerInfo();
			} else {
				serverInfo = okToTryAppfireClient() ? getAppfireClient().getServerInfo() : getServerInfoAlternate();
			}
		}
		return serverInfo;
	}

	/**
	 * Reads version and build date from the versionInfo endpoint, marks the connector as
	 * unavailable with a fixed license message, and hands the result to the helper client so both
	 * share the same data. It always replaces the cached value.
	 */
	public ServerInfo getServerInfoAlternate() throws ClientException, RemoteRestException, RemoteException {
		serverInfo = new ServerInfo();
        String request = "/reviews-v1/versionInfo";
        restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
        JSONObject json = getJson(getResponseData());
        serverInfo.setProduct("Crucible");
        serverInfo.setVersion(CliUtils.getString(json, "releaseNumber"));
        serverInfo.setBuildDate(CliUtils.getCalendar(CliUtils.getString(json, "buildDate"), "yyyy-MM-dd"));
        serverInfo.setConnectorAvailable(false);
        serverInfo.setLicenseMessage("Not available");
		getAppfireClient().setServerInfo(serverInfo);
		return serverInfo;
	}
	
	/**
	 * The state option is optional; when empty no filter parameter is sent and all reviews are
	 * listed. The XML reply is expanded into text.
	 */
	public String getReviewList() throws ClientException, RemoteException, RemoteRestException{
		String state = getString("state");
		String request = getStandardRequest("reviews-v1");
		Map<String, String> parameters = new HashMap<String, String>();
		String message = "Reviews";
		if (!"".equals(state)) {
			message += " for state '" + state + "'";
			parameters.put("state", state);
		}
		restRequest(RequestType.GET, RequestContentType.XML, request, parameters, null);
		String result = getValueExpandChildren("");
		return standardFinish(message, result, getString("encoding"));
	}

	/**
	 * Writes a CSV of display name and internal action name. The header row is left out when
	 * appending to an existing file, so repeated appends keep a single header. The success flag
	 * passed to standardFinish is false when the list is empty.
	 */
	public String getTransitionList() throws ClientException, RemoteException, RemoteRestException{
		String review = getRequiredString("review").toUpperCase();
		List<Map<String, String>> list = getTransitionList(review);
		StringBuilder result = new StringBuilder();
		if (!isExistingFileWithAppend()) {
			result.append("\"Name\", \"Transition\"");
			result.append('\n');
		}
		for (Map<String, String> map: list) {
			result.append(CliUtils.doubleQuoteString(map.get("name")));
			result.append(",");
			result.append(CliUtils.doubleQuoteString(map.get("action")));
			result.append('\n');
		}
		String message = list.size() + " transitions in list";
		return standardFinish(message, list.size() > 0, result.toString(), getString("encoding"), jsapResult.userSpecified("append"));
	}
	
	/**
	 * Maps each transition's internal name to "action" and its displayName to "name". For a
	 * transition with displayName X and name Y, the map is name=X, action=Y, which is the key pair
	 * transitionReview matches and sends.
	 */
	public List<Map<String, String>> getTransitionList(String review) throws ClientException, RemoteException, RemoteRestException {
		String request = getStandardRequest("reviews-v1/" + review + "/transitions");
		restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
		JSONObject json = getJson(getResponseData());
		@SuppressWarnings("unchecked")
		List<JSONObject> transitionList = (JSONArray) json.get("transitionData");
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (JSONObject transition: transitionList) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("action", CliUtils.getString(transition, "name"));
			map.put("name", CliUtils.getString(transition, "displayName"));
			list.add(map);
		}
		return list;
	}
	
	/**
	 * The attribute option becomes an extra path segment: review cr-1 with attribute comments
	 * requests reviews-v1/CR-1/comments, and the message reads "Review CR-1 for attribute
	 * comments".
	 */
	public String getReview() throws ClientException, RemoteException, RemoteRestException{
		String review = getRequiredString("review").toUpperCase();
		String attribute = getString("attribute");
		String request = getStandardRequest("reviews-v1") + "/" + review;
		String message = "Review " + review;
		if (!"".equals(attribute)) {
			message += " for attribute " + attribute;
			request += "/" + attribute;
		}
		restRequest(RequestType.GET, RequestContentType.XML, request, "", null);
		String result = getValueExpandChildren("");
		return standardFinish(message, result, getString("encoding"));
	}

	/**
	 * Returns the review as parsed JSON. The key is used as given, so callers pass it already
	 * upper-cased.
	 */
	public JSONObject getReview(String review) throws ClientException, RemoteException, RemoteRestException {
		String request = getStandardRequest("reviews-v1/" + review);
		restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
		return getJson(getResponseData());
	}

	public String createReview() throws ClientException, RemoteException, RemoteRestException {
		String project = getRequiredString("project").toUpperCase();
		String state = getString("state");
		
		String request = getStandardRequest("reviews-v1");
		
		JSONObject json = new JSONObject();
		JSONObject reviewData = new JSONObject();
		reviewData.put("projectKey", project);
		reviewData.put("name", getString("name"));
		reviewData.put("description", CliUtils.convertNewLine(getString("description")));
		reviewData.put("type", "REVIEW");
		reviewData.put("jiraIssueKey", getString("issue").toUpperCase());
		// The state is sent only when it is exactly "Review"; any other value, including other
		// letter case, is left out and the server's default state applies.
		if ("Review".equals(state)) {
			reviewData.put("state", state);
		}
		reviewData.put("allowReviewersToJoin", jsapResult.userSpecified("allowReviewersToJoin"));
		String user = getString("user");
		// Creator, author and moderator each default to the user option when not given, each
		// wrapped as a single userName object.
		reviewData.put("creator", getJsonForName("userName", getString("creator", user)));
		reviewData.put("author", getJsonForName("userName", getString("author", user)));
		reviewData.put("moderator", getJsonForName("userName", getString("moderator", user)));
		json.put("reviewData", reviewData);
		
		restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());
		JSONObject result = getJson(getResponseData());
		
		// The permaId value is read as text and parsed again as JSON to extract its id, which
		// becomes the key in the returned message.
		String review = CliUtils.getString(getJson(CliUtils.getString(result, "permaId")), "id");

		return "Review " + review + " created.";
	}

	/**
	 * Deletes a review after moving it, if needed, to a state that allows deletion.
	 */
	public String deleteReview() throws ClientException, RemoteException, RemoteRestException {
		String review = getRequiredString("review").toUpperCase();
		JSONObject json = getReview(review);
		String state = CliUtils.getString(json, "state"); 
		String type = CliUtils.getString(json, "type"); 
		
		String message = "";
		// Need to abandon the review so it can be deleted.
		while (!(type.equals("SNIPPET") || state.equals("Dead"))) { // Dead is not the same as deleted
			try {
				message = transitionReview(review, "Abandon");
			} catch (RemoteRestException ex) {
				if (verbose) {
					getOut().println("Attempt failed to transition review to state that allows the review to be deleted.");
				}
				break;
			}
			getOut().println(message);
			json = getReview(review);
			state = CliUtils.getString(json, "state"); 
		}
		// Snippets and reviews that are Dead or Closed may be deleted; any other state fails
		// before the DELETE request is sent.
		if (!(type.equals("SNIPPET") || state.equals("Dead") || state.equals("Closed"))) {
			throw new RemoteRestException("Review is in an invalid state to delete. State is: " + state + ".");
		}
		String request = getStandardRequest("reviews-v1/" + review);
		
		restRequest(RequestType.DELETE, RequestContentType.JSON, request, "", null);
		
		return "Review " + review + " deleted.";
	}

	public String transitionReview() throws ClientException, RemoteException, RemoteRestException {
		String review = getRequiredString("review").toUpperCase();
		// Lower-casing does not change the match, because transitionReview compares names ignoring
		// case.
		String state = getRequiredString("state").toLowerCase();
		return transitionReview(review, state);
	}

	/**
	 * Matches the requested state against the display names of the transitions the review
	 * currently offers. It then posts the matching internal action name as a query parameter and
	 * reports the state from the reply. A state not offered fails before any POST is sent.
	 */
	public String transitionReview(String review, String state) throws ClientException, RemoteException, RemoteRestException {
		List<Map<String, String>> list = getTransitionList(review);
		Map<String, String> transition = findInList(list, "name", state, true);
		if (transition == null) {
			throw new RemoteRestException("Transition state '" + state + "' is not valid for review " + review);
		}
		
		String request = getStandardRequest("reviews-v1/" + review + "/transition");
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("action", transition.get("action"));
		
		restRequest(RequestType.POST, RequestContentType.JSON, request, parameters, null);
		
		JSONObject json = getJson(getResponseData());
		String resultState = CliUtils.getString(json, "state"); 

		return "Review " + review + " transitioned to " + resultState + ".";
	}

	/**
	 * Returns the first map in list order whose value for key matches, or null when none does.
	 */
	protected Map<String, String> findInList(List<Map<String, String>> list, String key, String value, boolean ignoreCase) {
		for (Map<String, String> map: list) {
			if (ignoreCase) {
				if (map.get(key).equalsIgnoreCase(value))
					return map;
			} else {
				if (map.get(key).equals(value))
					return map;
			}
		}
		return null;
	}

	/**
	 * Builds a one-entry object such as {"userName": value}, the shape used for the people fields
	 * of a new review.
	 */
	protected JSONObject getJsonForName(String name, String value) {
		JSONObject result = new JSONObject();
		result.put(name, value);
		return result;
	}
	
}
