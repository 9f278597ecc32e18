package fr.brarivan.dsl.viewpoint.collab.importer.internal;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.importer.api.ImporterConstants;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.prefetch.ImporterPrefetchHelper;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.CDORepositoryHelper;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.ImporterArgumentHelper;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.ImporterCDOHelper;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.ImporterChecker;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.ImporterFileHelper;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.ImporterLogHelper;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;
import fr.brarivan.dsl.viewpoint.collab.user.profile.import_.UserProfileModelImporter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.security.Realm;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.net4j.util.StringUtil;

/**
 * Batch importer to import the repository content.
 * <p>
 * This importer will perform the following :
 * <ul>
 * <li>Parse the command line along with the eclipse arguments</li>
 * <li>Connect to the repository</li>
 * <li>Import the projects, the commit history and/or the security model</li>
 * <li>Disconnect from the repository</li>
 * </ul>
 * </p>
 */
public class ImporterApplication extends AbstractApplication implements IApplication {

	/**
	 * CR string for log messages.
	 */
	private static final String CR = "\n";

	/**
	 * Tab string for log messages.
	 */
	private static final String TAB = "  ";

	/**
	 * Command line parser.
	 */
	protected ImporterArgumentHelper argumentHelper;

	/**
	 * Connection to the repository.
	 */
	protected ImporterCDOHelper cdoHelper;

	/**
	 * The optional embedded CDO server.
	 */
	private EmbeddedCDOServer embeddedCDOServer;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		try {
			boolean fakeWorkbenchStarted = startFakeWorkbench();
			configure();

			MultiStatus argumentsStatuses = argumentHelper.parseContext(context);
			// The common log file location comes from the parsed arguments, so parsing has to come
			// first. Parse errors are only reported after logging has started.
			File commonLogFile = ImporterFileHelper.getCommonLogFile(argumentHelper);
			ImporterLogHelper.INSTANCE.startLogging(commonLogFile);

			// Help is checked before argument errors, so -help works even when other required
			// arguments are missing or invalid.
			if (argumentHelper.isNeedHelp()) {
				argumentHelper.printHelp();
				return EXIT_OK;
			}

			if (!argumentsStatuses.isOK()) {
				return exitOnError(argumentsStatuses, false);
			}

			// The workspace is locked only when this run started the fake workbench itself. A
			// failed lock aborts before any repository access.
			if (fakeWorkbenchStarted && !Platform.getInstanceLocation().lock()) {
				throw new Exception("Workspace already in use");
			}

			IStatus checksStatus = preImportHook();
			if (!checksStatus.isOK()) {
				return exitOnError(checksStatus, false);
			}

			// This must run before connect(). On success it points hostname, port and connection
			// type at the embedded server, and connect() reads those values.
			IStatus xmlExportStatus = handleDumpImport();
			if (!xmlExportStatus.isOK()) {
				return exitOnError(xmlExportStatus, false);
			}

			IStatus status = this.cdoHelper.connect();
			if (!status.isOK()) {
				disconnect(this.cdoHelper);
				return exitOnError(status, false);
			}

			IStatus importProjectsStatus = null;
			if (this.argumentHelper.shouldImportProjects()) {
				importProjectsStatus = importProjects();
			}

			IStatus importCommitHistoryStatus = null;
			if (this.argumentHelper.shouldImportCommitHistory()) {
				importCommitHistoryStatus = importCommitHistory(this.cdoHelper);
			}

			IStatus importSecurityStatus = null;
			if (this.argumentHelper.shouldImportSecurityModel()) {
				importSecurityStatus = importSecurityModel();
			}

			// Disconnecting also stops the embedded server, if one was started. It happens before
			// any status is evaluated, so early error exits below still leave the repository
			// disconnected.
			disconnect(this.cdoHelper);

			// For ALL, both the project and the security statuses are dereferenced, so the
			// arguments must have enabled both imports. A commit history status, when present, is
			// folded into the project status before checking.
			if (this.argumentHelper.getImportType() == ImporterConstants.ImportType.ALL) {
				// Merge the commit history status into the projects one
				if (importCommitHistoryStatus != null) {
					importProjectsStatus = combineStatus(importProjectsStatus, importCommitHistoryStatus);
				}
				if (!importProjectsStatus.isOK() || !importSecurityStatus.isOK()) {
					String message = "Import failed. Errors encountered (\"";
					message += importProjectsStatus.getMessage();
					message += "\", \"";
					message += importSecurityStatus.getMessage();
					message += "\")";

					// The flag is true only if at least one status is worse than a warning. When
					// the statuses carry nothing worse than warnings, false is passed.
					return exitOnError(ImporterActivator.createErrorStatus(message),
							(!importProjectsStatus.isOK() && !importProjectsStatus.matches(IStatus.WARNING))
									|| (!importSecurityStatus.isOK() && !importSecurityStatus.matches(IStatus.WARNING)));
				}
			} else if (this.argumentHelper.getImportType() == ImporterConstants.ImportType.PROJECT_AND_COMMIT_HISTORY) {
				// Merge the commit history status into the projects one
				if (importCommitHistoryStatus != null) {
					importProjectsStatus = combineStatus(importProjectsStatus, importCommitHistoryStatus);
				}
				if (!importProjectsStatus.isOK()) {
					return exitOnError(importProjectsStatus, !importProjectsStatus.matches(IStatus.WARNING));
				}
			} else if (this.argumentHelper.getImportType() == ImporterConstants.ImportType.PROJECT_ONLY) {
				if (!importProjectsStatus.isOK()) {
					return exitOnError(importProjectsStatus, !importProjectsStatus.matches(IStatus.WARNING));
				}
			} else if (this.argumentHelper.getImportType() == ImporterConstants.ImportType.COMMIT_HISTORY_ONLY) {
				if (!importCommitHistoryStatus.isOK()) {
					return exitOnError(importCommitHistoryStatus, !importCommitHistoryStatus.matches(IStatus.WARNING));
				}
			} else if (this.argumentHelper.getImportType() == ImporterConstants.ImportType.SECURITY_ONLY) {
				if (!importSecurityStatus.isOK()) {
					// Unlike the other import types, a security failure always passes true, even
					// when it is only a warning.
					return exitOnError(importSecurityStatus, true);
				}
			}

			IStatus checksFinalStatus = postImportHook();
			if (!checksFinalStatus.isOK()) {
				return exitOnError(checksFinalStatus, false);
			}

			// A value above -1 requests a periodic run. The workspace save and the "Done" log are
			// then skipped, and the application asks to be restarted.
			if (this.argumentHelper.getRunEvery() > -1) {
				waitBeforeRestart(this.argumentHelper);
				return EXIT_RESTART;
			}

			ResourcesPlugin.getWorkspace().save(true, null);
			ImporterActivator.logInfo("Done"); //$NON-NLS-1$
		} finally {
			// This runs on every exit path, including early returns and exceptions, so jobs are
			// cancelled and the log file is closed each time.
			cancelAllJobs();
			ImporterLogHelper.INSTANCE.stopLogging();
		}

