/*
 * Runs the command-line client against a local Python stub server started once for the class,
 * checking whole runs through doWork and single actions called on a parsed client. Standard output
 * is redirected into a shared buffer cleared before each test, so assertions on printed text see
 * only that test's output. Each test creates reviews under its own project key, so tests sharing
 * the one stub do not collide.
 */
package org.ellaria.crucible.cli;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.ellaria.common.cli.AbstractRestClient.RemoteRestException;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ExitCode;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CrucibleClientTest {

	private static Process server;
	private static String url;
	private static ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ProcessBuilder("python3", "stubs/crucible_server.py", "0", "admin:secret").start();
		// The stub's first line of output is read as its port.
		url = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// Clients take System.out as their output stream when constructed, so every client built
		// after this prints into the buffer.
		System.setOut(new PrintStream(printed, true));
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void clear() {
		printed.reset();
	}

	private static String[] withServer(String... args) {
		// Connection options come first, so each test passes only its own options.
		return Stream.concat(Stream.of("--server", url, "--user", "admin", "--password", "secret"), Stream.of(args)).toArray(String[]::new);
	}

	private static ExitCode doWork(String... args) {
		return new CrucibleClient().doWork(withServer(args));
	}

	private static CrucibleClient parsed(String... args) {
		CrucibleClient client = new CrucibleClient();
		assertTrue(client.parseParameters(withServer(args)));
		return client;
	}

	@Test
	public void help() {
		assertEquals(ExitCode.SUCCESS, doWork("--help"));
		assertTrue(printed.toString().matches("(?s).*--dbPassword.*\ngetTransitionList - .*"));
	}

	@Test
	public void getClientInfo() {
		assertEquals(ExitCode.SUCCESS, doWork("--action", "getClientInfo"));
		assertTrue(printed.toString().matches("crucible client, version: .*, Java: " + System.getProperty("java.version") + "\n"));
	}

	@Test
	public void getServerInfo() {
		assertEquals(ExitCode.SUCCESS, doWork("--action", "getServerInfo", "--dateFormat", "dd.MM.yyyy"));
		assertEquals(ExitCode.SUCCESS, doWork("--action", "getServerInfo", "--outputFormat", "2"));
		assertTrue(printed.toString().matches("Crucible version: 4.8.0, date: 15.03.2026\nProduct: Crucible\n(?s).*Connector available: false.*"));
		// Without user and password the server call fails and the run ends with the remote exit
		// code.
		assertEquals(ExitCode.REMOTE_EXCEPTION, new CrucibleClient().doWork(new String[] { "--server", url, "--action", "getServerInfo" }));
	}

	@Test
	public void licenseIsRefusedBeforeAnyReviewRequest() throws Exception {
		// The connector is unavailable on the stub, as getServerInfo shows, so validating and
		// creating a review both end in a client error and no review for the project exists.
		assertEquals(ExitCode.CLIENT_EXCEPTION, doWork("--action", "validateLicense"));
		assertEquals(ExitCode.CLIENT_EXCEPTION, doWork("--action", "createReview", "--project", "GATE"));
		assertFalse(parsed().getReviewList().contains("GATE"));
	}

	@Test
	public void createReview() throws Exception {
		assertEquals("Review CRE-1 created.",
				parsed("--project", "cre", "--description", "a\\nb", "--issue", "jra-1", "--state", "Review", "--allowReviewersToJoin").createReview());
		assertTrue(parsed("--review", "CRE-1").getReview().matches("(?s).*a\nb\n.*JRA-1\n.*author:\n    userName: admin.*Review\n  allowReviewersToJoin: true.*"));
	}

	@Test
	public void getReviewList() throws Exception {
		parsed("--project", "LST").createReview();
		parsed("--project", "LST", "--state", "Review").createReview();
		assertTrue(parsed().getReviewList().matches("(?s)Reviews\nreviews:.*id: LST-1.*id: LST-2.*"));
		// The negative lookahead checks that LST-2, created in the Review state, is absent under
		// the Draft filter.
		assertTrue(parsed("--state", "Draft").getReviewList().matches("(?s)(?!.*LST-2).*id: LST-1.*"));
	}

	@Test
	public void getReview() throws Exception {
		parsed("--project", "GET", "--name", "first").createReview();
		assertTrue(parsed("--review", "get-1").getReview().contains("\n  name: first\n"));
		assertEquals("Review GET-1 for attribute comments\ncomments: \n", parsed("--review", "GET-1", "--attribute", "comments").getReview());
		assertEquals("Missing required parameter: review.", assertThrows(ClientException.class, () -> parsed().getReview()).getMessage());
	}

	@Test
	public void getTransitionListAppendsHeaderOnce() throws Exception {
		parsed("--project", "TRL").createReview();
		String file = Files.createTempDirectory(null) + "/t.csv";
		parsed("--review", "trl-1", "--file", file, "--append").getTransitionList();
		parsed("--review", "trl-1", "--file", file, "--append").getTransitionList();
		// The header line appears once although the list is written twice with append; three lines
		// starting with A follow the first data row.
		assertTrue(Files.readString(Path.of(file)).matches("\"Name\", \"Transition\"\n\"Approve\",\"action:approveReview\"\n(\"A.*\n){3}"));
	}

	@Test
	public void transitionReview() throws Exception {
		parsed("--project", "TRN").createReview();
		assertEquals("Review TRN-1 transitioned to Review.", parsed("--review", "TRN-1", "--state", "approve").transitionReview());
		assertEquals("Transition state 'approve' is not valid for review TRN-1",
				assertThrows(RemoteRestException.class, () -> parsed("--review", "TRN-1", "--state", "approve").transitionReview()).getMessage());
	}

	@Test
	public void deleteReviewAbandonsFirst() throws Exception {
		// The review is created in the Review state, then deleted, after which a lookup fails with
		// a remote error.
		parsed("--project", "DEL", "--state", "Review").createReview();
		assertEquals("Review DEL-1 deleted.", parsed("--review", "DEL-1").deleteReview());
		assertThrows(RemoteRestException.class, () -> parsed("--review", "DEL-1").getReview());
	}

	@Test
	public void run() throws Exception {
		// Dropping the blank and comment lines leaves three actions; --bogus fails parsing, so
		// with continue and quiet the run reports one failure and two successes, and simulate
		// prints all three.
		String file = Files.writeString(Files.createTempFile(null, null), "--action getClientInfo\n\n# comment\n--action getServerInfo\n--bogus\n") + "";
		assertEquals("Run failed: 1 actions failed, 2 actions were successful.",
				assertThrows(ClientException.class, () -> parsed("--file", file).run(true, true, false)).getMessage());
		assertEquals("3 actions simulated.", parsed("--file", file).run(false, false, true));
		assertEquals("Simulate: --action getClientInfo\nSimulate: --action getServerInfo\nSimulate: --bogus\n", printed.toString());
	}

	private static void assertBothFormats(String result) {
		assertEquals("Run completed: 2 actions were successful.", result);
		// Format 1 prints a one-line summary and format 2 the product lines, in that order.
		assertTrue(printed.toString().matches("Crucible version: 4.8.0, date: 2026-03-15\nProduct: Crucible\n(?s).*"));
	}

	@Test
	public void runFromCsv() throws Exception {
		// The empty verbose cell in the second row is not true, so no flag is added for it.
		Path file = Files.writeString(Files.createTempFile(null, null), "action,outputFormat,verbose\ngetServerInfo,1,false\ngetServerInfo,2,\n");
		assertBothFormats(parsed("--file", file + "").runFromCsv(false, false, false));
	}

	@Test
	public void runFromList() throws Exception {
		assertBothFormats(parsed("--list", "1,2", "--common", "--action getServerInfo --outputFormat @entry@").runFromList(false, false, false));
	}

	@Test
	public void runFromSql() throws Exception {
		// The aliases become option names, giving one action per generated row with outputFormat 1
		// and then 2; the in-memory URL needs no host or port.
		String sql = "select 'getServerInfo' as \"action\", x as \"outputFormat\" from system_range(1, 2) order by x";
		assertBothFormats(parsed().runFromSql(sql, "org.h2.Driver", "jdbc:h2:mem:", "", "", "", "sa", "", false, false, false));
	}
}
