// Stand-in for the collaboration platform's repository configuration factory.
package fr.brarivan.dsl.viewpoint.collab.api.model.cdoconfig.utils;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

/**
 * Creates repository configurations.
 */
public final class CDOConfigUtils {

	private CDOConfigUtils() {
	}

	public static RepositoryConfig createRepositoryConfig(String host, String port, String repositoryName,
			ConnectionType connectionType) {
		return new RepositoryConfig(host, port, repositoryName, connectionType);
	}
}
