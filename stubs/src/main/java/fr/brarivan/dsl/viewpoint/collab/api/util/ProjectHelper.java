// Stand-in for the collaboration platform's project helper.
package fr.brarivan.dsl.viewpoint.collab.api.util;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;

import java.util.Collection;
import java.util.Optional;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Creates and deletes the local projects of connected projects.
 */
public final class ProjectHelper {

	private ProjectHelper() {
	}

	/**
	 * Creates and opens the project with the natures when it is missing.
	 * 
	 * @return whether the project existed
	 */
	public static boolean ensureLocalProjectExists(String projectName, Collection<String> natureIDs,
			Optional<IPath> location, IProgressMonitor monitor) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (project.exists()) {
			if (!project.isOpen()) {
				project.open(monitor);
			}
			return true;
		}
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(projectName);
		location.ifPresent(description::setLocation);
		description.setNatureIds(natureIDs.toArray(new String[0]));
		project.create(description, monitor);
		project.open(monitor);
		return false;
	}

	/**
	 * Removes what the run created: the project when it did not exist before, else its connection record.
	 */
	public static void deleteCreatedProject(IProgressMonitor monitor, String projectName, boolean projectExistedAlready,
			CollaborativeSession session, Object unused1, Object unused2, CDORepositoryManager repositoryManager)
			throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (!projectExistedAlready) {
			project.delete(true, true, monitor);
		} else if (project.getFile(CollaborativeSession.CONNECTION_FILE).exists()) {
			project.getFile(CollaborativeSession.CONNECTION_FILE).delete(true, monitor);
		}
	}
}
