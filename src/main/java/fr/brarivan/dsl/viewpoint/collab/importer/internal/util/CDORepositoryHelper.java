package fr.brarivan.dsl.viewpoint.collab.importer.internal.util;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.activity.model.api.activitymetadata.CommitMetadataExporter;
import fr.brarivan.dsl.viewpoint.collab.api.CDOAuthenticationManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDOAuthenticationManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.CDOResourceLoadAnPrefetchAdapter;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.ImporterActivator;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;
import fr.brarivan.dsl.viewpoint.collab.user.profile.Activator;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.emf.cdo.common.branch.CDOBranch;
import org.eclipse.emf.cdo.common.commit.CDOCommitInfoManager;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.internal.cdo.view.CDOViewImpl;
import org.eclipse.net4j.util.security.IPasswordCredentials;
import org.eclipse.net4j.util.security.PasswordCredentials;

/**
 * Permits to manage the repository connection.
 *
 */
public class CDORepositoryHelper {

	private static final String COLON = ":"; //$NON-NLS-1$
	private static final String SEP = "/"; //$NON-NLS-1$

	/**
	 * The argument helper.
	 */
	protected AbstractArgumentHelper argumentHelper;

	/**
	 * The repository manager.
	 */
	protected CDORepositoryManager repositoryManager;

	/**
	 * The view to access the model.
	 */
	protected CDOView cdoView;

	/**
	 * Constructor.
	 *
	 * @param argumentHelper
	 *            the helper to get the command line arguments
	 */
	public CDORepositoryHelper(AbstractArgumentHelper argumentHelper) {
		this.argumentHelper = argumentHelper;
	}

	/**
	 * @return the repositoryManager
	 */
	public CDORepositoryManager getRepositoryManager() {
		return repositoryManager;
	}

