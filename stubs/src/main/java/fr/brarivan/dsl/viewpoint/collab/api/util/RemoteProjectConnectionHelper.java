// Stand-in for the collaboration platform's remote project connection helper.
package fr.brarivan.dsl.viewpoint.collab.api.util;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;

import java.util.Collections;
import java.util.Optional;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

/**
 * Connects a local project to a remote representations file.
 */
public class RemoteProjectConnectionHelper {

	private final String localProjectName;

	private final CDORepositoryManager repositoryManager;

	private final String remoteAirdPath;

	public RemoteProjectConnectionHelper(String localProjectName, CDORepositoryManager repositoryManager,
			String remoteAirdPath, Object unused, IProgressMonitor monitor) {
		this.localProjectName = localProjectName;
		this.repositoryManager = repositoryManager;
		this.remoteAirdPath = remoteAirdPath;
	}

	/**
	 * @throws IllegalStateException
	 *             when the local name is no valid project name or the remote representations file is not
	 *             on the repository
	 */
	public void preConnectChecks() throws RepositoryConnectionException {
		IStatus name = ResourcesPlugin.getWorkspace().validateName(localProjectName, IResource.PROJECT);
		if (!name.isOK()) {
			throw new IllegalStateException("Invalid local project name " + localProjectName + ": " + name.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (repositoryManager.getCurrentCDOSession() == null) {
			repositoryManager.testSessionConfiguration();
		}
		CDOView view = repositoryManager.getCurrentCDOSession().openView();
		try {
			if (remoteAirdPath == null || !remoteAirdPath.endsWith(".aird") || !view.hasResource(remoteAirdPath)) { //$NON-NLS-1$
				throw new IllegalStateException("The remote representations file " + remoteAirdPath //$NON-NLS-1$
						+ " does not exist on the repository " + repositoryManager.getRepositoryConfiguration().getRepositoryName() + '.'); //$NON-NLS-1$
			}
		} finally {
			view.close();
		}
	}

	/**
	 * @return the session of the local project on the remote representations file.
	 */
	public CollaborativeSession connectToRemoteProject() throws RepositoryConnectionException {
		CDOTransaction transaction = repositoryManager.getOrCreateTransaction(new ResourceSetImpl(), Optional.empty(),
				Collections.emptyMap());
		return new CollaborativeSession(ResourcesPlugin.getWorkspace().getRoot().getProject(localProjectName), transaction,
				transaction.getResource(remoteAirdPath), repositoryManager.getRepositoryConfiguration());
	}
}
