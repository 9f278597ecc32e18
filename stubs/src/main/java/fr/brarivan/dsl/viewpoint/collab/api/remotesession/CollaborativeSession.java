// Stand-in for the collaboration platform's session of a connected project.
package fr.brarivan.dsl.viewpoint.collab.api.remotesession;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CommitException;

/**
 * The session of a local project connected to a remote representations file. Saving commits the remote
 * changes and writes the connection record of the project.
 */
public class CollaborativeSession {

	/** The file of a connected project that tells where its remote representations file is. */
	public static final String CONNECTION_FILE = "connection.properties"; //$NON-NLS-1$

	private final IProject project;

	private final CDOTransaction transaction;

	private final CDOResource sessionResource;

	private final RepositoryConfig repositoryConfig;

	public CollaborativeSession(IProject project, CDOTransaction transaction, CDOResource sessionResource,
			RepositoryConfig repositoryConfig) {
		this.project = project;
		this.transaction = transaction;
		this.sessionResource = sessionResource;
		this.repositoryConfig = repositoryConfig;
	}

	/** @return the remote representations file. */
	public CDOResource getSessionResource() {
		return sessionResource;
	}

	public void save(IProgressMonitor monitor) throws CommitException, CoreException, IOException {
		if (transaction.isDirty()) {
			transaction.commit(monitor);
		}
		Properties connection = new Properties();
		connection.setProperty("host", repositoryConfig.getHost()); //$NON-NLS-1$
		connection.setProperty("port", repositoryConfig.getPort()); //$NON-NLS-1$
		connection.setProperty("repository", repositoryConfig.getRepositoryName()); //$NON-NLS-1$
		connection.setProperty("connectionType", repositoryConfig.getConnectionType().getName()); //$NON-NLS-1$
		connection.setProperty("remotePath", sessionResource.getPath()); //$NON-NLS-1$
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		connection.store(out, "Remote representations file of this connected project"); //$NON-NLS-1$
		IFile file = project.getFile(CONNECTION_FILE);
		if (file.exists()) {
			file.setContents(new ByteArrayInputStream(out.toByteArray()), true, false, monitor);
		} else {
			file.create(new ByteArrayInputStream(out.toByteArray()), true, monitor);
		}
	}

	public void close(IProgressMonitor monitor) {
		transaction.close();
	}
}
