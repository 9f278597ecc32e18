/*
 * Tests the connection application against one server and one export that all tests in the class
 * share. Both are set up once in the static @BeforeAll and stopped in @AfterAll. Setup exports the
 * copied sample projects so that /Proj/My.aird exists on repo. Each test then runs the connection
 * application, with the shared connection arguments plus its own, and inspects the local project
 * it creates or refuses to create.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brarivan.dsl.viewpoint.collab.importer.tests.ApplicationRunner.Run;
import fr.brarivan.dsl.viewpoint.collab.server.RepositoryServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The connection application creates a local project connected to a remote representations file.
 */
class ConnectionTest {

	@TempDir
	static Path home;

	static ApplicationRunner runner;

	static RepositoryServer server;

	/**
	 * The connection arguments common to every run in this class; concat appends each run's own
	 * options after them.
	 */
	static String[] connection;

	@BeforeAll
	static void startServer() throws Exception {
		runner = new ApplicationRunner(home);
		int port = ApplicationRunner.freePort();
		server = ApplicationRunner.startServer("repo", port, null, "admin", "secret");
		connection = new String[] { "-port", "" + port, "-reponame", "repo", "-repositoryLogin", "admin", "-repositoryPassword", "secret" };
		// This exports the copied projects so that /Proj/My.aird exists on repo for both tests.
		runner.run("exporter", ApplicationRunner.concat(connection, "-sourceToExport",
				ApplicationRunner.copyProjects(home.resolve("projects")).toString()));
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	void connectCreatesTheProjectWithItsConnectionRecord() throws Exception {
		// The three runs below use one fresh workspace under home, so they all meet the same
		// "Local" project folder.
		Path workspace = Files.createTempDirectory(home, "workspace");
		Run connected = runner.run(workspace, "connection", ApplicationRunner.concat(connection, "-remoteAirdPath", "/Proj/My.aird",
				"-localProjectName", "Local"));
		assertEquals(0, connected.exitCode, connected.output);
		assertTrue(connected.commonLog("Connection").contains("Connection to /Proj/My.aird done, via local project Local"));
		// The created project holds a connection.properties that records the remote path and the
		// repository name, and a .project that carries the Sirius modeling nature.
		String record = Files.readString(workspace.resolve("Local/connection.properties"));
		assertTrue(record.contains("remotePath=/Proj/My.aird") && record.contains("repository=repo"), record);
		assertTrue(Files.readString(workspace.resolve("Local/.project")).contains("org.eclipse.sirius.nature.modelingproject"));

		// The same command again, with no override flag, must fail, because Local already exists
		// in this workspace.
		Run existing = runner.run(workspace, "connection", ApplicationRunner.concat(connection, "-remoteAirdPath", "/Proj/My.aird",
				"-localProjectName", "Local"));
		assertNotEquals(0, existing.exitCode);
		assertTrue(existing.output.contains("The local project already exists, override existing project is disabled."));

		// With -overrideExistingProject true the existing Local project is replaced, and the run
		// succeeds.
		Run overridden = runner.run(workspace, "connection", ApplicationRunner.concat(connection, "-remoteAirdPath", "/Proj/My.aird",
				"-localProjectName", "Local", "-overrideExistingProject", "true"));
		assertEquals(0, overridden.exitCode, overridden.output);
	}

	@Test
	void missingRemoteRepresentationsFileLeavesNoProject() throws Exception {
		// This run gets no workspace argument; run.workspace gives the folder that was used.
		// -deleteLocalProjectOnError true means the failed run must leave no "Other" folder there.
		Run run = runner.run("connection", ApplicationRunner.concat(connection, "-remoteAirdPath", "/Proj/Missing.aird",
				"-localProjectName", "Other", "-deleteLocalProjectOnError", "true"));
		assertNotEquals(0, run.exitCode);
		assertTrue(run.output.contains("The remote representations file /Proj/Missing.aird does not exist on the repository repo."));
		assertFalse(Files.exists(run.workspace.resolve("Other")));
	}
}
