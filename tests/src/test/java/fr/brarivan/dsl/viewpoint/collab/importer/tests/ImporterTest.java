/*
 * Tests the importer's project import against one shared server, started and filled by a single
 * export in the static @BeforeAll and stopped in @AfterAll. importArguments builds the connection
 * and PROJECT_ONLY arguments for a given port. zipContent, which HistoryTest and OfflineTest also
 * use, reads a project zip into a map from entry name to text. The tests cover zip and folder
 * output, a single project by name, the size and session checks, and periodic runs.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brarivan.dsl.viewpoint.collab.importer.tests.ApplicationRunner.Run;
import fr.brarivan.dsl.viewpoint.collab.server.RepositoryServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The importer imports the projects of the repository into zips or copies, checks them, and runs
 * periodically.
 */
class ImporterTest {

	@TempDir
	static Path home;

	static ApplicationRunner runner;

	static RepositoryServer server;

	static int port = ApplicationRunner.freePort();

	@BeforeAll
	static void startServer() throws Exception {
		runner = new ApplicationRunner(home);
		server = ApplicationRunner.startServer("repo", port, null, "admin", "secret");
		Run exported = runner.run("exporter", "-port", "" + port, "-reponame", "repo", "-repositoryLogin", "admin",
				"-repositoryPassword", "secret", "-sourceToExport", ApplicationRunner.copyProjects(home.resolve("projects")).toString());
		// Every test reads the projects of this export, so a failed export stops the class here.
		assertEquals(0, exported.exitCode, exported.output);
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * The port is a parameter so that the session check test can send the same arguments to its
	 * own separate server.
	 */
	static String[] importArguments(int port, String... arguments) {
		return Stream.concat(Stream.of("-port", "" + port, "-reponame", "repo", "-repositoryLogin", "admin",
				"-repositoryPassword", "secret", "-importType", "PROJECT_ONLY"), Stream.of(arguments)).toArray(String[]::new);
	}

	/** @return the entries of the single zip of the project in the folder, with their text. */
	static Map<String, String> zipContent(Path folder, String project) throws Exception {
		Path zip;
		try (Stream<Path> files = Files.list(folder)) {
			// Picks the first file named "<project>.zip" or "<project>_<anything>.zip", so it
			// matches names with or without an added timestamp; it throws if no such file exists.
			zip = files.filter(f -> f.getFileName().toString().matches(project + "(_.*)?\\.zip")).findFirst().orElseThrow();
		}
		Map<String, String> content = new HashMap<>();
		try (ZipFile file = new ZipFile(zip.toFile())) {
			for (ZipEntry entry : file.stream().collect(Collectors.toList())) {
				// Decoding as ISO-8859-1 maps each byte to one character, so binary entries such
				// as the image also become strings that can be compared exactly.
				content.put(entry.getName(), new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.ISO_8859_1));
			}
		}
		return content;
	}

	@Test
	void importWritesAZipPerProjectOrCopiesIt() throws Exception {
		Path output = home.resolve("zips");
		Run zipped = runner.run("importer", importArguments(port, "-outputFolder", output.toString()));
		assertEquals(0, zipped.exitCode, zipped.output);
		Map<String, String> zip = zipContent(output, "Proj");
		assertTrue(zip.keySet().containsAll(java.util.List.of("Proj/My.aird", "Proj/model.ecore", "Proj/images/a.png")), zip.keySet().toString());
		// The imported representations file refers to the model by the relative "model.ecore#/",
		// and no entry keeps a "cdo:" URI.
		assertTrue(zip.get("Proj/My.aird").contains("model.ecore#/"));
		assertFalse(zip.values().stream().anyMatch(text -> text.contains("cdo:")));
		// Each project also gets its own log file, one whose name starts with Proj and ends with
		// _log.txt.
		assertTrue(Files.readString(output.resolve(Files.list(output).filter(f -> f.toString().endsWith("_log.txt")
				&& f.getFileName().toString().startsWith("Proj")).findFirst().orElseThrow())).contains("Import successful for Proj"));

		Path copies = home.resolve("copies");
		// -archiveProject false writes the project as a plain folder tree instead of a zip.
		Run copied = runner.run("importer", importArguments(port, "-archiveProject", "false", "-outputFolder", copies.toString()));
		assertEquals(0, copied.exitCode, copied.output);
		assertTrue(Files.readString(copies.resolve("Proj/My.aird")).contains("Library"));
		assertTrue(Files.exists(copies.resolve("Proj/images/a.png")));
	}

	@Test
	void importOneProjectByNameOrFailOnAnUnknownName() throws Exception {
		Run named = runner.run("importer", importArguments(port, "-projectname", "Proj"));
		assertEquals(0, named.exitCode, named.output);
		assertTrue(named.commonLog("Importer").contains("1 project import succeeded"));

		Run unknown = runner.run("importer", importArguments(port, "-projectname", "Unknown"));
		assertNotEquals(0, unknown.exitCode);
		assertTrue(unknown.commonLog("Importer").contains("project Unknown not found on the repository repo."));
	}

	@Test
	void checkSizeFailsOnASmallZip() throws Exception {
		// With -checksize 100 the import fails, because the Proj zip is smaller than 100 Ko.
		Run run = runner.run("importer", importArguments(port, "-checksize", "100"));
		assertNotEquals(0, run.exitCode);
		assertTrue(run.commonLog("Importer").contains("size is smaller than 100 Ko"));
	}

	@Test
	void sessionCheckFailsOnARepresentationsFileWithoutViewpoint() throws Exception {
		// A second server on its own port holds the broken project, so the shared repo stays valid
		// for the other tests.
		int otherPort = ApplicationRunner.freePort();
		RepositoryServer other = ApplicationRunner.startServer("repo", otherPort, null, "admin", "secret");
		try {
			Path projects = ApplicationRunner.copyProjects(home.resolve("noViewpoint"));
			Path aird = projects.resolve("Proj/My.aird");
			// Removing the selectedViewpoints element leaves the representations file with 0
			// selected viewpoints, which the session check reports as an error.
			Files.writeString(aird, Files.readString(aird).replace("<selectedViewpoints>Library</selectedViewpoints>", ""));
			runner.run("exporter", "-port", "" + otherPort, "-reponame", "repo", "-repositoryLogin", "admin",
					"-repositoryPassword", "secret", "-sourceToExport", projects.toString());

			Run checked = runner.run("importer", importArguments(otherPort));
			assertNotEquals(0, checked.exitCode);
			assertTrue(checked.commonLog("Importer").contains("Check session My.aird has 0 selected viewpoints"));

			// -checksession false skips that check, so the same repository then imports with exit
			// code 0.
			Run unchecked = runner.run("importer", importArguments(otherPort, "-checksession", "false"));
			assertEquals(0, unchecked.exitCode, unchecked.output);
		} finally {
			other.stop();
		}
	}

	@Test
	void runEveryRestartsTheImport() throws Exception {
		// -runevery 0 starts each new import pass straight after the last one. The returned
		// workspace must then hold at least two ImporterCommon files, one per pass.
		Path workspace = runner.runUntilCommonLogs("importer", 2, importArguments(port, "-runevery", "0"));
		try (Stream<Path> files = Files.list(workspace)) {
			assertTrue(files.filter(f -> f.getFileName().toString().startsWith("ImporterCommon")).count() >= 2);
		}
	}
}
