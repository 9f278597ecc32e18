// Stand-in for the collaboration platform's repository-to-workspace exporter.
package fr.brarivan.dsl.viewpoint.collab.api;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * Copies repository resources into the local workspace.
 */
public class CDOExporter extends AbstractImporterExporter {

	protected boolean syncOnCDOView = true;

	protected CDOView cdoView;

	protected ResourceSet srcResourceSet;

	protected EditingDomain srcEditingDomain;

	protected Set<String> imagesNotReferencedFromModel = new LinkedHashSet<>();

	public CDOExporter() {
	}

	public CDOExporter(CDOView cdoView) {
		this.cdoView = cdoView;
	}

	public Set<String> exportResourcesFromRepository(Set<URI> resourceURIs, CDORepositoryManager repositoryManager,
			boolean replaceExistingOnes, ImportExportImageMode imageMode, Map<String, String> projectNameReplacement,
			IProgressMonitor monitor) throws RepositoryConnectionException, CoreException {
		throw new UnsupportedOperationException("The project export from the repository is not available yet."); //$NON-NLS-1$
	}

	public Collection<String> getExportedWorkspaceImagesNotReferencedFromModel() {
		return imagesNotReferencedFromModel;
	}

	protected void prepareCDOView(CDORepositoryManager repositoryManager) throws RepositoryConnectionException {
	}

	protected CDOView initializeCDOView(CDORepositoryManager repositoryManager, ResourceSet sourceResourceSet)
			throws RepositoryConnectionException {
		return cdoView;
	}

	protected void refreshCDOViewAfterLoadAndResolve() {
	}

	protected Map<EObject, EObject> doExecute(Set<URI> resourceURIs, CDORepositoryManager repositoryManager,
			boolean replaceExistingOnes, List<String> imagePaths, boolean overrideImages,
			Map<String, String> projectNameReplacement, IProgressMonitor monitor, Set<EObject> allRootsToCopy,
			Set<Resource> resourcesUsedAsSources) throws CoreException, CommitException {
		throw new UnsupportedOperationException("The project export from the repository is not available yet."); //$NON-NLS-1$
	}
}
