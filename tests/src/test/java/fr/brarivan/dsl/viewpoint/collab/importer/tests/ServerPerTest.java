/*
 * JUnit base class that, around each test, creates a runner over a temporary home directory and
 * starts a repository server, then stops that server afterwards.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.tests;

import fr.brarivan.dsl.viewpoint.collab.server.RepositoryServer;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets a new stand-in server (repository "repo", user admin/secret) and runner.
 */
abstract class ServerPerTest {

	@TempDir
	Path home;

	ApplicationRunner runner;

	RepositoryServer server;

	/**
	 * Picked when the instance is built, so under JUnit's default per-method lifecycle each test
	 * gets its own port.
	 */
	int port = ApplicationRunner.freePort();

	@BeforeEach
	void startServer() throws Exception {
		runner = new ApplicationRunner(home);
		server = ApplicationRunner.startServer("repo", port, null, "admin", "secret");
	}

	@AfterEach
	void stopServer() throws Exception {
		// Runs after each test, including failed ones.
		server.stop();
	}
}
