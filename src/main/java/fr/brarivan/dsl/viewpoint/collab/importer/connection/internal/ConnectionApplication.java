package fr.brarivan.dsl.viewpoint.collab.importer.connection.internal;

import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;
import fr.brarivan.dsl.viewpoint.collab.api.util.ProjectHelper;
import fr.brarivan.dsl.viewpoint.collab.api.util.RemoteProjectConnectionHelper;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.AbstractApplication;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.ImporterActivator;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.CDORepositoryHelper;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.ImporterLogHelper;
import fr.brarivan.dsl.viewpoint.collab.internal.session.SessionHelper;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Command line application class used to connect to a remote project.
 * This application needs the following arguments to run:
 * The repository connection arguments and credentials
 * The remote aird path (with -remoteAirdPath)
 * The future local project name (with -localProjectName)
 */
public class ConnectionApplication extends AbstractApplication implements IApplication {

    private static final String TAB = "  ";
    private static final String CR = "\n";

    /**
     * The argument helper specific to this internal application.
     */
    protected ConnectionArgumentHelper argumentHelper;

    /**
     * The helper used to connect to the CDO repository.
     */
    protected CDORepositoryHelper cdoRepositoryHelper;

    /**
     * Runs the connection in four steps: prepare, connect, create the connected project, then save
     * the workspace. The finally block cancels jobs and stops logging on every exit, including
     * thrown exceptions.
     */
    @Override
    public Object start(IApplicationContext context) throws Exception {
        try {

            // 1 - Prepare environment
            // Start a fake workbench.
            boolean fakeWorkbenchStarted = startFakeWorkbench();

            // Configure application and its internal helpers
            configure();

            // Arguments are parsed before logging starts because the log file location is taken
            // from them.
            MultiStatus argumentsStatuses = argumentHelper.parseContext(context);
            
            // Initialize loggers
            File commonLogFile = ConnectionFileHelper.getCommonLogFile(argumentHelper);
            ImporterLogHelper.INSTANCE.startLogging(commonLogFile);

            // Help is handled before the argument errors, so -help prints usage even when other
            // arguments are invalid.
            if (argumentHelper.isNeedHelp()) {
                argumentHelper.printHelp();
                return EXIT_OK;
            }

            if (!argumentsStatuses.isOK()) {
                return exitOnError(argumentsStatuses, false);
            }

            // Fail if the workspace could not be locked.
            if (fakeWorkbenchStarted) {
                // The workspace lock is taken only when this call started the fake workbench. A
                // second run on the same workspace fails here, and the exception still passes
                // through the finally block.
                if (!Platform.getInstanceLocation().lock()) {
                    throw new Exception("Workspace already in use");
                }
            }

            // 2 - Connect to the repository with the provided credentials
            IStatus status = cdoRepositoryHelper.connect();
            // Every early return after a connect attempt disconnects first, so no repository
            // connection is left open.
            if (!status.isOK()) {
                disconnect(cdoRepositoryHelper);
                return exitOnError(status, false);
            }

            // 3 - Create local project and remote project connected to it

            // Check if the mandatory local project name is declared
            if (argumentHelper.getLocalProjectName() == null) {
                // The local project name is checked only after connecting, so this exit must
                // disconnect too.
                disconnect(cdoRepositoryHelper);
                return exitOnError(
                        ImporterActivator.createErrorStatus("The local project name is missing"), false);
            }

            RemoteProjectConnectionHelper remoteProjectConnectionHelper =
                    initializeRemoteProjectConnectionHelper();

            // Run the pre-connection checks.

            IStatus checksStatus = preConnectHook(remoteProjectConnectionHelper);
            // Pre-connection checks run before the local project is created or emptied, so a
            // failing check leaves the workspace untouched.
            if (!checksStatus.isOK()) {
                disconnect(cdoRepositoryHelper);
                return exitOnError(checksStatus, false);
            }

            // This status stays OK unless creating the connected project throws.
            IStatus createConnectedProjectStatus = Status.OK_STATUS; // Assume everything went fine
            // Create the local project
            boolean projectExistedAlready = ProjectHelper.ensureLocalProjectExists(
                    argumentHelper.getLocalProjectName(),
                    getNaturesID(),
                    Optional.empty(),
                    new NullProgressMonitor());
            // An existing project is an error unless override is enabled. With override, its
            // members are deleted but the project itself is kept.
            if (projectExistedAlready) {
                if (!argumentHelper.overrideExistingProject()) {
                    disconnect(cdoRepositoryHelper);
                    return exitOnError(ImporterActivator.createErrorStatus(
                            "The local project already exists, override existing project is disabled."), false);
                } else {
                    ImporterActivator.logInfo(
                            "Project " + argumentHelper.getLocalProjectName() + " already exists.");
                    ImporterActivator.logInfo("Override existing project enabled: deleting project resources");

                    IProject project =
                            ResourcesPlugin.getWorkspace().getRoot().getProject(argumentHelper.getLocalProjectName());
                    try {
                        for (IResource member : project.members()) {
                            // Delete the resource, keep the project associated with it
                            member.delete(true, new NullProgressMonitor());
                        }
					} catch (Exception e) {
						// A failed deletion also ends the run, again disconnecting first.
						disconnect(cdoRepositoryHelper);
						return exitOnError(ImporterActivator.createErrorStatus(
								"Issue while deleting local project content.", e), false);
					}
                }
            }

            // localSession stays null if connectToRemoteProject throws. The cleanup below receives
            // it either way.
            CollaborativeSession localSession = null;
            try {
                ImporterActivator.logInfo("Start connected project creation.");
                localSession = remoteProjectConnectionHelper.connectToRemoteProject();
                SessionHelper.checkLegacyModelConsistency(localSession);
                
                // The session is saved before it is closed so the connected project is written to
                // disk.
                localSession.save(new NullProgressMonitor());
                localSession.close(new NullProgressMonitor());
            } catch (Exception e) {
                StringBuilder message = new StringBuilder();
                message.append("Failed to create connected project ");
                message.append(argumentHelper.getLocalProjectName());
                message.append(" (connected to ");
                message.append(argumentHelper.getRemoteProjectPath());
                message.append(").");
                
                // Any failure from connecting, the consistency check, save or close turns into an
                // error status here.
                createConnectedProjectStatus = Status.error(message.toString(), e);
            }

            // Disconnects on both success and failure, before any cleanup or exit.
            disconnect(cdoRepositoryHelper);

            if (!createConnectedProjectStatus.isOK()) {
                // The project is deleted only on request. projectExistedAlready tells the helper
                // whether the project existed before this run.
                if (argumentHelper.isDeleteLocalProjectOnError()) {
                    // Delete the created project
                    ProjectHelper.deleteCreatedProject(
                            new NullProgressMonitor(),
                            argumentHelper.getLocalProjectName(),
                            projectExistedAlready,
                            localSession,
                            null,
                            null,
                            cdoRepositoryHelper.getRepositoryManager());
                }

                // Status.error never matches WARNING, so true is passed here.
                return exitOnError(
                        createConnectedProjectStatus, 
                        !createConnectedProjectStatus.matches(IStatus.WARNING));
            }

            // 4 - Save workspace changes to disk
            ResourcesPlugin.getWorkspace().save(true, null);

            ImporterActivator.logInfo("Connection to "
                    + argumentHelper.getRemoteProjectPath() 
                    + " done, via local project "
                    + argumentHelper.getLocalProjectName());
        } finally {
            cancelAllJobs();
            ImporterLogHelper.INSTANCE.stopLogging();
        }
        return IApplication.EXIT_OK;
    }