		return EXIT_OK;
	}

	private IStatus handleDumpImport() {
		String importFilePath = this.argumentHelper.getImportFilePath();
		if (!StringUtil.isEmpty(importFilePath)) {
			return startEmbeddedServerFromRepositoryExtraction(importFilePath);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Start up the embedded CDO server with the given head file.
	 * In case of success, the arguments helper is updated with the parameters of the new CDO server.
	 *
	 * @param fileName
	 *            the head file (CDO repository dump) with which start up the server
	 * @return a status representing the success of the operation.
	 */
	protected IStatus startEmbeddedServerFromRepositoryExtraction(String fileName) {
		this.embeddedCDOServer = new EmbeddedCDOServer();
		try {

			File file = new File(fileName);
			// The last flag is true when commit history changes are requested or a checkout
			// timestamp is given.
			embeddedCDOServer.start(file, new NullProgressMonitor(),
					this.argumentHelper.isIncludeCommitHistoryChanges()
							|| this.argumentHelper.getCheckoutTimestamp() != null);

			// Update connection parameters
			argumentHelper.setHostname(embeddedCDOServer.getHost());
			// The port is stored as a string, like the other command-line parameters.
			argumentHelper.setPort(Integer.toString(embeddedCDOServer.getPort()));
			argumentHelper.setConnectionType(ConnectionType.TCP);

			return Status.OK_STATUS;

		} catch (Exception e) {
			String message = "Fail to start the new CDOServer using the repository XML extraction.";
			ImporterActivator.logError(message, e);
			return ImporterActivator.createErrorStatus(message, e);
		}
	}

	/**
	 * Configure the application.
	 */
	protected void configure() {
		this.argumentHelper = new ImporterArgumentHelper();
		this.cdoHelper = new ImporterCDOHelper(this.argumentHelper);
	}

	/**
	 * Wait some minutes before to restart.
	 *
	 * @param argumentHelper
	 *            contains the number of minutes to wait
	 */
	protected void waitBeforeRestart(ImporterArgumentHelper argumentHelper) {
		// The countdown logs the remaining minutes, e.g. runEvery = 3 logs 3, 2 and 1. With 0 the
		// loop never runs and the restart is immediate.
		for (int runEvery = argumentHelper.getRunEvery(); runEvery > 0; runEvery--) {
			ImporterActivator.logInfo("Wait " + runEvery + " minute(s) before restart"); //$NON-NLS-1$ //$NON-NLS-2$
			new Thread() {
				@Override
				public void run() {
					try {
						// run() is called directly, not start(), so the sleep happens on the
						// calling thread and each loop turn blocks it for 60 000 ms; an interrupt
						// only ends the current minute early.
						sleep(1000 * 60);
					} catch (InterruptedException e) {
					}
				}
			}.run();
		}
	}

	/**
	 * Import projects from {@link #cdoHelper}.
	 *
	 * @return a status representing the success of the operation.
	 */
	protected IStatus importProjects() {
		// for those 4 counts: for each (airdResource,project) pair, exactly one count
		// should have been incremented.
		// nbImportsSucceeded + nbImportsFailed + nbImportsSkipped +
		// nbImportsNotCleanedStateFailed equals the number of airdResource
		int nbImportsSucceeded = 0;
		int nbImportsFailed = 0;
		int nbImportsSkipped = 0;
		int nbImportsNotCleanedStateFailed = 0;
		int nbZipOrCopySucceeded = 0;
		int nbZipOrCopyFailed = 0;

		Collection<CDOResource> airdResources = this.cdoHelper.getAirdCDOResources();
		StringBuilder sb;
		if (!airdResources.isEmpty()) {

			// This list contains all projects with an .aird file packaged inside
			List<String> remoteProjectsWithAirdEncodedName = airdResources.stream()
					.map(cdoHelper::getProjectName)
					.collect(Collectors.toList());

			Set<String> decodedPathOfImportedResources = new LinkedHashSet<>();
			Map<IProject, ImporterFileHelper> airdProjectsToPostProcess = new LinkedHashMap<>();

			Map<CDOResource, ImporterFileHelper> airdResourceToFileHelper = new LinkedHashMap<>();

			// Delete the existing local projects before importing them
			for (CDOResource airdResource : airdResources) {

				String remoteProjectName = cdoHelper.getProjectName(airdResource);
				String remoteAirdName = cdoHelper.getAirdName(airdResource);

				ImporterFileHelper fileHelper = new ImporterFileHelper(remoteProjectName, remoteAirdName,
						this.argumentHelper);

				IProject localProject = fileHelper.getProject();

				try {
					fileHelper.deleteProject(localProject);
					airdResourceToFileHelper.put(airdResource, fileHelper);
				} catch (CoreException exception) {
					ImporterActivator.logError("Import failed for project " + fileHelper.getLocalProjectName() + '.', //$NON-NLS-1$
							exception);
					nbImportsFailed++;
				}
			}

			// "*" selects every project. Otherwise only the remote project whose encoded name
			// equals -projectName, ignoring case, is imported, and every other one is counted as
			// skipped.
			boolean importAllProjects = this.argumentHelper.getProjectName().equals(ImporterConstants.ALL_PROJECTS);
			for (Entry<CDOResource, ImporterFileHelper> airdResourceToFileHelperEntry : airdResourceToFileHelper
					.entrySet()) {
				CDOResource airdResource = airdResourceToFileHelperEntry.getKey();
				ImporterFileHelper fileHelper = airdResourceToFileHelperEntry.getValue();
				String remoteProjectName = fileHelper.getRemoteProjectName();
				String localProjectName = fileHelper.getLocalProjectName();
				try {
					ImporterLogHelper.INSTANCE.startProjectLogging(fileHelper.getProjectLogFile());

					if (!importAllProjects && !this.argumentHelper.getEncodedProjectName().equalsIgnoreCase(remoteProjectName)) {
						ImporterActivator.logInfo("Skip import for " + localProjectName); //$NON-NLS-1$
						nbImportsSkipped++;
					} else {
						IProject localProject = fileHelper.getProject();
						if (!localProject.exists()) {
							fileHelper.createOpenProject(localProject);
							addNature(localProject);
						}

						ImporterActivator.logInfo("Start to import " + airdResource.getURI()); //$NON-NLS-1$
						Map<String, Collection<String>> usedResources = cdoHelper.importProject(remoteProjectName,
								localProjectName, airdResource);
						// Paths from every key are merged into one ordered set shared by all
						// projects. Duplicates across projects collapse, and the set later drives
						// post-processing of the non-aird projects.
						decodedPathOfImportedResources.addAll(usedResources.values().stream()
								.flatMap(Collection::stream)
								.collect(Collectors.toCollection(LinkedHashSet::new)));

						fileHelper.refreshProject(localProject);
						setCorrectProjectNature(localProject);

						logResourcesUsedByProject(usedResources);

						ImporterChecker localProjectChecker = getLocalProjectChecker(fileHelper);
						// A null checker skips the session check, so subclasses can return null to
						// disable it.
						if (localProjectChecker != null) {
							localProjectChecker.checkSession(localProject, fileHelper.getAirdName());
						}

						airdProjectsToPostProcess.put(localProject, fileHelper);

						ImporterActivator.logInfo("Import successful for " + localProjectName); //$NON-NLS-1$
						nbImportsSucceeded++;
					}

				} catch (ImporterPrefetchHelper.TeamImporterRefreshException e) {
					ImporterActivator.logWarning(MessageFormat.format("Import failed for project {0}.{1}{2}",
							localProjectName, CR, e.getLocalizedMessage()));
					nbImportsNotCleanedStateFailed++;
				} catch (Exception exception) {
					ImporterActivator.logError("Import failed for project " + localProjectName, exception); //$NON-NLS-1$
					nbImportsFailed++;
				} finally {
					// Per-project logging is stopped for skipped, failed and successful projects
					// alike.
					ImporterLogHelper.INSTANCE.stopProjectLogging();
				}
			}

			// A named project that matched nothing leaves only skips. It is counted as one failure
			// so the final status becomes an error instead of OK.
			if (!importAllProjects && nbImportsSucceeded == 0 && nbImportsFailed == 0
					&& nbImportsNotCleanedStateFailed == 0) {
				nbImportsFailed = 1;
				ImporterActivator.logError("Import failed for project " //$NON-NLS-1$
						+ this.argumentHelper.getDecodedProjectName() + " : project " //$NON-NLS-1$
						+ this.argumentHelper.getEncodedProjectName() + " not found on the repository " //$NON-NLS-1$
						+ this.argumentHelper.getRepoName() + '.', null);
			}

			sb = new StringBuilder();
			sb.append("Import to local final status:").append(CR); //$NON-NLS-1$
			appendNbElementsMessage(sb, nbImportsSucceeded, " project import succeeded", //$NON-NLS-1$
					" project imports succeeded"); //$NON-NLS-1$
			appendNbElementsMessage(sb, nbImportsSkipped, " project import skipped", //$NON-NLS-1$
					" project imports skipped"); //$NON-NLS-1$
			// Both failure kinds are reported as one count in the summary, but they are still kept
			// apart for the final status below.
			int failedImports = nbImportsFailed + nbImportsNotCleanedStateFailed;
			appendNbElementsMessage(sb, failedImports, " project import failed", //$NON-NLS-1$
					" project imports failed"); //$NON-NLS-1$
			ImporterActivator.logInfo(sb.toString());

			if (this.argumentHelper.isProjectToArchive() || !ImporterFileHelper.isOutputFolderSameThanWorkspace(this.argumentHelper)) {

				if (this.argumentHelper.isProjectToArchive()) {
					ImporterActivator.logInfo("Start to archive the imported projects and their dependencies projects"); //$NON-NLS-1$
				} else {
					ImporterActivator.logInfo("Start to copy the imported projects, and their dependencies projects, to the output folder \"" //$NON-NLS-1$
							+ this.argumentHelper.getOutputFolder() + '\"');
				}
				// Only projects imported with success in this run are post-processed here.
				// Projects reached only through imported resources are handled by
				// postProcessOtherProjects.
				for (Entry<IProject, ImporterFileHelper> localProject : airdProjectsToPostProcess.entrySet()) {
					boolean copyOrAchiveSucceeded = false;
					if (this.argumentHelper.isProjectToArchive()) {
						copyOrAchiveSucceeded = createZipFile(localProject.getKey(), localProject.getValue().getZipFile());
					} else {
						copyOrAchiveSucceeded = createProjectInOutputFolder(localProject.getKey());
					}

					if (copyOrAchiveSucceeded) {
						nbZipOrCopySucceeded++;
					} else {
						nbZipOrCopyFailed++;
					}
				}

				int[] nbZipOrCopySucceededAndFailed = postProcessOtherProjects(decodedPathOfImportedResources,
						remoteProjectsWithAirdEncodedName, airdProjectsToPostProcess);
				nbZipOrCopySucceeded = nbZipOrCopySucceeded + nbZipOrCopySucceededAndFailed[0];
				nbZipOrCopyFailed = nbZipOrCopyFailed + nbZipOrCopySucceededAndFailed[1];

				if (this.argumentHelper.isProjectToArchive()) {
					sb = new StringBuilder();
					sb.append("Archiving final status:").append(CR); //$NON-NLS-1$
					appendNbElementsMessage(sb, nbZipOrCopySucceeded, " archiving succeeded", //$NON-NLS-1$
							" archivings succeeded"); //$NON-NLS-1$
					appendNbElementsMessage(sb, nbZipOrCopyFailed, " archiving failed", //$NON-NLS-1$
							" archivings failed"); //$NON-NLS-1$
					ImporterActivator.logInfo(sb.toString());
				} else {
					sb = new StringBuilder();
					sb.append("Copy final status:").append(CR); //$NON-NLS-1$
					appendNbElementsMessage(sb, nbZipOrCopySucceeded, " copy succeeded", //$NON-NLS-1$
							" copies succeeded"); //$NON-NLS-1$
					appendNbElementsMessage(sb, nbZipOrCopyFailed, " copy failed", //$NON-NLS-1$
							" copies failed"); //$NON-NLS-1$
					ImporterActivator.logInfo(sb.toString());
				}
			}
		} else {
			ImporterActivator.logInfo("No project found!"); //$NON-NLS-1$
		}

		// Only one extra status is added, chosen in this order: import failures, then copy or
		// archive failures (errors), and only then not-clean-state failures, which are just a
		// warning.
		IStatus status = new Status(IStatus.OK, "fr.brarivan.dsl.viewpoint.collab.importer", "Projects import: OK!"); //$NON-NLS-1$ //$NON-NLS-2$
		if (nbImportsFailed > 0) {
			status = combineStatus(status, ImporterActivator.createErrorStatus("Some project imports failed.")); //$NON-NLS-1$
		} else if (nbZipOrCopyFailed > 0) {
			status = combineStatus(status, ImporterActivator.createErrorStatus("Some archivings or copies failed.")); //$NON-NLS-1$
		} else if (nbImportsNotCleanedStateFailed > 0) {
			status = combineStatus(status, ImporterActivator.createWarningStatus(
					"Some projects import failed because too much changes happened. Those changes prevent from having a clean state for those projects.")); //$NON-NLS-1$
		}

		return status;
	}

	private void logResourcesUsedByProject(Map<String, Collection<String>> usedResources) {
		StringBuilder sb = new StringBuilder();
		for (Entry<String, Collection<String>> entry : usedResources.entrySet()) {
			sb.append(entry.getKey()).append(CR);
			List<String> sortedPathOfImportedResources = entry.getValue().stream()
					.sorted().collect(Collectors.toList());
			for (String resource : sortedPathOfImportedResources) {
				sb.append(TAB).append(resource).append(CR);
			}
		}

		ImporterActivator.logInfo(sb.toString());
	}

	private int[] postProcessOtherProjects(Set<String> decodedPathOfImportedResources,
			List<String> remoteProjectsWithAirdEncodedName, Map<IProject, ImporterFileHelper> importedAirdProjects) {
		// Index 0 counts successful copies or archives and index 1 counts failures. The caller
		// adds both to its own counters.
		int[] nbZipOrCopySucceededAndFailed = new int[2];

		// From resources path like "/decodedProjectName/.../..."
		Collection<String> allProjectWithImportedResourcesDecodedNames = decodedPathOfImportedResources.stream()
				.map(path -> path.split("/")[1]).collect(Collectors.toCollection(LinkedHashSet::new)); //$NON-NLS-1$

		// Keep only the projects without an aird file packaged inside
		Collection<IProject> nonAirdProjectsWithImportedResources = allProjectWithImportedResourcesDecodedNames.stream()
				.filter(decodedProjectName -> !remoteProjectsWithAirdEncodedName
						.contains(URI.encodeFragment(decodedProjectName, true)))
				.map(decodedProjectName -> ResourcesPlugin.getWorkspace().getRoot().getProject(decodedProjectName))
				.filter(IResource::exists)
				.collect(Collectors.toCollection(LinkedHashSet::new));

		// Projects holding imported resources whose own import has been skipped (see -projectName):
		// they are neither copied nor archived, only reported
		Set<String> airdProjectsImportedNames = importedAirdProjects.keySet().stream().map(IProject::getName)
				.collect(Collectors.toSet());
		// Projects are matched by their local IProject name against the decoded name from the
		// path, and only projects that exist in the workspace are kept.
		Collection<IProject> airdProjectsPartiallyImported = allProjectWithImportedResourcesDecodedNames.stream()
				.filter(decodedProjectName -> !airdProjectsImportedNames.contains(decodedProjectName))
				.filter(decodedProjectName -> remoteProjectsWithAirdEncodedName.contains(URI.encodeFragment(decodedProjectName, true)))
				.map(decodedProjectName -> ResourcesPlugin.getWorkspace().getRoot().getProject(decodedProjectName))
				.filter(IResource::exists)
				.collect(Collectors.toCollection(LinkedHashSet::new));

		for (IProject iProject : nonAirdProjectsWithImportedResources) {
			boolean copyOrAchiveSucceeded = false;
			if (this.argumentHelper.isProjectToArchive()) {
				copyOrAchiveSucceeded = createZipFile(iProject, ImporterFileHelper.getZipFile(iProject.getName(), this.argumentHelper));
			} else {
				copyOrAchiveSucceeded = createProjectInOutputFolder(iProject);
			}

			if (copyOrAchiveSucceeded) {
				nbZipOrCopySucceededAndFailed[0]++;
			} else {
				nbZipOrCopySucceededAndFailed[1]++;
			}
		}

		if (!airdProjectsPartiallyImported.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			if (airdProjectsPartiallyImported.size() != 1) {
				sb.append("The following projects have not been imported/copied/archived: "); //$NON-NLS-1$
				sb.append("their import has been skipped (see -projectName), but they contain images "); //$NON-NLS-1$
				sb.append("(-importImages USED or ALL). Import them in batch with -projectName * or individually with -projectName name: "); //$NON-NLS-1$
				for (IProject iProject : airdProjectsPartiallyImported) {
					sb.append(TAB).append(iProject.getName()).append(CR);
				}
			} else {
				sb.append("The following project has not been imported/copied/archived: "); //$NON-NLS-1$
				sb.append("its import has been skipped (see -projectName), but it contains images "); //$NON-NLS-1$
				sb.append("(-importImages USED or ALL). Import it with -projectName * or with -projectName name: "); //$NON-NLS-1$
				sb.append(TAB).append(airdProjectsPartiallyImported.iterator().next().getName()).append(CR);
			}
			ImporterActivator.logInfo(sb.toString());
		}
		return nbZipOrCopySucceededAndFailed;
	}

	/**
	 * Create a project based on the given {@link IProject} in the output directory.
	 *
	 * @param iProject
	 *            the project to import in the output directory.
	 * @return <code>true</code> if the operation completed successfully <code>false</code> otherwise.
	 */
	private boolean createProjectInOutputFolder(IProject iProject) {
		try {
			ImporterFileHelper.createProject(iProject, this.argumentHelper.getOutputFolder(),
					this.argumentHelper.overrideExistingProject());
			ImporterActivator.logInfo(TAB + iProject.getName() + " succesfully copied"); //$NON-NLS-1$
			return true;
		} catch (IOException | CoreException e) {
			ImporterActivator.logError("  the copy to the output folder failed for project " //$NON-NLS-1$
					+ iProject.getName(), e);
			return false;
		}
	}

	/**
	 * Create a zip file based on the given {@link IProject}.
	 *
	 * @param project
	 *            the project to import in a zip file.
	 * @param zipFile
	 *            zip output file
	 * @return <code>true</code> if the operation completed successfully <code>false</code> otherwise.
	 */
	private boolean createZipFile(IProject project, File zipFile) {
		boolean copyOrAchiveSucceeded;
		try {
			ImporterFileHelper.zipProject(project, zipFile);
			// A check size above -1 enables the size check on the written zip. Any caught
			// exception, including one raised after the zip was written, counts as a failed
			// archive.
			if (this.argumentHelper.getCheckSize() > -1) {
				ImporterChecker.checkSize(zipFile, this.argumentHelper.getCheckSize());
			}

			ImporterActivator.logInfo(TAB + project.getName() + " succesfully archived"); //$NON-NLS-1$

			copyOrAchiveSucceeded = true;
		} catch (IllegalStateException | IOException | CoreException e) {
			ImporterActivator.logError("  The zip file creation failed for project " + project.getName(), e); //$NON-NLS-1$
			copyOrAchiveSucceeded = false;
		}
		return copyOrAchiveSucceeded;
	}

	private IStatus importCommitHistory(ImporterCDOHelper cdoHelper) {
		ImporterActivator.logInfo("Starting commit history import"); //$NON-NLS-1$

		IStatus status = cdoHelper.importCommitHistory();

		if (!status.isOK()) {
			ImporterActivator.log(status);
			return status;
		}

		ImporterActivator.logInfo("Commit history successfully imported"); //$NON-NLS-1$
		return new Status(IStatus.OK, "fr.brarivan.dsl.viewpoint.collab.importer", "Commit history import: OK"); //$NON-NLS-1$
	}

	/**
	 * Import security model from collab security model.
	 *
	 * @return a status representing the success of the operation.
	 */
	protected IStatus importSecurityModel() {

		ImporterActivator.logInfo("Starting security model import"); //$NON-NLS-1$

		Resource securityModelResource = getSecurityModelResource();
		if (securityModelResource != null) {
			ImporterActivator.logInfo("Security model found : " + securityModelResource.getURI()); //$NON-NLS-1$
			URI localURI = null;
			URI remoteURI = null;

			try {
				remoteURI = getSecurityModelURI(securityModelResource);

				// Set the model in the output folder.
				if (this.argumentHelper.getOutputFolder() != null) {
					// With an output folder, the model file takes the last segment of the remote
					// URI as its name. Otherwise it is resolved against the workspace root URL.
					localURI = URI.createFileURI(
							this.argumentHelper.getOutputFolder() + File.separator + remoteURI.lastSegment());
				} else {
					// Set the model in the workspace root.
					URL workspaceURL = Platform.getInstanceLocation().getURL(); // The root URL

					URL localURL = new URL(workspaceURL, remoteURI.lastSegment());

					localURI = URI.createURI(localURL.toString());
				}

			} catch (MalformedURLException | UnsupportedEncodingException e) {
				return ImporterActivator.createErrorStatus("Unable to compute local uri", e); //$NON-NLS-1$
			}

			if (localURI != null && remoteURI != null) {
				UserProfileModelImporter importer = new UserProfileModelImporter(remoteURI, localURI);

				ImporterActivator.logInfo("Security model import in progress"); //$NON-NLS-1$
				importer.process(new NullProgressMonitor());
				ImporterActivator.logInfo("Security model import finished"); //$NON-NLS-1$
			}

			return new Status(IStatus.OK, "fr.brarivan.dsl.viewpoint.collab.importer", "Security model import: OK!"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return ImporterActivator.createErrorStatus("No security model found!"); //$NON-NLS-1$
	}

	private URI getSecurityModelURI(Resource securityModelResource) throws UnsupportedEncodingException {
		if (securityModelResource != null) {
			String uriAsString = securityModelResource.getURI().toString();
			StringBuilder newPrefix = new StringBuilder();
			// Only TCP, SSL, WS and WSS get a scheme. The authority is built from the current
			// hostname and port, which may point at the embedded server.
			if (this.argumentHelper.getConnectionType() == ConnectionType.TCP) {
				newPrefix.append("cdo.net4j.tcp"); //$NON-NLS-1$
			} else if (this.argumentHelper.getConnectionType() == ConnectionType.SSL) {
				newPrefix.append("cdo.net4j.ssl"); //$NON-NLS-1$
			} else if (this.argumentHelper.getConnectionType() == ConnectionType.WS) {
				newPrefix.append("cdo.net4j.ws"); //$NON-NLS-1$
			} else if (this.argumentHelper.getConnectionType() == ConnectionType.WSS) {
				newPrefix.append("cdo.net4j.wss"); //$NON-NLS-1$
			}

			String authority = CDORepositoryManager.getConnectorDescription(this.argumentHelper.getConnectionType(),
					this.argumentHelper.getHostname() + ':' + this.argumentHelper.getPort());

			newPrefix.append("://") //$NON-NLS-1$
					.append(this.argumentHelper.getLogin()).append(':')
					.append(URLEncoder.encode(String.valueOf(this.argumentHelper.getPassword()), "UTF-8")) //$NON-NLS-1$
					.append('@').append(authority).append('/');

			String newUriAsString = uriAsString.replace("cdo://", newPrefix.toString()); //$NON-NLS-1$

			return URI.createURI(newUriAsString);
		}
		return null;
	}

	private Resource getSecurityModelResource() {
		// The security model is the first resource under the root whose direct contents include a
		// Realm. Without a root, or without such a resource, null is returned and the import
		// reports an error.
		CDOResource rootResource = cdoHelper.getCDORootResource();
		if (rootResource != null) {
			for (EObject content : rootResource.getContents()) {
				if (content instanceof Resource) {
					Resource resource = (Resource) content;
					for (EObject object : resource.getContents()) {
						if (object instanceof Realm) {
							return resource;
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	protected void disconnect(CDORepositoryHelper cdoHelper) {
		try {
			cdoHelper.disconnect();
		} catch (Exception exception) {
			ImporterActivator.logError("Disconnect from server failed ", exception); //$NON-NLS-1$
		} finally {
			// The embedded server is stopped even when the disconnect throws. The disconnect
			// exception is only logged, never rethrown.
			if (this.embeddedCDOServer != null) {
				this.embeddedCDOServer.stop();
			}
		}
	}

	@Override
	public void stop() {
		// Nothing
	}

	/**
	 * Add Modeling Project nature on the given project if the project does not have Modeling Project nature.
	 *
	 * @param project
	 *            On which the Modeling Project nature is added.
	 */
	protected void addNature(IProject project) {
		if (project == null) {
			return;
		}
		try {
			// The nature is added only once. It is placed first in the nature list, ahead of the
			// existing natures.
			if (!project.hasNature("org.eclipse.sirius.nature.modelingproject")) { //$NON-NLS-1$
				IProjectDescription description = project.getDescription();
				String[] natures = description.getNatureIds();
				String[] newNatures = new String[natures.length + 1];
				System.arraycopy(natures, 0, newNatures, 1, natures.length);
				newNatures[0] = "org.eclipse.sirius.nature.modelingproject"; //$NON-NLS-1$
				description.setNatureIds(newNatures);

				NullProgressMonitor monitor = new NullProgressMonitor();
				project.setDescription(description, monitor);
				project.refreshLocal(IResource.DEPTH_ZERO, monitor);
			}
		} catch (CoreException e) {
			ImporterActivator.logError("Exception while setting Modeling Project nature on " + project.getName(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Adds the Modeling Project nature on the given project if the project has a representations file at its root.
	 *
	 * @param project
	 *            On which the Modeling Project nature is set.
	 */
	protected void setCorrectProjectNature(IProject project) {
		boolean containsRepresentationFile = false;
		try {
			// Only direct members of the project are inspected, so an aird file in a subfolder
			// does not add the nature. If the members cannot be read, the error is logged and the
			// nature is left unchanged.
			containsRepresentationFile = Arrays.asList(project.members()).stream()
					.anyMatch(r -> r.getType() == IResource.FILE
							&& "aird".equals(r.getFileExtension())); //$NON-NLS-1$
		} catch (CoreException e) {
			ImporterActivator.logError("Not possible to determine if the project " + project.getName() //$NON-NLS-1$
					+ " contains a representations file:", //$NON-NLS-1$
					e);
		}

		if (containsRepresentationFile) {
			addNature(project);
		}
	}

	/**
	 * This method will be called before the import will start. This method allows redefined checks or actions that
	 * must be done before importing.
	 *
	 * @return a status representing the success of the operation. The import is aborted if the status is not OK.
	 */
	protected IStatus preImportHook() {
		return Status.OK_STATUS;
	}

	/**
	 * This method will be called after the import is done. This method allows redefined checks or actions that must be
	 * done after the import is done.
	 *
	 * @return a status representing the success of the operation.
	 */
	protected IStatus postImportHook() {
		return Status.OK_STATUS;
	}

	/**
	 * Get the ImporterChecker that will check a local project.
	 *
	 * @param fileHelper
	 *            the file helper of the local project
	 * @return an ImporterChecker that will check a local project.
	 * @throws Exception
	 */
	protected ImporterChecker getLocalProjectChecker(ImporterFileHelper fileHelper) throws Exception {
		return new ImporterChecker(argumentHelper, fileHelper);
	}

	private void appendNbElementsMessage(StringBuilder sb, int nbElements, String messageForZeroOrOneElement,
			String messageForSeveralElements) {
		// Zero and one both use the singular message, e.g. "0 project import succeeded".
		if (nbElements <= 1) {
			sb.append(TAB).append(nbElements).append(messageForZeroOrOneElement).append(CR);
		} else {
			sb.append(TAB).append(nbElements).append(messageForSeveralElements).append(CR);
		}
	}

}
