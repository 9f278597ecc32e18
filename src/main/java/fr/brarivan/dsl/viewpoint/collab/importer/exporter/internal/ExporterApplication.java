/*
 * Runs the headless export: it prepares the workspace, parses and validates the command line, and
 * opens a repository connection. It then either deletes one remote project or exports the aird
 * resources found under a local path, and logs a count summary. configure() must run before
 * anything reads argumentHelper or exporterCdoHelper, since it creates both fields and every later
 * step shares them. Argument parsing must come before getCommonLogFile, which builds the log
 * location from the parsed arguments. Early failures return through exitOnError, and the finally
 * block cancels jobs and stops logging whichever way start leaves.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.exporter.internal;

import fr.brarivan.dsl.viewpoint.collab.importer.internal.AbstractApplication;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.ImporterActivator;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.ImporterLogHelper;

import java.io.File;
import java.util.Set;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.sirius.common.tools.api.util.StringUtil;

/**
 * Startup of the application which export projects to a remote repository
 *
 */
public class ExporterApplication extends AbstractApplication implements IApplication {
	/**
	 * Indentation and line break used to lay out the final summary and the per-project resource
	 * lists written to the log.
	 */
	private static final String TAB = "  "; //$NON-NLS-1$
	private static final String CR = "\n"; //$NON-NLS-1$
	/**
	 * Helper in charge of different tests for arguments.
	 */
	protected ExporterArgumentHelper argumentHelper;

	/**
	 * Helper in charge of the exchanges with remote repository.
	 */
	protected ExporterCDOHelper exporterCdoHelper;

	/**
	 * {@inheritDoc}
	 *
	 * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
	 */
	public Object start(IApplicationContext context) throws Exception {

		try {
			// The result decides below whether the workspace instance location must be locked
			// before any work starts.
			final boolean fakeWorkbenchStarted = startFakeWorkbench();

			configure();

			MultiStatus argumentsStatuses = argumentHelper.parseContext(context);

			File commonLogFile = ExporterFileHelper.getCommonLogFile(argumentHelper);
			ImporterLogHelper.INSTANCE.startLogging(commonLogFile);
			// Help is checked before argument errors, so asking for help exits with EXIT_OK even
			// when other arguments are invalid.
			if (argumentHelper.isNeedHelp()) {
				argumentHelper.printHelp();
				return EXIT_OK;
			}
			if (!argumentsStatuses.isOK()) {
				return exitOnError(argumentsStatuses, false);
			}

			// Locking fails when another process holds the same workspace; the exception ends
			// start, though the finally block still stops logging.
			if (fakeWorkbenchStarted) {
				if (!Platform.getInstanceLocation().lock()) {
					throw new Exception("Workspace already in use");
				}
			}

			// Runs before connecting, so a hook that reports a non-OK status aborts without any
			// repository access.
			IStatus checksStatus = preExportHook();
			if (!checksStatus.isOK()) {
				return exitOnError(checksStatus, false);
			}

			IStatus status = exporterCdoHelper.connect();
			if (!status.isOK()) {
				return exitOnError(status, false);
			}

			IStatus exportProjectsStatus = Status.OK_STATUS;
			// Delete project if needed
			final String projectNameToDelete = argumentHelper.getProjectNameToDelete();
			// A non-empty delete name selects deletion and skips exportProjects; validation has
			// already rejected a delete name combined with a source path.
			if (!StringUtil.isEmpty(projectNameToDelete)) {
				// Try to delete
				exportProjectsStatus = exporterCdoHelper.deleteProject(projectNameToDelete);
			} else {
				// Export project
				exportProjectsStatus = exportProjects();
			}
			// Disconnects before the result is checked, so the connection is released on both the
			// success and the failure path that reach this line.
			disconnect(exporterCdoHelper);
			if (!exportProjectsStatus.isOK()) {
				String message = "Export failed. Errors encountered ("; //$NON-NLS-1$
				message += exportProjectsStatus.getMessage();
				message += ")"; //$NON-NLS-1$
				// The original status is wrapped in a new error status; its severity only decides
				// the second flag, which is false when it matches WARNING and true otherwise.
				return exitOnError(ImporterActivator.createErrorStatus(message),
						!exportProjectsStatus.matches(IStatus.WARNING));
			}

			// Persists workspace state only after a successful export or deletion.
			ResourcesPlugin.getWorkspace().save(true, null);

			ImporterActivator.logInfo("Exporter Done");
		} finally {
			cancelAllJobs();
			ImporterLogHelper.INSTANCE.stopLogging();
		}
		return IApplication.EXIT_OK;
	}


	/**
	 * Should be overwritten by sub classes.
	 */
	protected void configure() {
		argumentHelper = new ExporterArgumentHelper();
		exporterCdoHelper = new ExporterCDOHelper(argumentHelper);
	}

