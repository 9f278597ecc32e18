/*
 * Runs each command-line application through the inherited runner and checks three things: the
 * exit code, the console output and the application's common log. The importer is also pointed at
 * the inherited port with a wrong password and then with the right one.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brarivan.dsl.viewpoint.collab.importer.tests.ApplicationRunner.Run;

import org.junit.jupiter.api.Test;

/**
 * The four applications start, print their usage, reject bad arguments, and the importer connects to the
 * repository server.
 */
class ApplicationsTest extends ServerPerTest {

	@Test
	void helpPrintsTheOptionsOfEachApplication() throws Exception {
		// Each row holds three values: the application to run, the name whose common log must also
		// show the option (or null), and one option that its help must list.
		String[][] applications = { { "importer", "Importer", "-importType" }, { "exporter", "Exporter", "-sourceToExport" },
				{ "connection", "Connection", "-remoteAirdPath" }, { "credentials", null, "-clearStoredCredentials" } };
		for (String[] application : applications) {
			Run run = runner.run(application[0], "-help");
			assertEquals(0, run.exitCode, run.output);
			assertTrue(run.output.contains(application[2]), run.output);
			// The credentials row has null in its second column, so only its console output is
			// checked for the option.
			if (application[1] != null) {
				assertTrue(run.commonLog(application[1]).contains(application[2]));
			}
		}
	}

	@Test
	void unknownOptionAndMissingValueAreParameterErrors() throws Exception {
		// A valid login and password are supplied, so -unknownOption is the only faulty argument
		// and must produce the parameter error.
		Run unknown = runner.run("importer", "-repositoryLogin", "admin", "-repositoryPassword", "secret", "-unknownOption", "value");
		assertNotEquals(0, unknown.exitCode);
		assertTrue(unknown.output.contains("Parameter error: The parameter \"-unknownOption\" is unknown."), unknown.output);
		assertTrue(unknown.commonLog("Importer").contains("Error: some arguments are not valid."));

		// Here -port is the last argument and has no value after it, which the exporter reports as
		// "Could not parse -port."
		Run missing = runner.run("exporter", "-repositoryLogin", "admin", "-repositoryPassword", "secret", "-port");
		assertNotEquals(0, missing.exitCode);
		assertTrue(missing.output.contains("Parameter error: Could not parse -port."), missing.output);
	}

	@Test
	void importerIsRefusedWithAWrongPasswordAndConnectsWithTheRightOne() throws Exception {
		// A wrong password must give a nonzero exit code and put "Access denied" in the importer's
		// common log.
		Run refused = runner.run("importer", "-port", "" + port, "-reponame", "repo", "-repositoryLogin", "admin",
				"-repositoryPassword", "wrong", "-importType", "PROJECT_ONLY");
		assertNotEquals(0, refused.exitCode);
		assertTrue(refused.commonLog("Importer").contains("Access denied"), refused.output);

		Run connected = runner.run("importer", "-port", "" + port, "-reponame", "repo", "-repositoryLogin", "admin",
				"-repositoryPassword", "secret", "-importType", "PROJECT_ONLY");
		assertEquals(0, connected.exitCode, connected.output);
		// Nothing was exported to this repository, so a successful connection still exits with 0
		// but logs "No project found!".
		assertTrue(connected.commonLog("Importer").contains("No project found!"));
	}
}
