package fr.brarivan.dsl.viewpoint.collab.importer.internal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;

/**
 * Helper class for file and project operations during importing Collab projects into CDO and Git.
 * Extends {@link FileHelper} to add importer-specific file and
 * project handling, such as zipping, renaming, copying, and log file management.
 * Provides static and instance methods for project and file operations used by the importer.
 */
public class ImporterFileHelper extends FileHelper {

	/**
	 * Each copy loop reads and writes at most this many bytes per pass.
	 */
	protected static final int ZIP_BUFFER = 2048;

	private static final String COMMIT_HISTORY_FILE_BASE_NAME = "CommitHistory"; //$NON-NLS-1$

	private static final String COMMIT_HISTORY_MODEL_FILE_EXTENSION = "activitymetadata"; //$NON-NLS-1$

	private static final String COMMIT_HISTORY_TEXT_FILE_EXTENSION = "txt"; //$NON-NLS-1$

	private static final String COMMIT_HISTORY_JSON_FILE_EXTENSION = "json"; //$NON-NLS-1$

	/** Unique name of the project to import. */
	protected String projectName;

	/** Name of the root 'aird' file representing the project. */
	protected String airdName;

	/**
	 * Default constructor.
	 *
	 * @param argumentHelper The {@link ImporterArgumentHelper} instance to retrieve the user option from a command line
	 *            execution.
	 */
	public ImporterFileHelper(String projectName, String airdName, ImporterArgumentHelper argumentHelper) {
		super(argumentHelper);
		this.projectName = projectName;
		this.airdName = airdName;
	}

