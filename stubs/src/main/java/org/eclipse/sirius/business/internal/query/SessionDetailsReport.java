// Stand-in for Sirius' session details report.
package org.eclipse.sirius.business.internal.query;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.sirius.business.api.session.Session;

/**
 * A few lines on the session of a representations file: the file, its semantic resources, its viewpoints.
 */
public class SessionDetailsReport {

	private final IFile airdFile;

	public SessionDetailsReport(IFile airdFile) {
		this.airdFile = airdFile;
	}

	public String getSessionFormattedInformation() {
		Session session = new Session(URI.createPlatformResourceURI(airdFile.getFullPath().toString(), true));
		session.open(new NullProgressMonitor());
		StringBuilder information = new StringBuilder("Representations file: ").append(airdFile.getFullPath()).append('\n'); //$NON-NLS-1$
		information.append("Semantic resources:\n"); //$NON-NLS-1$
		session.getSemanticResources().forEach(resource -> information.append("  ").append(resource.getURI()).append('\n')); //$NON-NLS-1$
		information.append("Selected viewpoints:\n"); //$NON-NLS-1$
		session.getSelectedViewpoints(false).forEach(viewpoint -> information.append("  ").append(viewpoint.getName()).append('\n')); //$NON-NLS-1$
		session.close(new NullProgressMonitor());
		return information.toString();
	}
}
