// Stand-in for the collaboration platform's credentials provider of the command-line applications.
package fr.brarivan.dsl.viewpoint.collab.api;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.net4j.util.security.IPasswordCredentials;
import org.eclipse.net4j.util.security.PasswordCredentials;

/**
 * Reads the credentials that the credentials application stores in the secure storage, under
 * fr.brarivan.dsl.viewpoint.collab.tools / host:port / repository name.
 */
public class CollabApplicationsCredentialsProvider implements CDOAuthenticationManager {

	private static final String TOOLS_NODE = "fr.brarivan.dsl.viewpoint.collab.tools"; //$NON-NLS-1$

	private final String login;

	private RepositoryConfig repositoryConfig;

	public CollabApplicationsCredentialsProvider(String login) {
		this.login = login;
	}

	@Override
	public void setRepositoryConfig(RepositoryConfig repositoryConfig) {
		this.repositoryConfig = repositoryConfig;
	}

	/**
	 * @return the stored login (else the given one) and password, or null when nothing is stored.
	 */
	@Override
	public IPasswordCredentials getCredentials() {
		ISecurePreferences root = SecurePreferencesFactory.getDefault();
		String location = repositoryConfig.getHost() + ':' + repositoryConfig.getPort();
		if (root == null || !root.nodeExists(TOOLS_NODE) || !root.node(TOOLS_NODE).nodeExists(location)
				|| !root.node(TOOLS_NODE).node(location).nodeExists(repositoryConfig.getRepositoryName())) {
			return null;
		}
		ISecurePreferences node = root.node(TOOLS_NODE).node(location).node(repositoryConfig.getRepositoryName());
		try {
			String password = node.get("password", null); //$NON-NLS-1$
			return password == null ? null
					: new PasswordCredentials(node.get("user", login), password.toCharArray()); //$NON-NLS-1$
		} catch (StorageException e) {
			CDOSiriusActivator.getDefault().log(IStatus.ERROR, "Unable to read the stored credentials: " + e.getMessage()); //$NON-NLS-1$
			return null;
		}
	}
}
