// Stand-in for the collaboration platform's session helper.
package fr.brarivan.dsl.viewpoint.collab.internal.session;

import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;

/**
 * Session checks.
 */
public final class SessionHelper {

	private SessionHelper() {
	}

	public static void checkLegacyModelConsistency(CollaborativeSession session) {
	}
}
