/*
 * Parses command-line options with JSAP, runs one action and maps its outcome to an exit code, and
 * can run many actions read from a file, a CSV file, a comma-separated list or the rows of an SQL
 * query. Each batch source turns its input into argument arrays that runActions hands to a fresh
 * client from getNewClient, which parses them in its own doWork. parseParameters must run before
 * any getString call, because it creates the parser and the result those calls read.
 */
package org.ellaria.common.cli;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

import com.martiansoftware.jsap.CommandLineTokenizer;
import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;

public abstract class CliClient {

	/**
	 * Exit codes are the ordinal positions, so SUCCESS is 0 and REMOTE_EXCEPTION is 3; reordering
	 * the constants changes the codes a shell sees.
	 */
	public enum ExitCode {
		SUCCESS, PARAMETER_PROBLEM, CLIENT_EXCEPTION, REMOTE_EXCEPTION;

		public int value() {
			return ordinal();
		}
	}

	public static class ClientException extends Exception {
		public ClientException(String message) {
			super(message);
		}
	}

	public static class InvalidActionClientException extends ClientException {
		public InvalidActionClientException(String message) {
			super(message);
		}
	}

	protected JSAP jsap;
	protected JSAPResult jsapResult;
	protected boolean verbose;
	/**
	 * Set by cloneClient; a remote subclass reads missing connection options from it.
	 */
	protected CliClient parentClient;
	protected PrintStream out = System.out;

	public abstract CliClient getNewClient();

	protected abstract String handleRequest(String action) throws ClientException, RemoteException;

	protected abstract String getClientName();

	protected abstract void appendActionHelpValues(StringBuilder help);

	/**
	 * Returns PARAMETER_PROBLEM without running anything when parsing fails, and help wins over
	 * any action. The action name is upper-cased before processRequest, so getServerInfo arrives
	 * as GETSERVERINFO.
	 */
	public ExitCode doWork(String[] args) {
		if (!parseParameters(args)) {
			return ExitCode.PARAMETER_PROBLEM;
		}
		try {
			if (jsapResult.userSpecified("help")) {
				StringBuilder help = new StringBuilder(jsap.getHelp() + "\nActions:\n");
				appendActionHelpValues(help);
				getOut().println(help);
			} else {
				getOut().println(processRequest(getRequiredString("action").toUpperCase()));
			}
			return ExitCode.SUCCESS;
		} catch (ClientException exception) {
			// Client errors print only their message to standard error, while remote errors get a
			// prefix, so the two can be told apart.
			System.err.println(exception.getMessage());
			return ExitCode.CLIENT_EXCEPTION;
		} catch (RemoteException exception) {
			System.err.println("Remote error: " + exception.getMessage());
			return ExitCode.REMOTE_EXCEPTION;
		}
	}

	public boolean parseParameters(String[] args) {
		jsap = new JSAP();
		addParameters();
		jsapResult = jsap.parse(args);
		for (Iterator<?> errors = jsapResult.getErrorMessageIterator(); errors.hasNext();) {
			System.err.println(errors.next());
		}
		// The or-assignment keeps verbose true when cloneClient already copied it from a parent.
		verbose |= jsapResult.userSpecified("verbose");
		return jsapResult.success();
	}

	// AbstractRemoteClient wraps the request in its login and logout.
	protected String processRequest(String action) throws ClientException, RemoteException {
		return handleRequest(action);
	}

	public void cloneClient(CliClient parent) {
		parentClient = parent;
		verbose = parent.verbose;
		out = parent.out;
	}

	protected void addParameters() {
		addOption("action", "Action to run.");
		addSwitch("help", "Print this help.");
		addSwitch("verbose", "Verbose output.");
		addOption("file", "File to read or write.");
		addSwitch("append", "Append to the file.");
		addOption("encoding", "File encoding, default UTF-8.");
		// outputFormat is parsed as an integer with default 1, so a value that is not a number
		// makes parsing fail.
		addParameter(new FlaggedOption("outputFormat", JSAP.INTEGER_PARSER, "1", false, JSAP.NO_SHORTFLAG, "outputFormat", "Format of the output."));
		addOption("dateFormat", "Date format (SimpleDateFormat).");
		addOption("common", "Added to each action of a run.");
		addOption("list", "Comma separated entries.");
		addSwitch("continue", "Go on after a failed action.");
		addSwitch("quiet", "Print only the summary.");
		addSwitch("simulate", "Print the actions, run none.");
		addOption("sql", "SQL query, a row an action.");
		addOption("driver", "JDBC driver class or name.");
		addOption("url", "JDBC URL of the database.");
		addOption("host", "Database host.");
		addOption("port", "Database port.");
		addOption("database", "Database name.");
		addOption("dbUser", "Default --user.");
		addOption("dbPassword", "Default --password.");
	}

