package fr.brarivan.dsl.viewpoint.collab.importer.exporter.internal;

import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.api.CDOResourceLoadAnPrefetchAdapter;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.common.internal.commit.CommitCommentUtil;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.ImporterActivator;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.CDORepositoryHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

/**
 * Helper for the exchanges with remote repository.
 *
 */
public class ExporterCDOHelper extends CDORepositoryHelper {

	/** Constant for zip reading. */
	protected static final int ZIP_BUFFER = 2048;

	/** The resources correctly exported through the application usage. */
	private Set<URI> exportedAirdResources = new LinkedHashSet<URI>();

	/** The resources which was not exported regarding already existing resources. */
	private Set<String> notOverriddenAirdResources = new HashSet<String>();

	/** The zip files to clean when the application is finished. */
	private List<File> zipWithAirdResourcesToClean = new ArrayList<File>();

	/** The projects loaded in the workspace to clean when application is finished. */
	private List<IProject> referencedProject = new ArrayList<IProject>();

	/**
	 * Constructor.
	 * 
	 * @param argumentHelper
	 *            the provided argument helper
	 */
	public ExporterCDOHelper(ExporterArgumentHelper argumentHelper) {
		super(argumentHelper);
	}

	/**
	 * Replace all Viewpoint resources (aird, odesign, ...) from given projects in Store. 
	 * @param project the project to export
	 * @param isProjectOverride set to true in order to override all projects
	 * @param isImageOverride set to true in order to override existing images
	 * 
	 * @return A set of exported resources.
	 * @throws RepositoryConnectionException
	 *             Error while obtaining connection
	 * @throws CommitException
	 *             Error during commit
	 * @throws CoreException 
	 */
	public Set<String> exportProject(File project, boolean isProjectOverride, boolean isImageOverride)
			throws RepositoryConnectionException, CommitException, CoreException {
		// The given directory is the single root; every aird file found beneath it is collected
		// recursively.
		File[] childrenAsArray = new File[] { project };

		// Add all .aird files to list of resources to import
		Set<URI> resourceURIsFromProject = new LinkedHashSet<URI>();
		for (File aProjectChild : childrenAsArray) {
			resourceURIsFromProject.addAll(collectAirdURIs(aProjectChild));
		}
		// If the project is already on remote we filter
		Set<URI> resourceURIsToExport = new LinkedHashSet<URI>();
		for (URI uri : resourceURIsFromProject) {
			// Without the override option, an aird file already on the remote is recorded by path
			// and left out of the export.
			if (!isProjectOverride && isResourceOnRemote(uri)) {
				notOverriddenAirdResources.add(uri.path());
			} else {
				resourceURIsToExport.add(uri);
			}
		}

		// No mapping between local and remote project names
		Map<String, String> localProjectToRemoteMapping = Collections.emptyMap();
		CDOImporter exporter = createExporter();
		setCommitComment(exporter, project, isProjectOverride);

		// Only the filtered URIs are handed to the importer, and no local-to-remote project
		// renaming is applied.
		Set<String> exportedResources = exporter.importLocalFilesIntoRepository(resourceURIsToExport,
				repositoryManager, isProjectOverride, true, Collections.<String> emptyList(),
				isImageOverride, localProjectToRemoteMapping, new NullProgressMonitor());
		// Check resources for which export fail to match them with given
		// exported resources
		for (URI uri : resourceURIsFromProject) {
			// The importer may report paths with or without a leading slash, so both forms are
			// accepted. Resources never exported here stay out of the exported set.
			if (exportedResources.contains(CDOImporter.getCDOPathFromLocalResourceURI(uri))
					|| exportedResources.contains(
							"/" + CDOImporter.getCDOPathFromLocalResourceURI(uri))) { //$NON-NLS-1$
				// We don't save the mapping source => destination because
				// we only care about aird resources here.
				exportedAirdResources.add(uri);
			}
		}

		return exportedResources;
	}

