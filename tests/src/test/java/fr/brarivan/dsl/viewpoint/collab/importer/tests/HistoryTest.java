/*
 * Builds a commit history once in @BeforeAll, which every test then reads. Both projects are
 * exported, a timestamp is taken, the model is changed, and Proj is replaced twice by admin and
 * once by bob. The tests run the importer with history options into their own output folders, and
 * they count <commits elements in CommitHistory.activitymetadata or compare the impacted paths
 * across the text, metadata and JSON forms. The counts depend on the exact order and users of the
 * setup exports, so any change there also changes the expected numbers.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The importer imports the commit history (model, text, JSON), bounded and squashed, and the projects as
 * they were at a checkout time.
 */
class HistoryTest {

	@TempDir
	static Path home;

	static ApplicationRunner runner;

	static RepositoryServer server;

	static int port = ApplicationRunner.freePort();

	/** A time between the first export and the replacements. */
	static long beforeReplacements;

	@BeforeAll
	static void startServer() throws Exception {
		runner = new ApplicationRunner(home);
		// The extra "bob"/"pw" pair adds a second user, whose replacement must remain a separate
		// commit after squashing.
		server = ApplicationRunner.startServer("repo", port, null, "admin", "secret", "bob", "pw");
		Path projects = ApplicationRunner.copyProjects(home.resolve("projects"));
		// a second project, exported once only: its representations file is never touched again
		Path other = Files.move(ApplicationRunner.copyProjects(home.resolve("other")).resolve("Proj"), projects.resolve("Other"));
		Files.writeString(other.resolve(".project"), Files.readString(other.resolve(".project")).replace("Proj", "Other"));
		// The first export sends both Proj and Other, without override.
		export("admin", "secret", projects, "false");
		// Moving Other out of projects means the later exports contain only Proj, so Other's
		// representations file is impacted by the first export only.
		Files.move(other, home.resolve("other/Other"));
		// The 50 ms sleeps on each side keep beforeReplacements strictly after the first export's
		// commit and strictly before the first replacement's commit.
		Thread.sleep(50);
		beforeReplacements = System.currentTimeMillis();
		Thread.sleep(50);
		Path model = projects.resolve("Proj/model.ecore");
		// Renaming the class Book to Novel gives the replacements a real model change. A checkout
		// at beforeReplacements therefore still shows "Book", while a default import shows
		// "Novel".
		Files.writeString(model, Files.readString(model).replace("\"Book\"", "\"Novel\""));
		// The two admin replacements follow each other and are squashed into one commit; bob's
		// replacement stays separate.
		export("admin", "secret", projects, "true");
		export("admin", "secret", projects, "true");
		export("bob", "pw", projects, "true");
	}

