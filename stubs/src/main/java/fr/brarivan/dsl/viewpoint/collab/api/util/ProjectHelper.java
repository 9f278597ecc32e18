// Stand-in for the collaboration platform's project helper.
package fr.brarivan.dsl.viewpoint.collab.api.util;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;

import java.util.Collection;
import java.util.Optional;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Creates and deletes the local projects of connected projects.
 */
public final class ProjectHelper {

	private ProjectHelper() {
	}

	public static boolean ensureLocalProjectExists(String projectName, Collection<String> natureIDs,
			Optional<String> location, IProgressMonitor monitor) {
		throw new UnsupportedOperationException("Connected projects are not available yet."); //$NON-NLS-1$
	}

	public static void deleteCreatedProject(IProgressMonitor monitor, String projectName, boolean projectExistedAlready,
			CollaborativeSession session, Object unused1, Object unused2, CDORepositoryManager repositoryManager) {
	}
}
