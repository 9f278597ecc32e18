package fr.brarivan.dsl.viewpoint.collab.importer.internal;

import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.CDORepositoryHelper;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.ImporterLogHelper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.progress.UIJob;

/**
 * Application helper class.
 * 
 */
@SuppressWarnings("restriction")
public abstract class AbstractApplication {

	/**
	 * Combines two IStatus into one top status (can be an IMultiStatus).
	 * 
	 * @param s1
	 *            is the first IStatus
	 * @param s2
	 *            is the second IStatus
	 * @return the combined Status
	 */
	public IStatus combineStatus(IStatus s1, IStatus s2) {
		// Both arguments must be non-null, because the list version calls isOK on every element.
		return combineStatus(Arrays.asList(s1, s2));
	}

	/**
	 * Combines a list of IStatus into one top status (can be an IMultiStatus
	 * according to the size of nonOK statuses).
	 * 
	 * @param statuses
	 *            the list of statuses to combine
	 * @return the combined status
	 */
	public static IStatus combineStatus(List<IStatus> statuses) {
		// The list must hold at least one status, because when none is in error the first one is
		// returned through get(0).
		IStatus result = null;
		List<IStatus> nonOKStatuses = statuses.stream().filter(s -> !s.isOK()).collect(Collectors.toList());

		if (nonOKStatuses.isEmpty()) {
			// All is OK
			result = statuses.get(0);
		} else if (nonOKStatuses.size() == 1) {
			// Only one issue
			result = nonOKStatuses.get(0);
		} else {
			// The top status takes the worst child severity; for example, one WARNING child and
			// one ERROR child give an ERROR top status. getAsInt is reached only with at least two
			// entries.
			int maxSeverity = nonOKStatuses.stream().mapToInt(s -> s.getSeverity()).max().getAsInt();
			MultiStatus multiStatus = new MultiStatus(ImporterActivator.PLUGIN_ID, maxSeverity,
					"Multiple problem found", null);
			// Children keep the order of the input list.
			nonOKStatuses.stream().forEachOrdered(s -> multiStatus.add(s));
			result = multiStatus;
		}
		return result;
	}

	/**
	 * Try to disconnect cleanly from the CDO Server.
	 * 
	 * @param cdoHelper
	 *            the helper holding the connection to the server
	 */
	protected void disconnect(CDORepositoryHelper cdoHelper) {
		// Any failure is logged and not rethrown, so callers can carry on after a broken
		// connection.
		try {
			cdoHelper.disconnect();
		} catch (Exception exception) {
			ImporterActivator.logError("Disconnect from server failed ", exception); //$NON-NLS-1$
		}
	}

	/**
	 * Starts a "fake" workbench, without any window, if no workbench is
	 * running yet.
	 * 
	 * The elements of the WorkingSetManager are disposed when the workbench
	 * is initialized, and all jobs are cancelled once it has been started.
	 * 
	 * @return true if the fake workbench has been started, false else
	 * 
	 */
	protected boolean startFakeWorkbench() {
		// A running workbench is left alone, and false tells the caller nothing was started here.
		if (PlatformUI.isWorkbenchRunning()) {
			return false;
		}
		final Display display = PlatformUI.createDisplay();
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public boolean openWindows() {
				// Returning false keeps the workbench from opening any window.
				return false;
			}

			@Override
			public String getInitialWindowPerspectiveId() {
				return null;
			}

			@Override
			public void initialize(IWorkbenchConfigurer configurer) {
				// The working set manager is disposed before the default initialization runs.
				PlatformUI.getWorkbench().getWorkingSetManager().dispose();
				super.initialize(configurer);
			}
		});

		// Jobs scheduled during workbench start-up are cancelled before returning.
		cancelAllJobs();
		return true;
	}

	/**
	 * Cancel all jobs and mark the ones of type UIJob as done.
	 */
	protected void cancelAllJobs() {
		// A null family matches every job, so every job is cancelled here and every job is listed
		// below.
		Job.getJobManager().cancel(null);
		for (Job job : Job.getJobManager().find(null)) {
			// UIJobs are also forced into the done state with a cancel status.
			if (job instanceof UIJob) {
				job.done(Status.CANCEL_STATUS);
			}
		}
	}

	/**
	 * This step :
	 * - logs the given status,
	 * - saves the workspace,
	 * - stops the logging.
	 * 
	 * Additionally, if requested, lets the hook handle the server on error.
	 * 
	 * @param status
	 *            containing the error
	 * @param handleServerOnError
	 *            true if the server on error is to be handled, false else
	 * @return -1
	 */
	protected int exitOnError(IStatus status, boolean handleServerOnError) {
		// The status is logged first, so it is recorded even if the hook or the workspace save
		// fails.
		ImporterActivator.log(status);

		if (handleServerOnError) {
			handleServerOnErrorHook();
		}

		try {
			ResourcesPlugin.getWorkspace().save(true, null);
		} catch (CoreException e) {
			ImporterActivator.logError("Exception while saving workspace", e); //$NON-NLS-1$
		}

		// Logging stops last, after any save error has been logged.
		ImporterLogHelper.INSTANCE.stopLogging();

		return -1;
	}

	/**
	 * Called only from exitOnError when handleServerOnError is true; by default it does nothing.
	 */
	protected void handleServerOnErrorHook() {
		// Hook method that can be overridden to manage what to do with
		// the server on error
	}
}