    /**
     * Built after the repository connection succeeded, because it uses that helper's repository
     * manager.
     */
    protected RemoteProjectConnectionHelper initializeRemoteProjectConnectionHelper() {
        return new RemoteProjectConnectionHelper(
                argumentHelper.getLocalProjectName(),
                cdoRepositoryHelper.getRepositoryManager(),
                argumentHelper.getRemoteProjectPath(),
                null,
                new NullProgressMonitor());
    }

    /**
     * Configure application and its internal helpers.
     */
    protected void configure() {
        // Set up helpers
        argumentHelper = new ConnectionArgumentHelper();
        // The repository helper reads its connection arguments from argumentHelper, so it must be
        // created after it.
        cdoRepositoryHelper = new CDORepositoryHelper(argumentHelper);

    }

    @Override
    public void stop() {
    }

    /**
     * Code invoked after preliminary checks have been performed but before the actual
     * connection of the local project is made.
     * 
     * @param remoteProjectConnectionHelper
     *            the helper used to connect to the remote project
     * @return the status of the preliminaries checks.
     */
    protected IStatus preConnectHook(RemoteProjectConnectionHelper remoteProjectConnectionHelper) {
        // An exception from preConnectChecks becomes an error status carrying its message, so
        // check failures take the same exitOnError path.
        IStatus result = Status.OK_STATUS;
        try {
            remoteProjectConnectionHelper.preConnectChecks();
        } catch (Exception e) {
            result = Status.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * All nature IDs used by this application.
     * 
     * @return all nature IDs used by this application.
     */
    protected Collection<String> getNaturesID() {
        // LinkedHashSet keeps insertion order and drops duplicates when subclasses add more
        // natures.
        Collection<String> natureIDs = new LinkedHashSet<>();
        natureIDs.add("org.eclipse.sirius.nature.modelingproject");
        return natureIDs;

    }
}
