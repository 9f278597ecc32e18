// Stand-in for the collaboration platform's repository configuration.
package fr.brarivan.dsl.viewpoint.collab.model.cdoconfig;

import java.util.Objects;

/**
 * Where a repository is: host, port, repository name and connection type.
 */
public class RepositoryConfig {

	private final String host;

	private final String port;

	private final String repositoryName;

	private final ConnectionType connectionType;

	public RepositoryConfig(String host, String port, String repositoryName, ConnectionType connectionType) {
		this.host = host;
		this.port = port;
		this.repositoryName = repositoryName;
		this.connectionType = connectionType;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RepositoryConfig && toString().equals(other.toString());
	}

	@Override
	public int hashCode() {
		return Objects.hash(toString());
	}

	@Override
	public String toString() {
		return connectionType + "://" + host + ':' + port + '/' + repositoryName; //$NON-NLS-1$
	}
}
