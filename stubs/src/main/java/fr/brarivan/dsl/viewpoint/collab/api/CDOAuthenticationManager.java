// Stand-in for the collaboration platform's authentication manager.
package fr.brarivan.dsl.viewpoint.collab.api;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import org.eclipse.net4j.util.security.IPasswordCredentials;

/**
 * Gives the login and password of a repository session.
 */
public interface CDOAuthenticationManager {

	IPasswordCredentials getCredentials();

	void setRepositoryConfig(RepositoryConfig repositoryConfig);
}