	/**
	 * Allows to override the set commit comment.
	 * 
	 * @param exporter
	 *            the exporter.
	 * @param project
	 *            the project file
	 * @param isProjectOverride
	 *            the project override option.
	 */
	protected void setCommitComment(CDOImporter exporter, File project, boolean isProjectOverride) {
		if (isProjectOverride) {
			exporter.setCommitComment("[Export][Application][Replace] Project " + project.getName());
		} else {
			exporter.setCommitComment("[Export][Application] Project " + project.getName());
		}
	}

	/**
	 * Deletes project with given project name. <br/>
	 * <br/>
	 * Project with this name must be unique criteria <br/>
	 * 
	 * @param projectName
	 *            the project name to delete
	 * @return status
	 * @throws RepositoryConnectionException
	 *             Error while obtaining connection
	 * @throws CommitException
	 *             Error during commit
	 * @throws CoreException 
	 */
	public IStatus deleteProject(String projectName) 
			throws RepositoryConnectionException, CommitException, CoreException {
		IStatus status;
		try {
			// get all CDO resources from remote for current project
			CDOResourceLoadAnPrefetchAdapter.addCDOResourceLoadAndPrefetchAdapter(cdoView.getResourceSet());
			
			// find project to delete on remote
			String encodedProjectName = URI.encodeFragment(projectName, true);
			CDOResource cdoRootResource = getCDORootResource();
			CDOResourceFolder project = null;
			if (cdoRootResource != null) {
				for (EObject content : cdoRootResource.getContents()) {
					if (content instanceof CDOResourceFolder) {
						CDOResourceFolder folder = (CDOResourceFolder) content;
						if (encodedProjectName.equals(folder.getName())) {
							project = folder;
							break;
						}
					}
				}
			}
			// delete CDOResourceFolder project on remote
			if (project != null) {
				project.delete(Collections.emptyMap());
				
				// commit to Store
				CDOView cdoView = cdoRootResource.cdoView();
				((CDOTransaction) cdoView)
						.setCommitComment(CommitCommentUtil.fitCommitDescriptionLength(
								"[Export][Application]\u00a0Delete project " + projectName));
				((CDOTransaction) cdoView).commit();
				ImporterActivator.logInfo("Project " + projectName + " deleted.");
				status = Status.OK_STATUS;
			} else {
				// An unknown project name produces an error status, not an exception, so the
				// caller reports it as a failed export.
				status = Status.error("Project " + projectName + " not found.");
			}
		} catch (Exception e) {
			String message = "Failed to delete project " + projectName;
			status = Status.error(message, e);
			ImporterActivator.logError(message, e);
		}

		return status;
	}

	/**
	 * Verifies that the following resource already exists on remote.
	 * @param uri the resource URI
	 * @return true if the resource is already on remote. 
	 */
	private boolean isResourceOnRemote(URI uri) {
		String projectPath = CDOImporter.getCDOPathFromLocalResourceURI(uri);
		return cdoView.hasResource(projectPath);
	}

	/**
	 * Creates {@link CDOImporter}. Subclasses can overwrite this to provide a specific importer.
	 * 
	 * @return Created importer.
	 */
	protected CDOImporter createExporter() {
		return new FileCDOImporter();
	}

