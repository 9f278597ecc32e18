// Stand-in for Sirius' session manager.
package org.eclipse.sirius.business.api.session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;

/**
 * Gives the session of a representations file.
 */
public class SessionManager {

	public static final SessionManager INSTANCE = new SessionManager();

	public Session getSession(URI sessionResourceURI, IProgressMonitor monitor) {
		throw new UnsupportedOperationException("Sessions are not available yet."); //$NON-NLS-1$
	}
}