	protected void addOption(String name, String help) {
		addParameter(new FlaggedOption(name, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, JSAP.NO_SHORTFLAG, name, help));
	}

	protected void addSwitch(String name, String help) {
		addParameter(new Switch(name, JSAP.NO_SHORTFLAG, name, help));
	}

	private void addParameter(Parameter parameter) {
		try {
			jsap.registerParameter(parameter);
		} catch (JSAPException exception) {
			// A registration failure becomes an unchecked exception, so addParameters and its
			// overrides need no throws clause.
			throw new IllegalStateException(exception);
		}
	}

	protected String getString(String name) {
		// JSAP gives null for an option that was not given and has no default; the empty string
		// lets callers test isEmpty only.
		String value = jsapResult.getString(name);
		return value == null ? "" : value;
	}

	protected String getString(String name, String defaultValue) {
		String value = getString(name);
		return value.isEmpty() ? defaultValue : value;
	}

	protected String getRequiredString(String name) throws ClientException {
		String value = getString(name);
		if (value.isEmpty()) {
			throw new ClientException("Missing required parameter: " + name + ".");
		}
		return value;
	}

	protected PrintStream getOut() {
		return out;
	}

	/**
	 * Only the first output format is printed, and empty required or optional strings drop their
	 * lines.
	 */
	protected String formatActionHelp(String action, String description, String required, String optional, String... outputFormats) {
		return "\n" + action + " - " + description
				+ (required.isEmpty() ? "" : "\n\tRequired parameters: " + required)
				+ (optional.isEmpty() ? "" : "\n\tOptional parameters: " + optional)
				+ (outputFormats.length == 0 ? "" : "\n\tOutput formats: " + outputFormats[0]) + "\n";
	}

	protected String formatActionHelpForGetClientInfo() {
		return formatActionHelp("getClientInfo", "Get information about this client.", "", "");
	}

	protected String formatActionHelpForRun() {
		return formatActionHelp("run", "Run the actions of a file.", "file", "common, continue, quiet, simulate, encoding");
	}

	protected String formatActionHelpForRunFromSql() {
		return formatActionHelp("runFromSql", "Run the rows of a query.", "sql",
				"driver, url, host, port, database, dbUser, dbPassword, common, continue, quiet, simulate");
	}

	protected String formatActionHelpForRunFromCsv() {
		return formatActionHelp("runFromCsv", "Run the rows of a CSV file.", "file", "common, continue, quiet, simulate, encoding");
	}

	protected String formatActionHelpForRunFromList() {
		return formatActionHelp("runFromList", "Run common for each entry.", "list, common", "continue, quiet, simulate");
	}

	public String getClientInfo() {
		return getClientName() + " client, version: " + getClass().getPackage().getImplementationVersion() + ", Java: " + System.getProperty("java.version");
	}

	public String run(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
		List<String[]> actions = new ArrayList<String[]>();
		// Lines are split on any line break; blank lines and lines starting with # after trimming
		// are skipped, and the common option is appended to each remaining line before shell-style
		// tokenizing.
		for (String line : readFile().split("\\R")) {
			if (!line.isBlank() && !line.trim().startsWith("#")) {
				actions.add(CommandLineTokenizer.tokenize(line + " " + getString("common")));
			}
		}
		return runActions(actions, continueOnError, quiet, simulate);
	}

	public String runFromCsv(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
		List<String[]> actions = new ArrayList<String[]>();
		try {
			// The first record is the header, and each later record becomes a map from header name
			// to value, such as action=getServerInfo.
			for (CSVRecord record : CSVParser.parse(readFile(), CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get())) {
				actions.add(getArguments(record.toMap()));
			}
		} catch (IOException exception) {
			throw new ClientException(exception.toString());
		}
		return runActions(actions, continueOnError, quiet, simulate);
	}

	private String readFile() throws ClientException {
		try {
			return Files.readString(Path.of(getRequiredString("file")), getCharset(getString("encoding")));
		} catch (IOException exception) {
			throw new ClientException(exception.toString());
		}
	}

	public String runFromList(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
		List<String[]> actions = new ArrayList<String[]>();
		String common = getRequiredString("common");
		for (String entry : getRequiredString("list").split(",")) {
			// Each @entry@ in common is replaced by the trimmed entry: list 1,2 with common
			// --outputFormat @entry@ gives --outputFormat 1 and --outputFormat 2.
			actions.add(CommandLineTokenizer.tokenize(common.replace("@entry@", entry.trim())));
		}
		return runActions(actions, continueOnError, quiet, simulate);
	}