	/**
	 * Zip the project into the given zip file.
	 *
	 * @param projectToZip
	 *            the project to zip
	 * @param zipFile
	 *            the destination file
	 * @throws IOException
	 *             if the file cannot be accessed or some other I/O problem occurs.
	 * @throws CoreException
	 *             if a problem occurs while accessing a resource
	 */
	public static void zipProject(IProject projectToZip, File zipFile) throws IOException, CoreException {
		// Files are collected before the output stream is opened, so a failure while visiting the
		// project leaves any existing zip file untouched instead of truncated.
		List<IResource> fileResources = findFileResources(projectToZip);
		try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))) {
			//Create a buffer for reading the files
			byte[] buffer = new byte[ZIP_BUFFER];
			for (IResource iResource : fileResources) {
				//Get files and create zip entries
				ZipEntry zipEntry = new ZipEntry(iResource.getFullPath().makeRelative().toPortableString());
				zipOutputStream.putNextEntry(zipEntry);
				// Reads from the file system location, so the bytes on disk are zipped even if the
				// workspace is out of sync.
				try (FileInputStream fileInputStream = new FileInputStream(iResource.getRawLocation().toFile())) {
					int size;
					//Get the files and copy to zip file
					while ((size = fileInputStream.read(buffer)) > 0) {
						zipOutputStream.write(buffer, 0, size);
					}
				}
				zipOutputStream.closeEntry();
			}
			zipOutputStream.flush();
		}
	}

	/**
	 * Zip the file into the given zip file.
	 *
	 * @param fileToZip
	 *            the file to zip
	 * @param zipFile
	 *            the destination file
	 * @throws IOException
	 *             if the file cannot be accessed or some other I/O problem occurs.
	 */
	public static void zipFile(File fileToZip, File zipFile) throws IOException {
		// Opening the stream truncates an existing destination file.
		try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))) {
			//Create a buffer for reading the file
			byte[] buffer = new byte[ZIP_BUFFER];
			//Get file and create zip entry
			ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
			zipOutputStream.putNextEntry(zipEntry);

			try (FileInputStream fileInputStream = new FileInputStream(fileToZip)) {
				int size;
				//Get the file and copy to zip file
				while ((size = fileInputStream.read(buffer)) > 0) {
					zipOutputStream.write(buffer, 0, size);
				}
			}
			zipOutputStream.closeEntry();
			zipOutputStream.flush();
		}
	}

	/**
	 * Copy the project to the given destination folder.
	 *
	 * @param projectToSave
	 *            the project to copy
	 * @param outputFolder
	 *            the path to project root folder
	 * @param overrideExistingFolder
	 *            true in case of existencing project root folder will override
	 * @throws IOException
	 *             if the file cannot be accessed or some other I/O problem occurs.
	 * @throws CoreException
	 *             if a problem occurs while accessing a resource
	 */
	public static void createProject(IProject projectToSave, String outputFolder, boolean overrideExistingFolder)
			throws IOException, CoreException {
		// Delete any existing project in the destination folder
		Path destinationFolder = FileSystems.getDefault()
				.getPath(outputFolder + File.separator + projectToSave.getName());
		// The existing folder is either removed entirely or the call fails before anything is
		// copied. Files.copy below does not replace existing targets.
		if (Files.exists(destinationFolder)) {
			if (overrideExistingFolder) {
				deleteDirectoryRecursion(destinationFolder);
			} else {
				throw new IOException(
						"The project " + projectToSave.getName() + " already exists in the destination folder");
			}
		}

		String sourceFolder = projectToSave.getLocation().toString();
		// Files.walk lists each directory before its contents and starts with the source root
		// itself. Directories are therefore created, empty, before their files are copied into
		// them.
		try (Stream<Path> list = Files.walk(Paths.get(sourceFolder))) {
			for (Path source : list.toList()) {
				Path destination = Paths.get(destinationFolder.toString(),
						source.toString().substring(sourceFolder.length()));
				Files.copy(source, destination);
			}
		}
	}

	/**
	 * Deletes children before their parent because Files.delete fails on a non-empty directory.
	 * NOFOLLOW_LINKS makes a symbolic link be deleted as a link, without descending into its
	 * target.
	 */
	private static void deleteDirectoryRecursion(Path path) throws IOException {
		if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
			try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
				for (Path e : entries) {
					deleteDirectoryRecursion(e);
				}
			}
		}
		Files.delete(path);
	}

	/**
	 * Import the zip project into the given project.
	 *
	 * @param zipFile
	 *            the zip file of the project
	 * @param project
	 *            an existing receiving project into which we want import zip file content
	 * @throws IOException
	 *             if the file cannot be accessed or some other I/O problem occurs.
	 */
	public static void importZipProject(File zipFile, IProject project) throws Exception {
		ZipEntry zipEntry = null;

		// Canonical form so the containment check below compares resolved paths, with symbolic
		// links and ".." already applied.
		Path projectFolder = project.getLocation().toFile().getCanonicalFile().toPath();

		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
			byte[] buffer = new byte[ZIP_BUFFER];

			while ((zipEntry = zis.getNextEntry()) != null) {
				String zipName = zipEntry.getName();

				// Compute relative path in the project
				if (zipName.contains("/")) { //$NON-NLS-1$
					zipName = zipName.substring(zipName.indexOf("/")); //$NON-NLS-1$
				}

				File file = project.getFile(zipName).getRawLocation().toFile();
				// An entry that resolves outside the project folder, e.g. "P/../../x", stops the
				// whole import before it is written. Entries extracted earlier remain on disk.
				if (!file.getCanonicalFile().toPath().startsWith(projectFolder)) {
					throw new IOException("The zip entry " + zipEntry.getName() + " is outside of the project folder"); //$NON-NLS-1$ //$NON-NLS-2$
				}

				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}

				try (FileOutputStream fileoutputstream = new FileOutputStream(file)) {
					int size;
					//Read data from zip format and write to the file
					while ((size = zis.read(buffer)) > -1) {
						fileoutputstream.write(buffer, 0, size);
					}
				}
				// Moves the stream to the start of the next entry.
				zis.closeEntry();
			}
		}
	}

	/**
	 * Find all {@link IResource}s of type {@link IResource#FILE} in the given parent resource.
	 * 
	 * @param parentResource
	 *            : initial scan {@link IResource}.
	 * @return a {@link List} containing all the {@link IFile} scanned resources.
	 * @throws CoreException
	 */
	public static List<IResource> findFileResources(final IResource parentResource) throws CoreException {
		final List<IResource> fileResources = new ArrayList<>();
		// Returning false for a file stops descent. Returning true for containers walks the whole
		// tree. If the parent itself is a file, the list holds only that file.
		parentResource.accept(new IResourceVisitor() {

			@Override
			public boolean visit(IResource resource) throws CoreException {
				if (IResource.FILE == resource.getType()) {
					fileResources.add(resource);
					return false;
				} else {
					return true;
				}
			}
		});
		return fileResources;
	}

	/**
	 * Find the first resource with a given {@link IResource#getName() name} in the given parent {@link IContainer}.
	 * 
	 * @param container
	 *            : initial scan {@link IResource}.
	 * @param fileName
	 *            : file name.
	 * @return the first {@link IFile} found with the given name, or <code>null</code> if none.
	 */
	public static IFile findFirstFileWithName(IContainer container, final String fileName) {
		// One-element array so the anonymous visitor can store its result.
		final IFile[] foundResource = new IFile[1];
		IResourceVisitor airdFinder = new IResourceVisitor() {

			@Override
			public boolean visit(IResource resource) throws CoreException {
				// Once a match is found, no further container is entered. "First" means first in
				// the visitor's traversal order.
				if (foundResource[0] != null) {
					return false;
				}
				if (IResource.FILE == resource.getType() && resource.exists()
						&& resource.getName().equals(fileName)) {
					foundResource[0] = (IFile) resource;
				}
				return true;
			}
		};

		// A failure during the walk is not reported. The method returns whatever was found before
		// it, possibly null.
		try {
			container.accept(airdFinder);
		} catch (CoreException e) {
  		}
		return foundResource[0];
	}

	/**
	 * Copies the given project with a new name.
	 *
	 * @param project
	 *            : the given source project.
	 * @param destProjectName
	 *            : the name of the destination project.
	 * @throws CoreException
	 *             if the project cannot be copied.
	 */
	public void copyProject(IProject project, String destProjectName) throws CoreException {
		IProjectDescription projectDescription = project.getDescription();
		// The renamed description tells copy to create a new project with that name. Force = true
		// copies resources even if they are out of sync with the file system.
		projectDescription.setName(destProjectName);
		project.copy(projectDescription, true, new NullProgressMonitor());
	}

	/**
	 * Renames the given project.
	 *
	 * @param project
	 *            : the given source project.
	 * @param newProjectName
	 *            : the new name of the source project.
	 * @throws CoreException
	 *             if the project cannot be renamed.
	 */
	public static void renameProject(IProject project, String newProjectName) throws CoreException {
		final IProjectDescription description = project.getDescription();
		description.setName(newProjectName);
		// Moving with a description that carries the new name renames the project.
		project.move(description, true, new NullProgressMonitor());
	}

	/**
	 * Permanently deletes the {@link IProject} if it exists.
	 * 
	 * @param project
	 *            : the given source project.
	 * @throws CoreException
	 */
	public void deleteIfExist(IProject project) throws CoreException {
		if (project.exists()) {
			deleteProject(project);
		}
	}

	/**
	 * Permanently deletes the given project.
	 * 
	 * @param project
	 *            : the given source project.
	 * @throws CoreException
	 */
	public void deleteProject(IProject project) throws CoreException {
		project.delete(true, new NullProgressMonitor());
	}

	/**
	 * Refresh synchronized the {@link IResource} with his local file system {@link IResource}.
	 * 
	 * @param project
	 *            : the given source project.
	 * @throws CoreException
	 */
	public void refreshProject(IProject project) throws CoreException {
		project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
	}

	/**
	 * Creates the given project and then opens it.
	 * 
	 * @param project
	 *            : the given source project.
	 * @throws CoreException
	 */
	public void createOpenProject(IProject project) throws CoreException {
		// The project must exist before it can be opened, so create comes first.
		project.create(new NullProgressMonitor());
		project.open(new NullProgressMonitor());
	}

	/**
	 * Close the given project if it exists and is open.
	 * 
	 * @param project
	 *            : the given source project.
	 * @throws CoreException
	 */
	public void close(IProject project) throws CoreException {
		// Closing a missing or already closed project does nothing.
		if (project.exists() && project.isOpen()) {
			project.close(new NullProgressMonitor());
		}
	}

	/**
	 * Getter for {@link IProject} instance corresponding to the given {@link ImporterFileHelper#projectName project
	 * name}.
	 *
	 * @return the {@link IProject} instance corresponding to the given project name.
	 */
	public IProject getProject() {
		// Returns a workspace handle for the decoded local name. The project may not exist yet.
		return ResourcesPlugin.getWorkspace().getRoot().getProject(getLocalProjectName());
	}

	/**
	 * Getter for the aird name corresponding to the given {@link ImporterFileHelper#airdName aird name}.
	 *
	 * @return the aird name corresponding to the given aird name.
	 */
	public String getAirdName() {
		// The stored name is URI-encoded, e.g. "%20" is returned as a space.
		return URI.decode(airdName);
	}

	/**
	 * Getter of the folder to tages logs and zip file. By default the 'Eclipse' workspace is taken unless an output path
	 * has been speficied through script arguments.
	 *
	 * @return the folder we want output the logs and zip file.
	 */
	public File getOutputFolder() {
		// The workspace root is the default. A folder given in the arguments replaces it.
		File outputFolder = ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toFile();
		String outputFolderPath = ((ImporterArgumentHelper) argumentHelper).getOutputFolder();
		if (outputFolderPath != null) {
			outputFolder = new File(outputFolderPath);
		}
		initializeFolder(outputFolder);
		// Fails if the folder still does not exist after initialization.
		if (!outputFolder.exists()) {
			throw new IllegalStateException("Folder " + outputFolder + " does not exists.");
		}
		return outputFolder;
	}

	/**
	 * Getter of the folder to tages logs and zip file loaded from the {@link ImporterArgumentHelper}.
	 *
	 * @return the folder we want output the logs and zip file extracted from the {@link ImporterArgumentHelper}.
	 */
	public static File getOutputFolder(ImporterArgumentHelper argumentHelper) {
		// The empty names are never read by getOutputFolder(); the instance exists only to reach
		// it.
		return new ImporterFileHelper("", "", argumentHelper).getOutputFolder(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Checks if the workspace directory is the same as the output directory.
	 *
	 * @return True if the workspace directory is same as the output directory, otherwise False.
	 */
	public static boolean isOutputFolderSameThanWorkspace(ImporterArgumentHelper argumentHelper) {
		// Starts as true and stays true when the comparison throws an IOException. An
		// IllegalStateException from getOutputFolder is not caught.
		boolean isOutputFolderSameThanWorkspace = true;
		try {
			File workspaceFolder = ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toFile();
			isOutputFolderSameThanWorkspace = Files.isSameFile(workspaceFolder.toPath(),
					getOutputFolder(argumentHelper).toPath());
		} catch (IOException e) {
  		}
		return isOutputFolderSameThanWorkspace;
	}

	/*
	 * (non-Javadoc)
	 * @see FileHelper#isArchiveFolder()
	 */
	@Override
	public boolean isArchiveFolder() {
		return ((ImporterArgumentHelper) argumentHelper).isProjectToArchive();
	}

	/**
	 * Getter for the {@link File} {@link fr.brarivan.dsl.viewpoint.collab.importer.internal.util.ImporterCDOHelper.SerializationMode serializationMode} history file reprensenting the local git repository
	 * equivalence of the remote CDO repository.
	 *
	 * @param serializationMode
	 *            : the serialization mode.
	 * @return the {@link File} {@link fr.brarivan.dsl.viewpoint.collab.importer.internal.util.ImporterCDOHelper.SerializationMode serializationMode} history file reprensenting the local git repository
	 * equivalence of the remote CDO repository.
	 */
	public static File getCommitHistoryFile(ImporterCDOHelper.SerializationMode serializationMode, ImporterArgumentHelper argumentHelper) {
		String fileExtension = "";
		switch (serializationMode) {
			case MODEL:
				fileExtension = COMMIT_HISTORY_MODEL_FILE_EXTENSION;
				break;
			case TEXT:
				fileExtension = COMMIT_HISTORY_TEXT_FILE_EXTENSION;
				break;
			case JSON:
				fileExtension = COMMIT_HISTORY_JSON_FILE_EXTENSION;
				break;
			default:
				break;
		}
		File outputFolder = getOutputFolder(argumentHelper);
		if(argumentHelper.isAddTimestampToResultFiles()) {
			// The timestamp suffix is joined with an underscore, e.g.
			// "CommitHistory_<suffix>.json". The other result files get no separator.
			return new File(outputFolder, COMMIT_HISTORY_FILE_BASE_NAME + '_' + getTimestampSuffix() + '.' + fileExtension);
		} else {
			return new File(outputFolder, COMMIT_HISTORY_FILE_BASE_NAME + '.' + fileExtension);
		} 
	}

	/**
	 * Getter for the common log {@link File} taged by the given {@link ImporterArgumentHelper}.
	 *
	 * @param argumentHelper
	 *            : the {@link ImporterArgumentHelper} instance to retrieve the user options from a command line
	 *            execution.
	 * @return the log file that will tag common logging actions.
	 */
	public static File getCommonLogFile(ImporterArgumentHelper argumentHelper) {
		// Set the timestamp that will be used in global and local log files, and zip file

		reInitTimestampSuffix();
		File logFolder = getLogFolder(argumentHelper);
		
		if(argumentHelper.isAddTimestampToResultFiles()) {
			return new File(logFolder, "ImporterCommon" + getTimestampSuffix() + "_log.txt"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			return new File(logFolder, "ImporterCommon_log.txt"); //$NON-NLS-1$
		}
	}

	/**
	 * Getter for the project log {@link File} taged by the given {@link #projectName}.
	 *
	 * @return the log file that will tag local client project logging actions.
	 */
	public File getProjectLogFile() {
		File logFolder = getLogFolder();
		if (argumentHelper.isAddTimestampToResultFiles()) {
				// The decoded name is used, e.g. "My%20Proj" gives "My Proj<suffix>_log.txt".
				return new File(logFolder, getLocalProjectName() + FileHelper.getTimestampSuffix() + "_log.txt"); //$NON-NLS-1$
		} else {
				return new File(logFolder, getLocalProjectName() + "_log.txt"); //$NON-NLS-1$
		}
	}

	/**
	 * Getter for the project zip {@link File} taged by the given {@link #projectName}.
	 *
	 * @return the final zip file that will tag the local imported project.
	 */
	public File getZipFile() {
		File outputFolder = getOutputFolder();
		if(argumentHelper.isAddTimestampToResultFiles()) {
			return new File(outputFolder, getLocalProjectName() + getTimestampSuffix() + ".zip"); //$NON-NLS-1$
		} else {
			return new File(outputFolder, getLocalProjectName() + ".zip"); //$NON-NLS-1$
		}
	}

	/**
	 * Getter of the {@link #projectName}. May be different than the given CDO Project name if it has been renamed.
	 *
	 * @return the {@link #projectName}
	 */
	public String getRemoteProjectName() {
		// Returns the name as stored, still URI-encoded.
		return projectName;
	}

	/**
	 * Getter for the computed {@link #projectName}. May be different than the remote CDO Project name if it has been
	 * renamed.
	 *
	 * @return the {@link #projectName}
	 */
	public String getLocalProjectName() {
		return URI.decode(projectName);
	}


	/**
	 * Getter for the zip file taged by the given project name.
	 *
	 * @param projectName
	 *            : the project name to tag the zip file.
	 * @param argumentHelper
	 *            : the {@link ImporterArgumentHelper} instance to retrieve the user option from a command line
	 *            execution.
	 * @return the final zip file that will tag the local imported project.
	 */
	public static File getZipFile(String projectName, ImporterArgumentHelper argumentHelper) {
		File outputFolder = getOutputFolder(argumentHelper);
		if(argumentHelper.isAddTimestampToResultFiles()) {
			// Same naming rule as the instance getZipFile(), with the name passed in and decoded.
			return new File(outputFolder, URI.decode(projectName) + getTimestampSuffix() + ".zip"); //$NON-NLS-1$
		} else {
			return new File(outputFolder, URI.decode(projectName) + ".zip"); //$NON-NLS-1$
		}
	}
}
