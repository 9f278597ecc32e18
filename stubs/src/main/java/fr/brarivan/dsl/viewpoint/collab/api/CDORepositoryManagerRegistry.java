// Stand-in for the collaboration platform's repository manager registry.
package fr.brarivan.dsl.viewpoint.collab.api;

import fr.brarivan.dsl.viewpoint.collab.api.model.cdoconfig.utils.CDOConfigUtils;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One repository manager per repository configuration.
 */
public final class CDORepositoryManagerRegistry {

	private static final Map<RepositoryConfig, CDORepositoryManager> MANAGERS = new ConcurrentHashMap<>();

	private CDORepositoryManagerRegistry() {
	}

	public static CDORepositoryManager getRepositoryManager(String host, String port, String repositoryName,
			ConnectionType connectionType) {
		return MANAGERS.computeIfAbsent(CDOConfigUtils.createRepositoryConfig(host, port, repositoryName, connectionType),
				CDORepositoryManager::new);
	}

	public static void removeRepositoryManager(RepositoryConfig repositoryConfig, CDORepositoryManager manager) {
		MANAGERS.remove(repositoryConfig, manager);
		manager.closeSession();
	}
}
