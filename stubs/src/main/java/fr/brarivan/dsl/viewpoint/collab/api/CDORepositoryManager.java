// Stand-in for the collaboration platform's repository manager: a real Net4j/CDO 4.7 client session.
package fr.brarivan.dsl.viewpoint.collab.api;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import java.util.Map;
import java.util.Optional;

import org.eclipse.emf.cdo.net4j.CDONet4jSessionConfiguration;
import org.eclipse.emf.cdo.net4j.CDONet4jUtil;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.cdo.view.CDOViewSet;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.tcp.ssl.SSLUtil;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.security.IPasswordCredentials;
import org.eclipse.net4j.util.security.PasswordCredentialsProvider;

/**
 * Opens the session of one repository with the credentials registered for its "host:port" and the
 * session time-out preference.
 */
public class CDORepositoryManager {

	private final RepositoryConfig repositoryConfig;

	private IManagedContainer container;

	private CDOSession session;

	public CDORepositoryManager(RepositoryConfig repositoryConfig) {
		this.repositoryConfig = repositoryConfig;
	}

	public RepositoryConfig getRepositoryConfiguration() {
		return repositoryConfig;
	}

	/**
	 * @return the open session, or null.
	 */
	public CDOSession getCurrentCDOSession() {
		return session == null || session.isClosed() ? null : session;
	}

	/**
	 * Opens the session; an unchecked exception tells why it failed.
	 */
	public void testSessionConfiguration() {
		try {
			openSession();
		} catch (RepositoryConnectionException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * @return the transaction already open on that resource set, else a new one.
	 */
	public CDOTransaction getOrCreateTransaction(ResourceSet resourceSet, Optional<String> durableLockingID,
			Map<String, Object> options) throws RepositoryConnectionException {
		CDOSession cdoSession = openSession();
		CDOViewSet viewSet = CDOUtil.getViewSet(resourceSet);
		if (viewSet != null) {
			for (CDOView view : viewSet.getViews()) {
				if (view instanceof CDOTransaction && !view.isClosed() && view.getSession() == cdoSession) {
					return (CDOTransaction) view;
				}
			}
		}
		return durableLockingID.isPresent() ? cdoSession.openTransaction(durableLockingID.get(), resourceSet)
				: cdoSession.openTransaction(resourceSet);
	}

	/**
	 * @return the Net4j connector description of that host and port.
	 */
	public static String getConnectorDescription(ConnectionType connectionType, String hostPort) {
		return hostPort;
	}

	private CDOSession openSession() throws RepositoryConnectionException {
		if (getCurrentCDOSession() != null) {
			return session;
		}
		ConnectionType type = repositoryConfig.getConnectionType();
		String hostPort = repositoryConfig.getHost() + ':' + repositoryConfig.getPort();
		if (type != ConnectionType.TCP && type != ConnectionType.SSL) {
			throw new RepositoryConnectionException("The connection type " + (type == null ? null : type.getName()) //$NON-NLS-1$
					+ " is not supported by the CDO 4.7 client.", null); //$NON-NLS-1$
		}
		try {
			container = ContainerUtil.createContainer();
			Net4jUtil.prepareContainer(container);
			TCPUtil.prepareContainer(container);
			SSLUtil.prepareContainer(container);
			CDONet4jUtil.prepareContainer(container);
			container.activate();

			String description = getConnectorDescription(type, hostPort);
			IConnector connector = type == ConnectionType.TCP ? TCPUtil.getConnector(container, description)
					: SSLUtil.getConnector(container, description);
			CDONet4jSessionConfiguration configuration = CDONet4jUtil.createNet4jSessionConfiguration();
			configuration.setConnector(connector);
			configuration.setRepositoryName(repositoryConfig.getRepositoryName());
			CDOAuthenticationManager authenticationManager = CDOAuthenticationManagerRegistry
					.getAuthenticationManager(hostPort);
			if (authenticationManager != null) {
				authenticationManager.setRepositoryConfig(repositoryConfig);
				IPasswordCredentials credentials = authenticationManager.getCredentials();
				if (credentials != null) {
					configuration.setCredentialsProvider(new PasswordCredentialsProvider(credentials));
				}
			}
			String timeout = CDOSiriusActivator.getDefault()
					.getCollabPreference(CDOSiriusPreferenceKeys.PREF_CDO_SESSION_TIME_OUT);
			if (timeout != null && Long.parseLong(timeout) > 0) {
				configuration.setSignalTimeout(Long.parseLong(timeout));
			}
			session = configuration.openNet4jSession();
			return session;
		} catch (RuntimeException e) {
			closeSession();
			throw new RepositoryConnectionException("Unable to open a session on " + repositoryConfig + ": " //$NON-NLS-1$ //$NON-NLS-2$
					+ e.getMessage(), e);
		}
	}

	/**
	 * Closes the session and its connection.
	 */
	void closeSession() {
		LifecycleUtil.deactivate(session);
		LifecycleUtil.deactivate(container);
		session = null;
		container = null;
	}
}
