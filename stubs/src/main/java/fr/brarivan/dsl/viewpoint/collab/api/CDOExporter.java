// Stand-in for the collaboration platform's repository-to-workspace exporter.
package fr.brarivan.dsl.viewpoint.collab.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.eresource.CDOBinaryResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.eresource.CDOResourceNode;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * Copies repository resources, every resource they reference and the images of their projects into the
 * local workspace, at their repository path, with the references kept between the copies.
 */
public class CDOExporter extends AbstractImporterExporter {

	/** Wait until the view shows the last commit of the session before reading. */
	protected boolean syncOnCDOView = true;

	protected CDOView cdoView;

	protected ResourceSet srcResourceSet;

	protected EditingDomain srcEditingDomain;

	/** The decoded workspace paths written by the last export. */
	protected Set<String> exportedPaths = new LinkedHashSet<>();

	/** The images copied with {@link ImportExportImageMode#ALL} that no model references. */
	protected Set<String> imagesNotReferencedFromModel = new LinkedHashSet<>();

	public CDOExporter() {
	}

	public CDOExporter(CDOView cdoView) {
		this.cdoView = cdoView;
	}

	/**
	 * @return the decoded workspace paths written, e.g. "/Project/dir/file".
	 */
	public Set<String> exportResourcesFromRepository(Set<URI> resourceURIs, CDORepositoryManager repositoryManager,
			boolean replaceExistingOnes, ImportExportImageMode imageMode, Map<String, String> projectNameReplacement,
			IProgressMonitor monitor) throws RepositoryConnectionException, CoreException {
		boolean ownView = cdoView == null;
		prepareCDOView(repositoryManager);
		try {
			for (URI uri : resourceURIs) {
				srcResourceSet.getResource(uri, true);
			}
			EcoreUtil.resolveAll(srcResourceSet);
			refreshCDOViewAfterLoadAndResolve();

			Set<Resource> resourcesUsedAsSources = srcResourceSet.getResources().stream()
					.filter(resource -> "cdo".equals(resource.getURI().scheme()) && !"/".equals(getPath(resource.getURI()))).collect(Collectors.toCollection(LinkedHashSet::new)); //$NON-NLS-1$
			Set<EObject> allRootsToCopy = new LinkedHashSet<>();
			resourcesUsedAsSources.forEach(resource -> allRootsToCopy.addAll(resource.getContents()));

			Set<String> usedImages = new LinkedHashSet<>();
			allRootsToCopy.forEach(root -> root.eAllContents().forEachRemaining(object -> usedImages.addAll(getImagePaths(object))));
			allRootsToCopy.forEach(root -> usedImages.addAll(getImagePaths(root)));
			List<String> imagePaths = new ArrayList<>();
			imagesNotReferencedFromModel.clear();
			if (imageMode == ImportExportImageMode.USED) {
				imagePaths.addAll(usedImages);
			} else if (imageMode == ImportExportImageMode.ALL) {
				imagePaths.addAll(usedImages);
				for (URI uri : resourceURIs) {
					collectImages(cdoView.getResourceNode(getPath(uri).substring(0, getPath(uri).indexOf('/', 1))), imagePaths);
				}
				imagePaths.stream().filter(image -> !usedImages.contains(image))
						.forEach(image -> imagesNotReferencedFromModel.add(URI.decode(replaceProjectName(image, projectNameReplacement))));
			}
			exportedPaths.clear();
			doExecute(resourceURIs, repositoryManager, replaceExistingOnes, imagePaths, replaceExistingOnes,
					projectNameReplacement, monitor, allRootsToCopy, resourcesUsedAsSources);
			return exportedPaths;
		} catch (CommitException e) {
			throw new CoreException(Status.error(e.getMessage(), e));
		} finally {
			if (ownView) {
				cdoView.close();
				cdoView = null;
			}
		}
	}

	public Collection<String> getExportedWorkspaceImagesNotReferencedFromModel() {
		return imagesNotReferencedFromModel;
	}

	protected void prepareCDOView(CDORepositoryManager repositoryManager) throws RepositoryConnectionException {
		cdoView = initializeCDOView(repositoryManager, new ResourceSetImpl());
		srcResourceSet = cdoView.getResourceSet();
		srcEditingDomain = new AdapterFactoryEditingDomain(null, null, srcResourceSet);
	}

	/**
	 * @return a read-only view of the repository head on the resource set.
	 */
	protected CDOView initializeCDOView(CDORepositoryManager repositoryManager, ResourceSet sourceResourceSet)
			throws RepositoryConnectionException {
		if (repositoryManager.getCurrentCDOSession() == null) {
			repositoryManager.testSessionConfiguration();
		}
		CDOView view = repositoryManager.getCurrentCDOSession().openView(sourceResourceSet);
		if (syncOnCDOView) {
			view.waitForUpdate(view.getSession().getLastUpdateTime());
		}
		CDOResourceLoadAnPrefetchAdapter.addCDOResourceLoadAndPrefetchAdapter(sourceResourceSet);
		return view;
	}

