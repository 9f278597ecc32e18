// Stand-in for the collaboration platform's workspace-to-repository importer.
package fr.brarivan.dsl.viewpoint.collab.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.cdo.common.lob.CDOBlob;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Copies local resources, the resources they reference and the images their models name by workspace
 * path into the repository, at their workspace path, in one commit.
 */
public class CDOImporter extends AbstractImporterExporter {

	/**
	 * @return the repository paths written.
	 */
	public Set<String> importLocalFilesIntoRepository(Set<URI> resourceURIs, CDORepositoryManager repositoryManager,
			boolean replaceExistingOnes, boolean includeReferencedResources, List<String> imagePaths,
			boolean overrideImages, Map<String, String> projectNameReplacement, IProgressMonitor monitor)
			throws RepositoryConnectionException, CommitException, CoreException {
		ResourceSet sourceResourceSet = new ResourceSetImpl();
		Collection<Resource> resourcesUsedAsSources = new LinkedHashSet<>();
		for (URI uri : resourceURIs) {
			resourcesUsedAsSources.add(sourceResourceSet.getResource(toWorkspaceURI(uri), true));
		}
		if (includeReferencedResources) {
			EcoreUtil.resolveAll(sourceResourceSet);
		}
		Set<EObject> allRootsToCopy = new LinkedHashSet<>();
		sourceResourceSet.getResources().forEach(resource -> allRootsToCopy.addAll(resource.getContents()));
		findAdditionalResourcesFromResourceSet(sourceResourceSet, allRootsToCopy, resourcesUsedAsSources);

		Set<String> written = new LinkedHashSet<>();
		CDOTransaction transaction = repositoryManager.getOrCreateTransaction(new ResourceSetImpl(), Optional.empty(),
				Collections.emptyMap());
		try {
			Map<EObject, EObject> existingObjects = new HashMap<>();
			EcoreUtil.Copier copier = new EcoreUtil.Copier() {
				private static final long serialVersionUID = 1L;

				@Override
				public EObject get(Object original) {
					EObject copy = super.get(original);
					return copy != null ? copy : existingObjects.get(original);
				}
			};
			List<Resource> toCopy = new ArrayList<>();
			for (Resource source : resourcesUsedAsSources) {
				String path = getRemotePath(source.getURI(), projectNameReplacement);
				if (transaction.hasResource(path) && !replaceExistingOnes) {
					// kept as it is on the repository: references go to its objects
					CDOResource existing = transaction.getResource(path);
					source.getAllContents().forEachRemaining(
							object -> existingObjects.put(object, existing.getEObject(source.getURIFragment(object))));
				} else {
					toCopy.add(source);
				}
			}
			for (Resource source : toCopy) {
				String path = getRemotePath(source.getURI(), projectNameReplacement);
				CDOResource target = transaction.getOrCreateResource(path);
				target.getContents().clear();
				target.getContents().addAll(copier.copyAll(source.getContents()));
				written.add(path);
			}
			copier.copyReferences();

			Set<String> images = new LinkedHashSet<>(imagePaths);
			toCopy.forEach(source -> source.getAllContents().forEachRemaining(object -> images.addAll(getImagePaths(object))));
			for (String image : images) {
				String path = getRemotePath(URI.createPlatformResourceURI(image, true), projectNameReplacement);
				if (!transaction.hasResource(path) || overrideImages) {
					IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(image));
					try (InputStream in = file.getContents()) {
						transaction.getOrCreateBinaryResource(path).setContents(new CDOBlob(in));
					} catch (IOException e) {
						throw new RepositoryConnectionException("Unable to send the image " + image, e); //$NON-NLS-1$
					}
					written.add(path);
				}
			}
			transaction.setCommitComment(commitComment);
			transaction.commit(monitor);
		} finally {
			transaction.close();
		}
		return written;
	}

	/**
	 * @return the workspace paths of existing image files that the string attributes of the object name.
	 */
	private static Set<String> getImagePaths(EObject object) {
		Set<String> images = new LinkedHashSet<>();
		for (EAttribute attribute : object.eClass().getEAllAttributes()) {
			Object value = object.eGet(attribute);
			for (Object item : value instanceof Collection ? (Collection<?>) value : Collections.singleton(value)) {
				if (item instanceof String && ((String) item).startsWith("/") && ((String) item).indexOf('/', 1) > 0) { //$NON-NLS-1$
					IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path((String) item));
					if (IMAGE_EXTENSIONS.contains(String.valueOf(file.getFileExtension()).toLowerCase()) && file.exists()) {
						images.add(file.getFullPath().toString());
					}
				}
			}
		}
		return images;
	}

	private static String getRemotePath(URI uri, Map<String, String> projectNameReplacement) {
		return replaceProjectName(getCDOPathFromLocalResourceURI(uri), projectNameReplacement);
	}

	/**
	 * @return the platform URI of a file in a workspace project, else the URI itself.
	 */
	private static URI toWorkspaceURI(URI uri) {
		if (uri.isFile()) {
			IPath location = new Path(uri.toFileString());
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				if (project.getLocation() != null && project.getLocation().isPrefixOf(location)) {
					return URI.createPlatformResourceURI(
							project.getFullPath().append(location.makeRelativeTo(project.getLocation())).toString(), true);
				}
			}
		}
		return uri;
	}

	/**
	 * @return the repository path of a local resource: its encoded workspace path, e.g. "/My%20Project/dir/file".
	 */
	public static String getCDOPathFromLocalResourceURI(URI uri) {
		URI workspaceURI = toWorkspaceURI(uri);
		return workspaceURI.isPlatformResource() ? workspaceURI.toPlatformString(false) : workspaceURI.path();
	}

	protected void findAdditionalResourcesFromResourceSet(ResourceSet sourceResourceSet, Set<EObject> allRootsToCopy,
			Collection<Resource> resourcesUsedAsSources) {
	}
}
