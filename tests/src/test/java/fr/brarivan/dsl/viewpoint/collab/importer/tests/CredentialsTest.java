/*
 * Checks that the credentials application stores a login and password for a port and repository,
 * and that the importer falls back on them when no password is given. Clearing them makes the
 * importer fail again. The inherited runner and port are used. The first test orders its steps as
 * store, import, clear, import, and each later step relies on the state that the step before it
 * left behind.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brarivan.dsl.viewpoint.collab.importer.tests.ApplicationRunner.Run;


import org.junit.jupiter.api.Test;

/**
 * The credentials application stores and clears the credentials that the other applications use when
 * no password is given.
 */
class CredentialsTest extends ServerPerTest {

	/**
	 * No -repositoryPassword is passed, so the importer can connect only through credentials
	 * stored for this port and repository.
	 */
	private Run importWithoutPassword() throws Exception {
		return runner.run("importer", "-port", "" + port, "-reponame", "repo", "-repositoryLogin", "admin", "-importType",
				"PROJECT_ONLY");
	}

	@Test
	void storedCredentialsAreUsedUntilCleared() throws Exception {
		Run stored = runner.run("credentials", "-port", "" + port, "-reponame", "repo", "-repositoryLogin", "admin",
				"-repositoryPassword", "secret");
		assertEquals(0, stored.exitCode, stored.output);
		assertTrue(stored.output.contains("Importer credentials have been stored in the secure storage"));

		Run connected = importWithoutPassword();
		assertEquals(0, connected.exitCode, connected.output);
		assertTrue(connected.commonLog("Importer").contains("No project found!"));

		// Clearing is addressed by port and repository name only; no login is needed.
		Run cleared = runner.run("credentials", "-port", "" + port, "-reponame", "repo", "-clearStoredCredentials", "true");
		assertEquals(0, cleared.exitCode, cleared.output);
		assertTrue(cleared.output.contains("Importer credentials have been cleared from the secure storage"));

		// After clearing, the importer has no password and stops with a parameter error, not a
		// connection error.
		Run refused = importWithoutPassword();
		assertNotEquals(0, refused.exitCode);
		assertTrue(refused.output.contains("Parameter error: The password is required."), refused.output);
	}

	@Test
	void clearingCredentialsThatAreNotStoredSaysSo() throws Exception {
		runner.run("credentials", "-port", "" + port, "-reponame", "repo", "-repositoryLogin", "admin", "-repositoryPassword",
				"secret");
		// Credentials exist only for "repo", so clearing them for "other" finds nothing, yet the
		// run still exits with 0.
		Run cleared = runner.run("credentials", "-port", "" + port, "-reponame", "other", "-clearStoredCredentials", "true");
		assertEquals(0, cleared.exitCode, cleared.output);
		assertTrue(cleared.output.contains("No importer credentials have been found concerning the repository 'other'"),
				cleared.output);

		// Without a login and password, and without the clear flag, the credentials application
		// has nothing to do and exits nonzero.
		Run missing = runner.run("credentials", "-port", "" + port, "-reponame", "other");
		assertNotEquals(0, missing.exitCode);
		assertTrue(missing.output.contains("Parameter error: This application arguments should provide a new login and password"));
	}
}