	public String runFromSql(String sql, String driver, String url, String host, String port, String database, String user, String password,
			boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
		List<String[]> actions = new ArrayList<String[]>();
		try {
			// A driver containing a dot is loaded as a class name; otherwise it serves only as the
			// subprotocol of the built URL.
			if (driver.contains(".")) {
				Class.forName(driver);
			}
			if (url.isEmpty()) {
				url = "jdbc:" + driver + "://" + host + (port.isEmpty() ? "" : ":" + port) + "/" + database;
			}
			try (Connection connection = DriverManager.getConnection(url, user, password);
					ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
				ResultSetMetaData metaData = resultSet.getMetaData();
				while (resultSet.next()) {
					Map<String, String> row = new LinkedHashMap<String, String>();
					for (int i = 1; i <= metaData.getColumnCount(); i++) {
						// Column labels, so SQL aliases, become the option names of the action.
						row.put(metaData.getColumnLabel(i), resultSet.getString(i));
					}
					actions.add(getArguments(row));
				}
			}
		} catch (ClassNotFoundException | SQLException exception) {
			throw new ClientException(exception.toString());
		}
		return runActions(actions, continueOnError, quiet, simulate);
	}

	// A row is an action: empty values left out, a switch given as true or false.
	private String[] getArguments(Map<String, String> row) {
		List<String> args = new ArrayList<String>();
		for (Map.Entry<String, String> entry : row.entrySet()) {
			String value = entry.getValue();
			// For a header naming a switch, only the text true, in any case, adds the flag, so
			// verbose with value false adds nothing.
			if (jsap.getByID(entry.getKey()) instanceof Switch) {
				if (Boolean.parseBoolean(value)) {
					args.add("--" + entry.getKey());
				}
			} else if (value != null && !value.isEmpty()) {
				args.add("--" + entry.getKey());
				args.add(value);
			}
		}
		// The common option is tokenized and appended after the row's own options.
		args.addAll(Arrays.asList(CommandLineTokenizer.tokenize(getString("common"))));
		return args.toArray(new String[0]);
	}

	private String runActions(List<String[]> actions, boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
		int successful = 0;
		int failed = 0;
		for (String[] args : actions) {
			if (simulate) {
				getOut().println("Simulate: " + String.join(" ", args));
				continue;
			}
			// Each action gets a new client with its own parser, so options from one action do not
			// carry into the next.
			CliClient client = getNewClient();
			if (quiet) {
				// Quiet sends the child's output to a null stream, leaving only the summary;
				// errors still go to standard error.
				client.out = new PrintStream(OutputStream.nullOutputStream());
			}
			if (client.doWork(args) == ExitCode.SUCCESS) {
				successful++;
			} else {
				failed++;
				// Without continue the first failure stops the run, and the remaining actions are
				// counted neither as successful nor as failed.
				if (!continueOnError) {
					break;
				}
			}
		}
		// Any failure turns the whole run into a client error carrying both counts; with simulate
		// nothing runs, so failed stays 0.
		if (failed > 0) {
			throw new ClientException("Run failed: " + failed + " actions failed, " + successful + " actions were successful.");
		}
		return simulate ? actions.size() + " actions simulated." : "Run completed: " + successful + " actions were successful.";
	}

	protected String standardFinish(String message, String result, String encoding) throws ClientException {
		return standardFinish(message, result, encoding, false);
	}

	protected String standardFinish(String message, String result, String encoding, boolean append) throws ClientException {
		return standardFinish(message, true, result, encoding, append);
	}

	// With --file the result goes to the file, else it is returned after the message.
	protected String standardFinish(String message, boolean hasData, String result, String encoding, boolean append) throws ClientException {
		String file = getString("file");
		String data = hasData ? result : "";
		// The result goes to the file only when a file is given and hasData is true; without
		// append the file is overwritten, and a missing trailing newline is added.
		if (!file.isEmpty() && hasData) {
			try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), getCharset(encoding))) {
				writer.write(data.endsWith("\n") ? data : data + "\n");
			} catch (IOException exception) {
				throw new ClientException(exception.toString());
			}
			return (message.isEmpty() ? "Result" : message) + " written to file: " + file;
		}
		// Without a file, an empty message returns the data alone, empty data returns the message
		// alone, and otherwise the two are joined by a newline.
		return message.isEmpty() ? data : data.isEmpty() ? message : message + "\n" + data;
	}

	protected boolean isExistingFileWithAppend() {
		// True only when append was given and the file already exists, so a caller can tell
		// whether it is appending to an existing file.
		return jsapResult.userSpecified("append") && new File(getString("file")).exists();
	}

	private static Charset getCharset(String encoding) {
		// An empty encoding means UTF-8; an unknown name makes Charset.forName throw an unchecked
		// exception.
		return Charset.forName(encoding.isEmpty() ? "UTF-8" : encoding);
	}
}
