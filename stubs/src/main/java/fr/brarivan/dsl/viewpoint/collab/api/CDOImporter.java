// Stand-in for the collaboration platform's workspace-to-repository importer.
package fr.brarivan.dsl.viewpoint.collab.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Copies local resources into the repository.
 */
public class CDOImporter extends AbstractImporterExporter {

	public Set<String> importLocalFilesIntoRepository(Set<URI> resourceURIs, CDORepositoryManager repositoryManager,
			boolean replaceExistingOnes, boolean includeReferencedResources, List<String> imagePaths,
			boolean overrideImages, Map<String, String> projectNameReplacement, IProgressMonitor monitor)
			throws RepositoryConnectionException, CommitException, CoreException {
		throw new UnsupportedOperationException("The project import into the repository is not available yet."); //$NON-NLS-1$
	}

	/**
	 * @return the repository path of a local resource: its workspace path.
	 */
	public static String getCDOPathFromLocalResourceURI(URI uri) {
		return uri.isPlatformResource() ? uri.toPlatformString(false) : uri.path();
	}

	protected void findAdditionalResourcesFromResourceSet(ResourceSet sourceResourceSet, Set<EObject> allRootsToCopy,
			Collection<Resource> resourcesUsedAsSources) {
	}
}