	/**
	 * Handles projects export.
	 *
	 * @return the status
	 */
	protected IStatus exportProjects() {
		// status stays OK unless failed is positive at the end; failed can reach at most 1, from
		// either an unknown path or a thrown exception.
		IStatus status = Status.OK_STATUS;

		int succeeded = 0;
		int skipped = 0;
		int failed = 0;

		String resourcePath = argumentHelper.getExportProjectPath();
		try {
			ImporterActivator.logInfo("Start to export project(s) from " + resourcePath); //$NON-NLS-1$
			File file = new File(resourcePath);
			if (file.exists()) {
				boolean overrideExistingProject = argumentHelper.overrideExistingProject();
				Set<String> allExportedResources = exporterCdoHelper.exportProject(file, overrideExistingProject,
						argumentHelper.overrideExistingImage());
				
				Set<URI> exportedAirdResources = exporterCdoHelper.getExportedAirdResources();
				if (exportedAirdResources != null && !exportedAirdResources.isEmpty()) {
					logExportedResourcesByProject(allExportedResources, exportedAirdResources);

					// succeeded counts aird URIs matched to exported resources, so three aird
					// files exported from one folder give 3.
					succeeded = exportedAirdResources.size();
					ImporterActivator.logInfo("Export successful for projects from " + resourcePath); //$NON-NLS-1$
				} else {
					ImporterActivator.logInfo("None project exported."); //$NON-NLS-1$
				}

				// Counted even when nothing was exported, so a run where every aird already exists
				// remotely reports 0 succeeded and N skipped.
				skipped = computeNotOverridenAirResources();

			} else {
				ImporterActivator.logInfo("Export failed because of unknown path " + resourcePath); //$NON-NLS-1$
				failed ++;
			}
		} catch (Exception e) {
			ImporterActivator.logError("Export failed for project(s) from " + resourcePath, e); //$NON-NLS-1$
			failed ++;
		} finally {
			// Finally ensure to clear the CDO resources
			exporterCdoHelper.cleanZipWithAirdResources();
			exporterCdoHelper.cleanLoadedProjectDescription();

			ImporterLogHelper.INSTANCE.stopProjectLogging();
		}

		ImporterActivator.logInfo("Export from local to remote final status:");
		ImporterActivator.logInfo(TAB + succeeded + " projects exported with success");
		ImporterActivator.logInfo(TAB + skipped + " projects skipped");
		ImporterActivator.logInfo(TAB + failed + " projects exports failed");
		if (status.isOK()) {
			if (failed > 0) {
				status = combineStatus(status, ImporterActivator.createErrorStatus("Some projects export failed!"));
			}
		}
		return status;
	}
	
	/**
	 * Log all exported projects into the result file.  
	 * @param exportProjectResources the exported project resources
	 * @param exportedProjects project exported
	 */
	private void logExportedResourcesByProject(Set<String> exportProjectResources, Set<URI> exportedProjects) {
		// For each exported aird, its parent URI names the folder whose resources are listed:
		// platform:/resource/P/a.aird trims to platform:/resource/P, and only entries starting
		// with "/P/" are appended, one per indented line.
		for (URI exportProject : exportedProjects) {
			
			URI projectUri = exportProject.trimSegments(1);
			StringBuilder sb = new StringBuilder();
			sb.append("Resources exported from " + projectUri.toString() + ":");
			
			for (String exportProjectResource: exportProjectResources) {
				if (exportProjectResource.startsWith("/"+projectUri.lastSegment()+"/")) {
					sb.append(CR);
					sb.append(TAB);
					sb.append(exportProjectResource);
				}
			}
			ImporterActivator.logInfo(sb.toString());
		}
	}

	/**
	 * Return the number of resources not uploaded because they are 
	 * already present on the remote repository. 
	 * @return total of not overriden resources
	 */
	private int computeNotOverridenAirResources() {
		int skipped = 0;
		// Logs each entry and returns the set size, or 0 when the set is null or empty.
		Set<String> notOverridenAirdResources = exporterCdoHelper.getNotOverridenAirdResources();
		if (notOverridenAirdResources != null && !notOverridenAirdResources.isEmpty()) {
			for (String notOverridenAirdResource : notOverridenAirdResources) {
				ImporterActivator.logInfo("Project not exported because of existence on remote repository : "
						+ notOverridenAirdResource);
				skipped++;
			}
		} 
		return skipped;
	}

	@Override
	public void stop() {
		// Nothing to do
	}

	/**
	 * Default check that never blocks; an override may return a non-OK status to stop start before
	 * connecting.
	 */
	protected IStatus preExportHook() {
		return Status.OK_STATUS;
	}
}
