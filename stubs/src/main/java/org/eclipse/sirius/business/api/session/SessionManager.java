// Stand-in for Sirius' session manager.
package org.eclipse.sirius.business.api.session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;

/**
 * Gives the session of a representations file.
 */
public class SessionManager {

	public static final SessionManager INSTANCE = new SessionManager();

	/**
	 * @return a session, not yet open, on that representations file; null when there is no such file.
	 */
	public Session getSession(URI sessionResourceURI, IProgressMonitor monitor) {
		return URIConverter.INSTANCE.exists(sessionResourceURI, null) ? new Session(sessionResourceURI) : null;
	}
}