	protected void refreshCDOViewAfterLoadAndResolve() {
	}

	/**
	 * Writes the copies of the source resources and the images into the workspace.
	 * 
	 * @return the copies of the objects
	 */
	protected Map<EObject, EObject> doExecute(Set<URI> resourceURIs, CDORepositoryManager repositoryManager,
			boolean replaceExistingOnes, List<String> imagePaths, boolean overrideImages,
			Map<String, String> projectNameReplacement, IProgressMonitor monitor, Set<EObject> allRootsToCopy,
			Set<Resource> resourcesUsedAsSources) throws CoreException, CommitException {
		ResourceSet targetResourceSet = new ResourceSetImpl();
		EcoreUtil.Copier copier = new EcoreUtil.Copier();
		List<Resource> targets = new ArrayList<>();
		for (Resource source : resourcesUsedAsSources) {
			IFile file = getLocalFile(replaceProjectName(getPath(source.getURI()), projectNameReplacement));
			if (file.exists() && !replaceExistingOnes) {
				continue;
			}
			Resource target = targetResourceSet.createResource(URI.createPlatformResourceURI(file.getFullPath().toString(), true));
			target.getContents().addAll(copier.copyAll(source.getContents().stream()
					.filter(allRootsToCopy::contains).collect(Collectors.toList())));
			targets.add(target);
		}
		copier.copyReferences();
		for (Resource target : targets) {
			try {
				target.save(Collections.emptyMap());
			} catch (IOException e) {
				throw new CoreException(Status.error("Unable to write " + target.getURI(), e)); //$NON-NLS-1$
			}
			exportedPaths.add(URI.decode(target.getURI().toPlatformString(false)));
		}
		for (String image : imagePaths) {
			IFile file = getLocalFile(replaceProjectName(image, projectNameReplacement));
			if (!file.exists() || overrideImages) {
				try (InputStream in = cdoView.getBinaryResource(image).getContents().getContents()) {
					if (file.exists()) {
						file.setContents(in, true, false, monitor);
					} else {
						file.create(in, true, monitor);
					}
				} catch (IOException e) {
					throw new CoreException(Status.error("Unable to write " + file, e)); //$NON-NLS-1$
				}
				exportedPaths.add(file.getFullPath().toString());
			}
		}
		return copier;
	}

	/** The images (binary resources) below a node of the repository. */
	private static void collectImages(CDOResourceNode node, List<String> imagePaths) {
		if (node instanceof CDOResourceFolder) {
			((CDOResourceFolder) node).getNodes().forEach(child -> collectImages(child, imagePaths));
		} else if (node instanceof CDOBinaryResource && IMAGE_EXTENSIONS.contains(extension(node.getPath()))
				&& !imagePaths.contains(node.getPath())) {
			imagePaths.add(node.getPath());
		}
	}

	/** The repository paths of the images that the string attributes of the object name. */
	private Set<String> getImagePaths(EObject object) {
		Set<String> images = new LinkedHashSet<>();
		for (EAttribute attribute : object.eClass().getEAllAttributes()) {
			Object value = object.eGet(attribute);
			for (Object item : value instanceof Collection ? (Collection<?>) value : Collections.singleton(value)) {
				if (item instanceof String && IMAGE_EXTENSIONS.contains(extension((String) item))) {
					String path = URI.createPlatformResourceURI((String) item, true).toPlatformString(false);
					if (cdoView.hasResource(path) && cdoView.getResourceNode(path) instanceof CDOBinaryResource) {
						images.add(path);
					}
				}
			}
		}
		return images;
	}

	private static String extension(String path) {
		return path.substring(path.lastIndexOf('.') + 1).toLowerCase();
	}

	/** The repository path of a cdo: URI, e.g. "/Project/dir/file". */
	private static String getPath(URI uri) {
		return uri.path() == null || uri.path().isEmpty() ? "/" : uri.path(); //$NON-NLS-1$
	}

	/** The workspace file of an encoded workspace path; its project and folders are created. */
	private static IFile getLocalFile(String encodedPath) throws CoreException {
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(URI.decode(encodedPath)));
		IProject project = file.getProject();
		if (!project.exists()) {
			project.create(null);
		}
		if (!project.isOpen()) {
			project.open(null);
		}
		for (int i = 2; i < file.getFullPath().segmentCount(); i++) {
			IFolder folder = ResourcesPlugin.getWorkspace().getRoot().getFolder(file.getFullPath().uptoSegment(i));
			if (!folder.exists()) {
				folder.create(true, true, null);
			}
		}
		return file;
	}
}