	/**
	 * Connect to the repository.
	 *
	 * @return the status
	 */
	public IStatus connect() {
		IStatus status = createCdoRepositoryManager();

		// The message is built before the outcome is known, so the success log and the " fails."
		// log share the same text.
		String message = "Connection to " + this.argumentHelper.getConnectionType().getName() //$NON-NLS-1$
				+ "://" + this.argumentHelper.getHostname() + COLON + this.argumentHelper.getPort() + SEP //$NON-NLS-1$
				+ this.argumentHelper.getRepoName();
		if (status.isOK()) {
			ImporterActivator.logInfo(message);
			// A view is only attempted once the repository manager was created.
			status = createCDOView();

			if (status.isOK()) {
				if (cdoView instanceof CDOTransaction) {
					ImporterActivator.logInfo("Transaction opened on " + this.argumentHelper.getRepoName()); //$NON-NLS-1$
				} else {
					if (this.argumentHelper instanceof ImporterArgumentHelper) {
						final ImporterArgumentHelper iah = (ImporterArgumentHelper) this.argumentHelper;
						// Only the Instant.EPOCH constant itself marks a HEAD checkout, because
						// this is a reference comparison. Any other Instant, even one equal to the
						// epoch, falls through and is logged with the view's timestamp.
						if (Instant.EPOCH == iah.getCheckoutTimestamp()) {
							// HEAD version
							ImporterActivator.logInfo("Read-only view opened on the head of repository " + this.argumentHelper.getRepoName()); //$NON-NLS-1$
							return status;
						} 
					}
					final long timeStamp = cdoView.getTimeStamp();
					final Date exportedDate = new Date(timeStamp);
					// The timestamp is rendered in the system time zone, and the pattern's Z
					// prints the offset, e.g. "+0000". A timestamp of 0 on a UTC machine logs
					// "1970-01-01T00:00:00.000+0000 (0)".
					final ZonedDateTime zonedExportedDate = ZonedDateTime.ofInstant(exportedDate.toInstant(), ZoneOffset.systemDefault());
					final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); //$NON-NLS-1$
					ImporterActivator.logInfo("Read-only view opened on repository " + this.argumentHelper.getRepoName() + " at " + zonedExportedDate.format(formatter) + " (" + timeStamp + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		} else {
			ImporterActivator.logInfo(message + " fails."); //$NON-NLS-1$
		}

		return status;
	}

	/**
	 * Creates the CDO repository manager.
	 *
	 * @return
	 * 			the creation status.
	 */
	protected IStatus createCdoRepositoryManager() {
		String hostname = this.argumentHelper.getHostname();
		String port = this.argumentHelper.getPort();
		String repositoryName = this.argumentHelper.getRepoName();
		ConnectionType connectionType = this.argumentHelper.getConnectionType();

		// Store the login and password so we can access the repository.
		registerCDOAuthentication();

		// Timeout for the CDOSession.
		CDOSiriusActivator.getDefault().putLongCollabPreference(CDOSiriusPreferenceKeys.PREF_CDO_SESSION_TIME_OUT, this.argumentHelper.getTimeout());

		// Now create the RepositoryManager.
		try {
			// Both a thrown exception and a null manager end as an error status with the same
			// message.
			this.repositoryManager = CDORepositoryManagerRegistry.getRepositoryManager(hostname, port, repositoryName, connectionType);
		} catch (Exception e) {
			return ImporterActivator.createErrorStatus("Unable to create CDO Repository Manager [" + hostname + ":" + port + SEP + repositoryName + "]", e);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
		}

		if (this.repositoryManager == null) {
			return ImporterActivator.createErrorStatus("Unable to create CDO Repository Manager [" + hostname + ":" + port + SEP + repositoryName + "]");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
		}

		return Status.OK_STATUS;
	}

	/**
	 * Creates the view to access the model.
	 *
	 * @return the creation status.
	 */
	protected IStatus createCDOView() {
		// Disable the durable locking feature in order to avoid CDON root lock acquisition
		Activator.getDefault();
		// The flag is recorded only when durable locking was actually on. The finally block then
		// re-enables it only in that case, and a preference that was already off stays off.
		Optional<IEclipsePreferences> durableLockingPreferenceStoreToRestore = Optional.empty();
		final Optional<IEclipsePreferences> durableLockingPreferenceStore = CDOSiriusActivator.getDefault().getDurableLockingPreferenceStore();
		if (durableLockingPreferenceStore.isPresent()
				&& durableLockingPreferenceStore.get().getBoolean(CDOSiriusPreferenceKeys.PREF_ENABLE_DURABLE_LOCKING.name(), false)) {
			durableLockingPreferenceStore.get().putBoolean(CDOSiriusPreferenceKeys.PREF_ENABLE_DURABLE_LOCKING.name(), false);
			durableLockingPreferenceStoreToRestore = durableLockingPreferenceStore;
		}
		
		// The finally block restores the preference on every exit, including the early error
		// returns below.
		try {
			// Create the editingDomain.
			EditingDomain domain = createHelperEditingDomain();
			ResourceSet resourceSet = domain.getResourceSet();

			// Create the view
			Map<String, Object> options = new HashMap<>();
			// Deactivate the lock mechanism for this transaction.
			options.put("DEACTIVATE_LOCK_MECHANISM", Boolean.TRUE); //$NON-NLS-1$
			try {
				if (this.argumentHelper instanceof ImporterArgumentHelper) {
					final ImporterArgumentHelper iah = (ImporterArgumentHelper) this.argumentHelper;
					// A non-null checkout timestamp gives a read-only view. A null one gives a
					// transaction on HEAD, which connect() then logs as a transaction.
					if (iah.getCheckoutTimestamp() != null) {
						// A specific timestamp is required
						final Instant checkoutTimestamp = iah.getCheckoutTimestamp();
						cdoView = CDORepositoryHelper.createCDOView(this.repositoryManager, domain.getResourceSet(), checkoutTimestamp);
					} else {
						// Default HEAD version will be used
						cdoView = this.repositoryManager.getOrCreateTransaction(domain.getResourceSet(), Optional.<String> empty(), options);
					}
				} else {
					cdoView = this.repositoryManager.getOrCreateTransaction(domain.getResourceSet(), Optional.<String> empty(), options);
				}
			} catch (RepositoryConnectionException e) {
				return ImporterActivator.createErrorStatus(e.getMessage(), e);
			}

			// Disable the adapter which prefetch explicitly depending resources
			// in order to avoid CDON root lock acquisition
			CDOResourceLoadAnPrefetchAdapter.removeCDOResourceLoadAndPrefetchAdapter(resourceSet);

			CDOSession session = cdoView.getSession();
			if (session == null) {
				return ImporterActivator.createErrorStatus("The CDO session is null for the current transaction"); 
			}
			session.options().setPassiveUpdateEnabled(false);
			cdoView.options().setLockNotificationEnabled(false);

			// Disable the lock state prefetching feature in order to avoid CDON
			// root lock acquisition
			((CDOViewImpl.OptionsImpl) cdoView.options()).setLockStatePrefetchEnabled(false);
			
		} finally {
			// Re-enable the durable locking feature
			if (durableLockingPreferenceStoreToRestore.isPresent()) {
				durableLockingPreferenceStoreToRestore.get().putBoolean(CDOSiriusPreferenceKeys.PREF_ENABLE_DURABLE_LOCKING.name(), true);
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Permits to open a new view at checkoutTimestamp instant.
	 *
	 * @return The created view
	 */
	public static CDOView createCDOView(CDORepositoryManager repoMgr, ResourceSet resourceSet, Instant checkoutTimestamp) {
		// A session is set up only when the manager has none yet. The session read on the next
		// line is then used without a null check.
		if (repoMgr.getCurrentCDOSession() == null) {
			repoMgr.testSessionConfiguration();
		}
		final CDOSession cdoSession = repoMgr.getCurrentCDOSession();

		// This is the same reference test as in connect(). Only the EPOCH constant opens an
		// unpinned view without branch or time; every other instant goes through the main-branch
		// lookup below.
		if (Instant.EPOCH == checkoutTimestamp) {
			return cdoSession.openView(resourceSet);
		} 

		final CDOCommitInfoManager commitInfoManager = cdoSession.getCommitInfoManager();
		final CDOBranch mainBranch = cdoSession.getBranchManager().getMainBranch();
		Instant repoCreation = new Date(commitInfoManager.getRepository().getCreationTime()).toInstant();
		Instant lastCommit = CommitMetadataExporter.getHeadInstant(commitInfoManager, mainBranch);

		// The view opens at whatever instant getSafeInstant returns from the request, the
		// repository creation time and the main-branch head. That may differ from the requested
		// checkout timestamp.
		Instant safeInstant = CommitMetadataExporter.getSafeInstant(checkoutTimestamp, repoCreation, lastCommit);
		// Date.from converts to epoch milliseconds, so any precision finer than a millisecond is
		// dropped.
		return cdoSession.openView(mainBranch, Date.from(safeInstant).getTime(), resourceSet);
	}

	/**
	 * Creates a {@link AdapterFactoryEditingDomain} that will be used to handle
	 * the resource.
	 *
	 * @return the editingDomain.
	 */
	protected EditingDomain createHelperEditingDomain() {
		return new AdapterFactoryEditingDomain(null, null);
	}

	/**
	 * Returns the cdo root resource.
	 *
	 * @return the cdo root resource.
	 */
	public CDOResource getCDORootResource() {
		if ((this.cdoView == null) || (this.cdoView.isClosed())) {
			IStatus status = createCDOView();
			if (!status.isOK()) {
				ImporterActivator.log(status);
				return null;
			}
		}
		return this.cdoView.getRootResource();
	}

	/**
	 * Stores the login and password so we can access the repository.
	 */
	protected void registerCDOAuthentication() {
		final String hostLocation = this.argumentHelper.getHostname() + COLON + this.argumentHelper.getPort();

		// The manager is keyed by "host:port", so every repository on that host and port shares
		// these credentials.
		CDOAuthenticationManagerRegistry.registerAuthenticationManager(hostLocation, new CDOAuthenticationManager() {

			public boolean isInteractive() {
				return false;
			}

			@Override
			public IPasswordCredentials getCredentials() {
				// Login and password are read from the argument helper on each request, not
				// captured at registration time.
				return new PasswordCredentials(CDORepositoryHelper.this.argumentHelper.getLogin(), CDORepositoryHelper.this.argumentHelper.getPassword());
			}

			@Override
			public void setRepositoryConfig(RepositoryConfig repositoryConfig) {
				// ignore
			}

			public boolean notifyAuthenticationFailed(String repositoryName) {
				return false;
			}

		});
	}

	/**
	 * Disconnects the resource set from the repository.
	 */
	public void disconnect() {
		if (this.cdoView != null) {
			// The session is fetched before the view is closed, so both can still be closed
			// afterwards.
			CDOSession session = cdoView.getSession();

			this.cdoView.close();
			session.close();
			this.cdoView = null;
		}

		// The manager is unregistered and the field cleared so a later connect() creates its own
		// manager again.
		if (this.repositoryManager != null) {
			CDORepositoryManagerRegistry.removeRepositoryManager(this.repositoryManager.getRepositoryConfiguration(), this.repositoryManager);
			this.repositoryManager = null;
		}
	}

}
