// Stand-in for the collaboration platform's session helper.
package fr.brarivan.dsl.viewpoint.collab.internal.session;

import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;

import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.ecore.EObject;

/**
 * Session checks.
 */
public final class SessionHelper {

	/** The package of the representations file format. */
	private static final String REPRESENTATIONS_NS_URI = "http://www.brarivan.fr/dsl/viewpoint/collab/stubs/representations"; //$NON-NLS-1$

	private SessionHelper() {
	}

	/**
	 * @throws IllegalStateException
	 *             when the representations file of the session has no Analysis root
	 */
	public static void checkLegacyModelConsistency(CollaborativeSession session) {
		CDOResource resource = session.getSessionResource();
		EObject root = resource.getContents().isEmpty() ? null : resource.getContents().get(0);
		if (root == null || !"Analysis".equals(root.eClass().getName()) //$NON-NLS-1$
				|| !REPRESENTATIONS_NS_URI.equals(root.eClass().getEPackage().getNsURI())) {
			throw new IllegalStateException("The representations file " + resource.getPath() //$NON-NLS-1$
					+ " does not hold a representations model."); //$NON-NLS-1$
		}
	}
}