	/**
	 * Recursive look for aird resources.
	 * 
	 * @param element
	 *            initial location
	 * @return {@link URI} of found aird resources.
	 */
	protected Set<URI> collectAirdURIs(File element) {
		Set<URI> resourceURIs = new LinkedHashSet<URI>();
		// A missing file (null, or neither a file nor a directory) yields an empty set.
		if (element != null && element.isFile()) {
			String absolutePath = element.getAbsolutePath();
			if (absolutePath.endsWith(".zip")) {
				// The exporter only consider aird inside project, so we need to
				// ignore .zip file or extract it.
				File tempDir = unzipFile(element);
				if (tempDir != null) {
					Set<URI> collectAirdURIs = collectAirdURIs(tempDir);
					if (collectAirdURIs.size() == 0) {
						// Delete the zip if no aird resources was contained
						// into it
						try {
							FileUtils.deleteDirectory(tempDir);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					} else {
						resourceURIs.addAll(collectAirdURIs);
						zipWithAirdResourcesToClean.add(tempDir);
					}
				}

			} else {
				Path path = new Path(absolutePath);
				String fileName = path.lastSegment();
				// Only the aird extension matches, not a name that merely contains "aird".
				if (fileName.endsWith(".aird")) { //$NON-NLS-1$
					// The URI becomes a platform URI only if the owning project was already
					// loaded. A directory's .project file is visited before its other children.
					URI airdURI = getAirdURIFromWorkspaceIfPossible(element);

					resourceURIs.add(airdURI);
				} else if (fileName.equals(".project")) {
					// This is the path of a project, we have to load it in
					// current workspace in order to be
					// found later while exporting resources
					try {
						IProjectDescription description = ResourcesPlugin.getWorkspace()
								.loadProjectDescription(new Path(absolutePath));
						String projectName = description.getName();
						IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
						if (project.exists() && Boolean.parseBoolean(System
								.getProperty("fr.brarivan.dsl.viewpoint.collab.api.export.override.existing.workspace.project"))) {
							try {
								// With the override property, a workspace project with the same
								// name is removed (its content on disk is kept), so the description
								// found here can be loaded in its place.
								project.delete(false, true, new NullProgressMonitor());
							} catch (CoreException e) {
								throw new RuntimeException(e);
							}
						}
						loadProjectInWorkspace(element); // element contains the
						// path to the
						// .project file
					} catch (CoreException e) {
						throw new RuntimeException(e);
					}
				}
			}
		} else if (element != null && element.isDirectory()) {
			// The .project file comes first, so the project is loaded before its aird files are met.
			File[] files = element.listFiles();
			Arrays.sort(files, Comparator.comparing((File file) -> !".project".equals(file.getName()))); //$NON-NLS-1$
			for (File file : files) {
				resourceURIs.addAll(collectAirdURIs(file));
			}
		}
		return resourceURIs;
	}

	/**
	 * Returns the workspace artifact {@link URI} if aird is already in a loaded aird project on
	 * workspace.
	 * 
	 * @param airdFile
	 *            potential aird resource.
	 * @return URI discovered
	 */
	private URI getAirdURIFromWorkspaceIfPossible(final File airdFile) {
		URI airdURI = null;
		IPath airdPath = new Path(airdFile.getAbsolutePath());
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for (final IProject project : projects) {
			IPath projectLocation = project.getLocation();
			if (project.isAccessible() && projectLocation != null) {
				// The first accessible project whose location contains the file wins. For example,
				// project P at /ws/P and file /ws/P/rep/a.aird give
				// platform:/resource/P/rep/a.aird.
				if (projectLocation.isPrefixOf(airdPath)) {
					IPath airdRelativePathFromProject = airdPath.makeRelativeTo(projectLocation);
					airdURI = URI.createPlatformResourceURI(
							project.getName() + "/" + airdRelativePathFromProject.toString(), true);
					break;
				}
			}
		}
		if (airdURI == null) {
			// The file URI is the fallback when no workspace project contains the file.
			airdURI = URI.createFileURI(airdFile.getAbsolutePath());
		}
		return airdURI;
	}

	/**
	 * Load project into current workspace from .project file in parameter.
	 * 
	 * @param element
	 *            : link to the .project file to load
	 */
	private void loadProjectInWorkspace(final File element) {
		try {
			IProjectDescription description = ResourcesPlugin.getWorkspace()
					.loadProjectDescription(new Path(element.getAbsolutePath()));
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(description.getName());
			if (project != null) {
				if (project.exists()) {
					if (Boolean.parseBoolean(System
							.getProperty("fr.brarivan.dsl.viewpoint.collab.api.export.override.existing.workspace.project"))) {
						// The project already exist => remove it
						project.delete(false, true, new NullProgressMonitor());
					} else {
						ImporterActivator.logInfo("Project " + description.getName() + " can't be deleted "
								+ "unless the property "
								+ "fr.brarivan.dsl.viewpoint.collab.api.export.override.existing.workspace.project"
								+ " is set as true");
					}
				}
			}

			// The project is created from the loaded description and then opened. It is recorded
			// so that cleanup can remove it from the workspace.
			project.create(description, null);
			project.open(null);

			// store project in order to delete it when job is finished
			this.referencedProject.add(project);
		} catch (CoreException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Clean the zip with aird resource imported if needed.
	 */
	public void cleanZipWithAirdResources() {
		// clean temporary files
		if (zipWithAirdResourcesToClean != null) {
			try {
				for (File file : zipWithAirdResourcesToClean) {
					// The first IOException ends the loop and is rethrown unchecked.
					FileUtils.deleteDirectory(file);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Clean the temporary loaded project if needed.
	 */
	public void cleanLoadedProjectDescription() {
		if (referencedProject != null) {
			for (IProject iProject : referencedProject) {
				try {
					// delete project loaded in workspace
					iProject.delete(false, true, new NullProgressMonitor());
				} catch (CoreException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Unzip a file in a temp directory.
	 * 
	 * @param fileToUnzip
	 *            - the file to unzip
	 * @return the temp directory which contains the unziped file
	 */
	private File unzipFile(final File fileToUnzip) {
		// Unzip to temp dir
		File tempDir = null;
		try {
			tempDir = new File(Files.createTempDirectory("tmpDirExport").toFile().getAbsolutePath());
			byte[] buffer = new byte[ZIP_BUFFER];
			try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(fileToUnzip));) {

				ZipEntry zipEntry = zipInputStream.getNextEntry();
				while (zipEntry != null) {
					File newFile = createFile(tempDir, zipEntry);
					if (zipEntry.isDirectory()) {
						// Directory entries become directories. File entries create their parent
						// directories themselves, since a zip need not list directory entries.
						if (!newFile.isDirectory() && !newFile.mkdirs()) {
							throw new IOException("Failed to create directory " + newFile);
						}
					} else {
						File parent = newFile.getParentFile();
						if (!parent.isDirectory() && !parent.mkdirs()) {
							throw new IOException("Failed to create directory " + parent);
						}

						// write file content
						try (FileOutputStream fos = new FileOutputStream(newFile);) {
							int len;
							// The read loop returns at most 0 at the end of the current entry, so
							// each file receives only its own bytes.
							while ((len = zipInputStream.read(buffer)) > 0) {
								fos.write(buffer, 0, len);
							}
						}
					}
					zipEntry = zipInputStream.getNextEntry();
				}
			}
		} catch (IOException e) {
			// A failed extraction leaves no temporary files behind.
			FileUtils.deleteQuietly(tempDir);
			throw new RuntimeException(e);
		}
		return tempDir;
	}

	/**
	 * Creates a file.
	 * 
	 * @param destinationDir
	 *            the destination path.
	 * @param zipEntry
	 *            the zip entry.
	 * @return the created file.
	 * @throws IOException
	 *             an error occurs during file creation.
	 */
	private static File createFile(File destinationDir, ZipEntry zipEntry) throws IOException {
		File destFile = new File(destinationDir, zipEntry.getName());
		String destDirPath = destinationDir.getCanonicalPath();
		String destFilePath = destFile.getCanonicalPath();
		// Entries whose canonical path falls outside the temp directory are rejected, such as
		// names containing "../". Adding the separator prevents a sibling like /tmp/x1 from
		// passing as inside /tmp/x.
		if (!destFilePath.startsWith(destDirPath + File.separator)) {
			throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
		}
		return destFile;
	}

	/**
	 * Return the resources present on the remote at the end of exporting process.
	 * 
	 * @return the exporter resources
	 */
	public Set<URI> getExportedAirdResources() {
		return exportedAirdResources;
	}

	/**
	 * Return the resources present on the remote and not overridden at the end of exporting process.
	 * 
	 * @return the not overriden resources
	 */
	public Set<String> getNotOverridenAirdResources() {
		return notOverriddenAirdResources;
	}
}