	static void export(String login, String password, Path projects, String override) throws Exception {
		Run run = runner.run("exporter", "-port", "" + port, "-reponame", "repo", "-repositoryLogin", login,
				"-repositoryPassword", password, "-sourceToExport", projects.toString(), "-overrideExistingProject", override);
		// Each setup export must succeed, or every count in the tests would be off.
		assertEquals(0, run.exitCode, run.output);
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	static Run importer(Path output, String... arguments) throws Exception {
		return runner.run("importer", Stream.concat(Stream.of("-port", "" + port, "-reponame", "repo", "-repositoryLogin", "admin",
				"-repositoryPassword", "secret", "-outputFolder", output.toString(), "-addTimestampToResultFiles", "false"),
				Stream.of(arguments)).toArray(String[]::new));
	}

	/**
	 * Collects group 1 of each match, in the order found. For example, "IMPACTED (\\S+)" applied
	 * to two IMPACTED lines returns their two paths, and duplicates are kept.
	 */
	static List<String> impacted(String regex, String content) {
		Matcher matcher = Pattern.compile(regex).matcher(content);
		List<String> impacted = new ArrayList<>();
		while (matcher.find()) {
			impacted.add(matcher.group(1));
		}
		return impacted;
	}

	/**
	 * Counts the occurrences of "<commits " in the file, taking each occurrence as one commit
	 * element.
	 */
	static int commits(Path file) throws Exception {
		Matcher matcher = Pattern.compile("<commits ").matcher(Files.readString(file));
		int count = 0;
		while (matcher.find()) {
			count++;
		}
		return count;
	}

	@Test
	void historyIsSquashedOrNotInEachForm() throws Exception {
		Path squashed = home.resolve("squashed");
		Run run = importer(squashed, "-importType", "COMMIT_HISTORY_ONLY", "-importCommitHistoryAsText", "true",
				"-importCommitHistoryAsJson", "true", "-includeCommitHistoryChanges", "true",
				"-computeImpactedRepresentationsForCommitHistoryChanges", "true");
		assertEquals(0, run.exitCode, run.output);
		// security model, export, the two replacements by admin squashed, the replacement by bob
		assertEquals(4, commits(squashed.resolve("CommitHistory.activitymetadata")));
		String text = Files.readString(squashed.resolve("CommitHistory.txt"));
		assertTrue(text.contains("bob: [Export][Application][Replace] Project projects"), text);
		assertTrue(text.contains("ADDED EClass") && text.contains("IMPACTED /Proj/My.aird"), text);
		// the export impacts both representations files, each replacement of Proj only its own
		assertEquals(List.of("/Proj/My.aird", "/Other/My.aird", "/Proj/My.aird", "/Proj/My.aird"),
				impacted("IMPACTED (\\S+)", text));
		// The metadata and the JSON must list the same impacted paths in the same order as the
		// text form.
		assertEquals(impacted("IMPACTED (\\S+)", text), impacted("impactedRepresentations>(.+?)<",
				Files.readString(squashed.resolve("CommitHistory.activitymetadata"))));
		String json = Files.readString(squashed.resolve("CommitHistory.json"));
		assertTrue(json.contains("\"user\": \"bob\""));
		assertEquals(impacted("IMPACTED (\\S+)", text), impacted("\"(/\\w+/My.aird)\"", json));

		Path all = home.resolve("all");
		// Without squashing there are 5 commits: the security model, the export and the three
		// replacements. Only the metadata form is written, since no text option is given.
		assertEquals(0, importer(all, "-importType", "COMMIT_HISTORY_ONLY", "-squashCommitHistory", "false").exitCode);
		assertEquals(5, commits(all.resolve("CommitHistory.activitymetadata")));
		assertFalse(Files.exists(all.resolve("CommitHistory.txt")));
	}

	@Test
	void fromAndToBoundTheHistory() throws Exception {
		Path to = home.resolve("to");
		// -to at beforeReplacements keeps only the security model commit and the first export
		// commit.
		assertEquals(0, importer(to, "-importType", "COMMIT_HISTORY_ONLY", "-to", "" + beforeReplacements).exitCode);
		assertEquals(2, commits(to.resolve("CommitHistory.activitymetadata")));

		Path from = home.resolve("from");
		// -from at beforeReplacements, without squashing, keeps the three replacement commits.
		assertEquals(0, importer(from, "-importType", "COMMIT_HISTORY_ONLY", "-from", "" + beforeReplacements, "-squashCommitHistory", "false").exitCode);
		assertEquals(3, commits(from.resolve("CommitHistory.activitymetadata")), Files.readString(from.resolve("CommitHistory.activitymetadata")));

		Path incremental = home.resolve("incremental");
		// When -from is given the metadata file written by the previous import, the result here
		// has zero commits, because no commit follows those in that file.
		assertEquals(0, importer(incremental, "-importType", "COMMIT_HISTORY_ONLY", "-from",
				from.resolve("CommitHistory.activitymetadata").toString()).exitCode);
		assertEquals(0, commits(incremental.resolve("CommitHistory.activitymetadata")));

		Run badTo = importer(home.resolve("badTo"), "-importType", "COMMIT_HISTORY_ONLY", "-to", "yesterday");
		assertNotEquals(0, badTo.exitCode);
		assertTrue(badTo.output.contains("Parameter error: Could not parse yesterday as a timestamp."), badTo.output);

		// A 'from' time that is 1000 ms later than the 'to' time is rejected as a parameter error.
		Run inverted = importer(home.resolve("inverted"), "-importType", "COMMIT_HISTORY_ONLY", "-from", "" + beforeReplacements,
				"-to", "" + (beforeReplacements - 1000));
		assertNotEquals(0, inverted.exitCode);
		assertTrue(inverted.output.contains("should be earlier than the 'to' timestamp"), inverted.output);
	}

	@Test
	void checkoutImportsTheProjectsAsTheyWereThen() throws Exception {
		Path output = home.resolve("checkout");
		// Checking out at beforeReplacements imports Proj as the first export left it, which is
		// why the model still names "Book".
		Run run = importer(output, "-importType", "PROJECT_ONLY", "-checkout", "" + beforeReplacements);
		assertEquals(0, run.exitCode, run.output);
		assertTrue(Files.readString(output.resolve("ImporterCommon_log.txt")).contains("Read-only view opened on repository repo at"));
		Map<String, String> zip = ImporterTest.zipContent(output, "Proj");
		assertTrue(zip.get("Proj/model.ecore").contains("\"Book\""), zip.get("Proj/model.ecore"));
	}

	@Test
	void defaultImportTypeWritesTheProjectsAndTheHistory() throws Exception {
		Path output = home.resolve("default");
		Run run = importer(output);
		assertEquals(0, run.exitCode, run.output);
		// With no -importType, the importer writes the project zip with the current "Novel" model
		// and also the history, squashed by default to 4 commits.
		assertTrue(ImporterTest.zipContent(output, "Proj").get("Proj/model.ecore").contains("\"Novel\""));
		assertEquals(4, commits(output.resolve("CommitHistory.activitymetadata")));
	}
}
