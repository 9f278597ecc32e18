// Stand-in for the user profile plug-in's security model importer.
package fr.brarivan.dsl.viewpoint.collab.user.profile.import_;

import fr.brarivan.dsl.viewpoint.collab.api.CDOAuthenticationManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDOAuthenticationManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.net4j.util.security.IPasswordCredentials;
import org.eclipse.net4j.util.security.PasswordCredentials;

/**
 * Copies the repository's security model, reached through a
 * cdo.net4j.&lt;type&gt;://login:password@host:port/repository/path URI, into a local XMI model file.
 */
public class UserProfileModelImporter {

	private final URI remoteURI;

	private final URI localURI;

	public UserProfileModelImporter(URI remoteURI, URI localURI) {
		this.remoteURI = remoteURI;
		this.localURI = localURI;
	}

	public void process(IProgressMonitor monitor) {
		String[] userInfo = remoteURI.userInfo().split(":", 2); //$NON-NLS-1$
		IPasswordCredentials credentials = new PasswordCredentials(userInfo[0],
				URLDecoder.decode(userInfo[1], StandardCharsets.UTF_8).toCharArray());
		String hostPort = remoteURI.host() + ':' + remoteURI.port();
		CDOAuthenticationManagerRegistry.registerAuthenticationManager(hostPort, new CDOAuthenticationManager() {
			@Override
			public IPasswordCredentials getCredentials() {
				return credentials;
			}

			@Override
			public void setRepositoryConfig(RepositoryConfig repositoryConfig) {
			}
		});
		CDORepositoryManager manager = CDORepositoryManagerRegistry.getRepositoryManager(remoteURI.host(), remoteURI.port(),
				remoteURI.segment(0), ConnectionType.getByName(remoteURI.scheme().substring("cdo.net4j.".length()))); //$NON-NLS-1$
		if (manager.getCurrentCDOSession() == null) {
			manager.testSessionConfiguration();
		}
		CDOView view = manager.getCurrentCDOSession().openView();
		try {
			Resource remote = view.getResource(remoteURI.path().substring(remoteURI.segment(0).length() + 1));
			Resource local = new XMIResourceImpl(localURI);
			local.getContents().addAll(EcoreUtil.copyAll(remote.getContents()));
			local.save(Collections.emptyMap());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			view.close();
		}
	}
}
