/*
 * Exercises the exporter through the inherited runner and port, using a folder source, a zip
 * source and deletion by project name. After each export it opens a repository session through
 * ApplicationRunner.inSession and checks what was stored. It checks resolved cross-references,
 * binary resources and the last commit comment. Re-exporting the same source shows the difference
 * between skip and replace, which depends on -overrideExistingProject.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brarivan.dsl.viewpoint.collab.importer.tests.ApplicationRunner.Run;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.junit.jupiter.api.Test;

/**
 * The exporter writes local projects to the repository and deletes them from it.
 */
class ExporterTest extends ServerPerTest {

	/**
	 * Prepends the fixed connection arguments to the given ones, so each caller passes only
	 * options that are specific to the exporter.
	 */
	private Run export(String... arguments) throws Exception {
		return runner.run("exporter", Stream.concat(Stream.of("-port", "" + port, "-reponame", "repo", "-repositoryLogin",
				"admin", "-repositoryPassword", "secret"), Stream.of(arguments)).toArray(String[]::new));
	}

	@Test
	void exportFolderWritesTheProjectThenSkipsOrReplacesIt() throws Exception {
		Path projects = ApplicationRunner.copyProjects(home.resolve("projects"));
		Run exported = export("-sourceToExport", projects.toString());
		assertEquals(0, exported.exitCode, exported.output);
		String log = exported.commonLog("Exporter");
		// The exporter log must name every exported resource: the representations file, the model
		// and the binary image.
		assertTrue(log.contains("/Proj/My.aird") && log.contains("/Proj/model.ecore") && log.contains("/Proj/images/a.png"), log);
		assertTrue(log.contains("1 projects exported with success"), log);
		// the project is loaded before its representations file, whatever the order of the folder's listing
		assertTrue(log.contains("Resources exported from platform:/resource/Proj:"), log);

		// Reads the first root of /Proj/My.aird and the first value of its "models" feature. That
		// value must be the EPackage "library", held in the repository resource /Proj/model.ecore,
		// which shows the reference was resolved into the repository and not left pointing at the
		// local file.
		ApplicationRunner.inSession(port, "repo", "admin", "secret", session -> {
			CDOView view = session.openView();
			EObject analysis = view.getResource("/Proj/My.aird").getContents().get(0);
			EObject model = (EObject) ((List<?>) analysis.eGet(analysis.eClass().getEStructuralFeature("models"))).get(0);
			assertEquals("library", ((EPackage) model).getName());
			assertEquals(view.getResource("/Proj/model.ecore"), ((CDOResource) model.eResource()));
			// The image is stored as a binary resource of 69 bytes.
			assertEquals(69, view.getBinaryResource("/Proj/images/a.png").getContents().getSize());
			List<String> comments = ApplicationRunner.commitComments(session);
			// The export adds one commit, so the last comment belongs to it.
			assertEquals("[Export][Application] Project projects", comments.get(comments.size() - 1), comments.toString());
		});

		// A second export without the override flag leaves the existing project alone and reports
		// it as skipped.
		Run skipped = export("-sourceToExport", projects.toString());
		assertEquals(0, skipped.exitCode, skipped.output);
		assertTrue(skipped.commonLog("Exporter").contains("1 projects skipped"));

		// With -overrideExistingProject true the project is exported again, and its commit comment
		// gains the [Replace] tag.
		Run replaced = export("-sourceToExport", projects.toString(), "-overrideExistingProject", "true");
		assertEquals(0, replaced.exitCode, replaced.output);
		assertTrue(replaced.commonLog("Exporter").contains("1 projects exported with success"));
		ApplicationRunner.inSession(port, "repo", "admin", "secret", session -> {
			List<String> comments = ApplicationRunner.commitComments(session);
			assertEquals("[Export][Application][Replace] Project projects", comments.get(comments.size() - 1));
		});
	}

	@Test
	void exportZipThenDeleteTheProjectAndAnUnknownOne() throws Exception {
		Path projects = ApplicationRunner.copyProjects(home.resolve("projects"));
		Path zip = home.resolve("projects.zip");
		// Zips every regular file under projects, naming each entry by its path relative to that
		// folder, so the entries begin with Proj/ just as in the folder export.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)); Stream<Path> files = Files.walk(projects)) {
			for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				out.putNextEntry(new ZipEntry(projects.relativize(file).toString()));
				copy(Files.newInputStream(file), out);
			}
		}
		Run exported = export("-sourceToExport", zip.toString());
		assertEquals(0, exported.exitCode, exported.output);
		ApplicationRunner.inSession(port, "repo", "admin", "secret", session -> {
			assertTrue(session.openView().hasResource("/Proj/My.aird"));
		});

		// Deletion takes only the project name; afterwards its representations file is gone from
		// the repository.
		Run deleted = export("-projectNameToDelete", "Proj");
		assertEquals(0, deleted.exitCode, deleted.output);
		ApplicationRunner.inSession(port, "repo", "admin", "secret", session -> {
			assertFalse(session.openView().hasResource("/Proj/My.aird"));
		});

		// Deleting a name with no matching project gives a nonzero exit code and "Project Unknown
		// not found.".
		Run unknown = export("-projectNameToDelete", "Unknown");
		assertNotEquals(0, unknown.exitCode);
		assertTrue(unknown.commonLog("Exporter").contains("Project Unknown not found."));
	}

	/**
	 * try (in) closes each file's input stream but leaves the zip stream open for the next entry.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try (in) {
			in.transferTo(out);
		}
	}
}
