/*
 * Each test starts its own server on a free port, with the user pairs it needs, and stops it in
 * finally so a failing assertion does not leave it running. The importer is run with SECURITY_ONLY
 * or ALL, and the written "security" file and other outputs are checked.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brarivan.dsl.viewpoint.collab.importer.tests.ApplicationRunner.Run;
import fr.brarivan.dsl.viewpoint.collab.server.RepositoryServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The importer imports the security model of the repository, alone or with everything else.
 */
class SecurityTest {

	@TempDir
	Path home;

	@Test
	void securityModelListsTheUsersOfTheServer() throws Exception {
		ApplicationRunner runner = new ApplicationRunner(home);
		int port = ApplicationRunner.freePort();
		// Each extra login/password pair adds a user. The password contains "@" and a space yet is
		// passed as one argument, and the login with it must succeed.
		RepositoryServer server = ApplicationRunner.startServer("repo", port, null, "admin", "secret", "bob", "p@ss word");
		try {
			Run run = runner.run("importer", "-port", "" + port, "-reponame", "repo", "-repositoryLogin", "bob",
					"-repositoryPassword", "p@ss word", "-importType", "SECURITY_ONLY");
			assertEquals(0, run.exitCode, run.output);
			// SECURITY_ONLY writes a file named "security" into the run's workspace; it must list
			// both users of the realm.
			String model = Files.readString(run.workspace.resolve("security"));
			assertTrue(model.contains("<security:Realm") && model.contains("id=\"admin\"") && model.contains("id=\"bob\""), model);
		} finally {
			server.stop();
		}
	}

	@Test
	void serverWithoutUsersHasNoSecurityModel() throws Exception {
		ApplicationRunner runner = new ApplicationRunner(home);
		int port = ApplicationRunner.freePort();
		// With no user pairs there is no security model, so any login gets a nonzero exit code and
		// "No security model found!".
		RepositoryServer server = ApplicationRunner.startServer("repo", port, null);
		try {
			Run run = runner.run("importer", "-port", "" + port, "-reponame", "repo", "-repositoryLogin", "anyone",
					"-repositoryPassword", "any", "-importType", "SECURITY_ONLY");
			assertNotEquals(0, run.exitCode);
			assertTrue(run.commonLog("Importer").contains("No security model found!"));
		} finally {
			server.stop();
		}
	}

	@Test
	void importTypeAllWritesProjectsHistoryAndSecurityModel() throws Exception {
		ApplicationRunner runner = new ApplicationRunner(home);
		int port = ApplicationRunner.freePort();
		RepositoryServer server = ApplicationRunner.startServer("repo", port, null, "admin", "secret");
		try {
			String[] connection = { "-port", "" + port, "-reponame", "repo", "-repositoryLogin", "admin", "-repositoryPassword", "secret" };
			runner.run("exporter", ApplicationRunner.concat(connection, "-sourceToExport", ApplicationRunner.copyProjects(home.resolve("projects")).toString()));
			Path output = home.resolve("all");
			// ALL writes the project zip (named Proj.zip because timestamps are off), the commit
			// history and the security model into one output folder.
			Run run = runner.run("importer", ApplicationRunner.concat(connection, "-importType", "ALL", "-outputFolder", output.toString(),
					"-addTimestampToResultFiles", "false"));
			assertEquals(0, run.exitCode, run.output);
			assertTrue(Files.exists(output.resolve("Proj.zip")));
			assertTrue(Files.readString(output.resolve("CommitHistory.activitymetadata")).contains("[Export][Application] Project projects"));
			assertTrue(Files.readString(output.resolve("security")).contains("id=\"admin\""));
		} finally {
			server.stop();
		}
	}
}
