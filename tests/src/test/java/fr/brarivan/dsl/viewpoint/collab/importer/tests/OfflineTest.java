/*
 * Fills a server that writes a repository extraction file, imports online, then stops the server
 * and imports again from that file alone. The two Proj zips must be equal entry by entry. The
 * online steps stay inside try/finally so that the server always stops before the offline import
 * runs.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brarivan.dsl.viewpoint.collab.importer.tests.ApplicationRunner.Run;
import fr.brarivan.dsl.viewpoint.collab.server.RepositoryServer;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The importer imports the projects from a repository extraction, with no server running.
 */
class OfflineTest {

	@TempDir
	Path home;

	@Test
	void offlineImportGivesTheSameProjectsAsAnOnlineOne() throws Exception {
		ApplicationRunner runner = new ApplicationRunner(home);
		int port = ApplicationRunner.freePort();
		Path extraction = home.resolve("extraction.xml");
		// The third argument is the extraction file; the other tests pass null. The offline run
		// below reads this file after the server has stopped.
		RepositoryServer server = ApplicationRunner.startServer("offline", port, extraction.toFile(), "admin", "secret");
		Path online = home.resolve("online");
		try {
			String[] connection = { "-port", "" + port, "-reponame", "offline", "-repositoryLogin", "admin", "-repositoryPassword", "secret" };
			runner.run("exporter", ApplicationRunner.concat(connection, "-sourceToExport",
					ApplicationRunner.copyProjects(home.resolve("projects")).toString()));
			assertEquals(0, runner.run("importer", ApplicationRunner.concat(connection, "-importType", "PROJECT_ONLY", "-outputFolder",
					online.toString())).exitCode);
		} finally {
			server.stop();
		}

		Path offline = home.resolve("offline");
		Run run = runner.run("importer", "-importFilePath", extraction.toString(), "-reponame", "offline", "-outputFolder",
				offline.toString(), "-importType", "PROJECT_ONLY");
		assertEquals(0, run.exitCode, run.output);
		Map<String, String> offlineZip = ImporterTest.zipContent(offline, "Proj");
		// Map equality compares every entry name and its byte-for-byte text, as decoded by
		// zipContent.
		assertEquals(ImporterTest.zipContent(online, "Proj"), offlineZip);
		assertTrue(offlineZip.containsKey("Proj/model.ecore"));

		// A missing extraction file is caught as a parameter error before any import, giving a
		// nonzero exit code.
		Run missing = runner.run("importer", "-importFilePath", home.resolve("missing.xml").toString(), "-outputFolder",
				home.resolve("missing").toString());
		assertNotEquals(0, missing.exitCode);
		assertTrue(missing.output.contains("The file corresponding to the path given in argument of -importFilePath does not exist"));
	}
}
