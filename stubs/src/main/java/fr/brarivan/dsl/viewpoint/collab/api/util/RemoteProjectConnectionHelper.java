// Stand-in for the collaboration platform's remote project connection helper.
package fr.brarivan.dsl.viewpoint.collab.api.util;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Connects a local project to a remote representations file.
 */
public class RemoteProjectConnectionHelper {

	public RemoteProjectConnectionHelper(String localProjectName, CDORepositoryManager repositoryManager,
			String remoteAirdPath, Object unused, IProgressMonitor monitor) {
	}

	public void preConnectChecks() {
		throw new UnsupportedOperationException("Connected projects are not available yet."); //$NON-NLS-1$
	}

	public CollaborativeSession connectToRemoteProject() {
		throw new UnsupportedOperationException("Connected projects are not available yet."); //$NON-NLS-1$
	}
}
