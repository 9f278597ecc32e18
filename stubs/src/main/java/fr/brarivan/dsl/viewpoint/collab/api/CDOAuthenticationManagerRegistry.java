// Stand-in for the collaboration platform's authentication manager registry.
package fr.brarivan.dsl.viewpoint.collab.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The authentication manager of each "host:port".
 */
public final class CDOAuthenticationManagerRegistry {

	private static final Map<String, CDOAuthenticationManager> MANAGERS = new ConcurrentHashMap<>();

	private CDOAuthenticationManagerRegistry() {
	}

	public static void registerAuthenticationManager(String hostPort, CDOAuthenticationManager manager) {
		MANAGERS.put(hostPort, manager);
	}

	public static CDOAuthenticationManager getAuthenticationManager(String hostPort) {
		return MANAGERS.get(hostPort);
	}
}
