// Stand-in for the collaboration platform's session of a connected project.
package fr.brarivan.dsl.viewpoint.collab.api.remotesession;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The session of a local project connected to a remote representations file.
 */
public class CollaborativeSession {

	public void save(IProgressMonitor monitor) {
		throw new UnsupportedOperationException("Connected projects are not available yet."); //$NON-NLS-1$
	}

	public void close(IProgressMonitor monitor) {
	}
}
