// Stand-in for the user profile plug-in's security model importer.
package fr.brarivan.dsl.viewpoint.collab.user.profile.import_;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;

/**
 * Copies the repository's security model into a local model file.
 */
public class UserProfileModelImporter {

	private final URI remoteURI;

	private final URI localURI;

	public UserProfileModelImporter(URI remoteURI, URI localURI) {
		this.remoteURI = remoteURI;
		this.localURI = localURI;
	}

	public void process(IProgressMonitor monitor) {
		throw new UnsupportedOperationException("The security model import of " + remoteURI + " into " + localURI //$NON-NLS-1$ //$NON-NLS-2$
				+ " is not available yet."); //$NON-NLS-1$
	}
}
