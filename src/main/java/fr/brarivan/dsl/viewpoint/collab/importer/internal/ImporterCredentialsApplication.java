/*
 * Runs as an Eclipse application that saves or deletes the importer's login and password in
 * Equinox secure storage, under a node keyed by host, port and repository name. start drives every
 * step: it builds the argument helper, parses and checks the command line, and locks the
 * workspace. It then brings up a windowless workbench, either clears or stores the credentials,
 * and saves the workspace. The argument helper field is the only shared state, and configure must
 * set it before any other step reads it.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.internal;

import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.ImporterCredentialsArgumentHelper;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.ImporterLogHelper;

import java.io.IOException;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.net4j.util.StringUtil;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.progress.UIJob;

public class ImporterCredentialsApplication implements IApplication {

	protected ImporterCredentialsArgumentHelper argumentHelper;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		configure();

		// first parse arguments
		MultiStatus argumentsStatuses = argumentHelper.parseContext(context);

		// Help is handled before the validation result is checked, so asking for help exits with
		// success even when other arguments are invalid.
		if (argumentHelper.isNeedHelp()) {
			argumentHelper.printHelp();
			return IApplication.EXIT_OK;
		}

		if (!argumentsStatuses.isOK()) {
			// invalid arguments
			return exitOnError(argumentsStatuses, false);
		}

		// Locking the instance location stops a second process from using the same workspace, and
		// a failed lock aborts before secure storage is touched.
		if (!Platform.getInstanceLocation().lock()) {
			throw new Exception("Workspace already in use");
		}

		startFakeWorkbench();

		// Clearing wins over storing when both could apply; if neither applies, nothing is written
		// to secure storage but the workspace is still saved.
		if (argumentHelper.isClearStoredCredentials()) {
			clearStoreCredentials();
		} else if (!StringUtil.isEmpty(argumentHelper.getLogin()) && argumentHelper.getPassword() != null
				&& !String.valueOf(argumentHelper.getPassword()).isEmpty()) {
			storeCredentials();
		}

		ResourcesPlugin.getWorkspace().save(true, null);

		ImporterActivator.logInfo("Done");

		return IApplication.EXIT_OK;
	}

	private void storeCredentials() throws StorageException, IOException {
		final ISecurePreferences root = SecurePreferencesFactory.getDefault();
		if (root != null) {
			// Host and port form the middle node name, e.g. host srv and port 2036 give srv:2036,
			// under the tool node and above the repository node.
			final String location = new StringBuilder(String.valueOf(argumentHelper.getHostname())).append(":")
					.append(argumentHelper.getPort()).toString();

			final ISecurePreferences repositoryNode = root.node("fr.brarivan.dsl.viewpoint.collab.tools").node(location)
					.node(argumentHelper.getRepoName());
			// The user name is stored unencrypted while the password is encrypted; flush then
			// writes the change to the storage.
			repositoryNode.put("user", argumentHelper.getLogin(), false);
			repositoryNode.put("password", String.valueOf(argumentHelper.getPassword()), true);
			repositoryNode.flush();
			ImporterActivator.logInfo("Importer credentials have been stored in the secure storage");
		}
	}

	/**
	 * Removes only the node for this host, port and repository and leaves other repositories
	 * alone; it does nothing when storage or the tool node is missing.
	 */
	private void clearStoreCredentials() throws IOException {
		final ISecurePreferences root = SecurePreferencesFactory.getDefault();
		if (root != null && root.nodeExists("fr.brarivan.dsl.viewpoint.collab.tools")) {
			final ISecurePreferences node = root.node("fr.brarivan.dsl.viewpoint.collab.tools");
			final String location = new StringBuilder(String.valueOf(argumentHelper.getHostname())).append(":")
					.append(argumentHelper.getPort()).toString();
			if (node.node(location).nodeExists(argumentHelper.getRepoName())) {
				final ISecurePreferences repositoryNode = node.node(location).node(argumentHelper.getRepoName());
				repositoryNode.removeNode();
				repositoryNode.flush();

				ImporterActivator.logInfo("Importer credentials have been cleared from the secure storage");
			} else {
				ImporterActivator.logInfo(
						"No importer credentials have been found concerning the repository '"
								+ argumentHelper.getRepoName() + "' of the server '" + location + "'.");
			}
		}
	}

	protected void configure() {
		argumentHelper = new ImporterCredentialsArgumentHelper();
	}
	
	@Override
	public void stop() {
		// nothing
	}

	/**
	 * Creates a workbench that opens no window and has no initial perspective, then cancels every
	 * job (a null family matches all) and marks each UI job done with a cancel status.
	 */
	protected void startFakeWorkbench() {
		Display display = PlatformUI.createDisplay();
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {

			@Override
			public boolean openWindows() {
				return false;
			}

			@Override
			public String getInitialWindowPerspectiveId() {
				return null;
			}

			@Override
			public void initialize(IWorkbenchConfigurer configurer) {
				// The working set manager is disposed before the default initialisation runs.
				PlatformUI.getWorkbench().getWorkingSetManager().dispose();
				super.initialize(configurer);
			}

		});

		Job.getJobManager().cancel(null);
		Job[] jobs = Job.getJobManager().find(null);
		for (Job job : jobs) {
			if (job instanceof UIJob) {
				job.done(Status.CANCEL_STATUS);
			}
		}
	}

	/**
	 * Logs the status, still tries to save the workspace (a save failure is only logged), stops
	 * importer logging and returns -1 as the exit code.
	 */
	private int exitOnError(IStatus status, boolean handleServerOnError) {
		ImporterActivator.log(status);

		try {
			ResourcesPlugin.getWorkspace().save(true, null);
		} catch (CoreException e) {
			ImporterActivator.logError("Exception while saving woskpace", e);
		}

		ImporterLogHelper.INSTANCE.stopLogging();
		return -1;
	}

}
