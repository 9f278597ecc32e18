package fr.brarivan.dsl.viewpoint.collab.importer.internal.util;

import com.google.common.io.Files;

import fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.ActivityMetadataExport;
import fr.brarivan.dsl.viewpoint.collab.activity.model.api.activitymetadata.ActivityMetadataToJsonTransformer;
import fr.brarivan.dsl.viewpoint.collab.activity.model.api.activitymetadata.ActivityMetadataToTextTransformer;
import fr.brarivan.dsl.viewpoint.collab.activity.model.api.activitymetadata.CommitMetadataExporter;
import fr.brarivan.dsl.viewpoint.collab.activity.model.api.activitymetadata.SquashingCdoCommitMetadataExporter;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.api.activity.CDOCommitMetadataExporter;
import fr.brarivan.dsl.viewpoint.collab.importer.api.ImporterCDOExporter;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.ImporterActivator;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.ImporterApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.eresource.CDOResourceNode;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

/**
 * Helper for reading .aird resources and commit history from the CDO repository. The inherited
 * argumentHelper is always an ImporterArgumentHelper because the constructor only accepts one, and
 * every cast in this class depends on that.
 */
public class ImporterCDOHelper extends CDORepositoryHelper {

	/**
	 * Selects both the commit-history file returned by ImporterFileHelper and the writer used in
	 * serializeMetadataExport.
	 */
	public static enum SerializationMode {
		MODEL, TEXT, JSON;
	}

	/**
	 * The platform-dependent line separator.
	 */
	public static final String NEW_LINE = System.lineSeparator();

	/**
	 * Constructor.
	 * 
	 * @param argumentHelper
	 *            ArgumentHelper
	 */
	public ImporterCDOHelper(ImporterArgumentHelper argumentHelper) {
		super(argumentHelper);
	}

	/**
	 * Takes the first path segment as the project name, or an empty string when the resource sits
	 * directly under the root: "/proj/main.aird" gives "proj", "/main.aird" gives "".
	 */
	public String getProjectName(CDOResource resource) {
		String remotePath = resource.getPath();
		Path path = new Path(remotePath);
		String projectName = null;
		if (path.segmentCount() == 1) {
			projectName = "";
		} else {
			projectName = path.segment(0);
		}
		return projectName;
	}

	/**
	 * Returns the resource's own name with its extension, not a project name.
	 */
	public String getAirdName(CDOResource resource) {
		return resource.getName();
	}

	/**
	 * Walks the whole view from its root resource, so the result lists every .aird reachable
	 * through folders, in depth-first order.
	 */
	public Collection<CDOResource> getAirdCDOResources() {
		Collection<CDOResource> resources = new ArrayList<CDOResource>();
		collectAirdCDOResources(resources, cdoView);
		return resources;
	}

	/**
	 * The three type checks are not exclusive, so an object matching several is handled by each.
	 * Objects of any other type are ignored.
	 */
	protected void collectAirdCDOResources(Collection<CDOResource> resources,
			Object object) {
		if (object instanceof CDOView) {
			for (Object childObject : ((CDOView) object).getRootResource()
					.getContents()) {
				collectAirdCDOResources(resources, childObject);
			}
		}
		if (object instanceof CDOResourceFolder) {
			CDOResourceFolder cdoResourceFolder = (CDOResourceFolder) object;
			// A folder named ".representations" is skipped together with everything beneath it.
			if (!".representations".equals(cdoResourceFolder.getName())) {
				for (CDOResourceNode childObject : cdoResourceFolder
						.getNodes()) {
					collectAirdCDOResources(resources, childObject);
				}
			}
		}
		if (object instanceof CDOResource) {
			CDOResource cdoResource = (CDOResource) object;
			// Only the suffix "aird" is tested, without the dot.
			if (cdoResource.getName().endsWith("aird")) {
				resources.add(cdoResource);
			}
		}
	}

	/**
	 * Import a given project from CDO.
	 * 
	 * @param remoteProjectName
	 *            The name of the remote CDO project to import.
	 * @param localProjectName
	 *            The name of the destination local project.
	 * @param resource
	 *            the CDOResource corresponding to the .aird file of the project.
	 * @return a map where keys describe what has been imported, and values are
	 *         collections of paths of the corresponding imported elements.
	 * @throws RepositoryConnectionException
	 * @throws CoreException
	 */
	public Map<String, Collection<String>> importProject(
			String remoteProjectName, String localProjectName,
			CDOResource resource)
					throws RepositoryConnectionException, CoreException {

		// Insertion order keeps the "used by the project" entry ahead of the optional second
		// entry.
		Map<String, Collection<String>> result = new LinkedHashMap<>();

		// The .aird URI goes in first; the set keeps that order and drops duplicates that
		// subclasses add.
		Set<org.eclipse.emf.common.util.URI> resourceURIs = new LinkedHashSet<>();
		org.eclipse.emf.common.util.URI resourceURI = resource.getURI();
		resourceURIs.add(resourceURI);
		collectAdditionalResources(resource, resourceURIs);

		// The local name is encoded as a URI fragment, e.g. "my project" becomes "my%20project";
		// existing %XX escapes are kept as they are.
		Map<String, String> remoteToLocalProjectNameMapping = Collections.singletonMap(remoteProjectName,
				org.eclipse.emf.common.util.URI.encodeFragment(localProjectName, true));
		ImporterCDOExporter importer = createImporter();
		importer.setCommitComment("[Import][Application] Remote project " + remoteProjectName + " into local project "
				+ localProjectName);
		Set<String> exportResourcesFromRepository = importer.exportResourcesFromRepository(resourceURIs,
				repositoryManager, true, ((ImporterArgumentHelper) argumentHelper).getImportImageMode(),
				remoteToLocalProjectNameMapping, new NullProgressMonitor());

		// Separate the resources used by the project from the images not referenced from the model
		Collection<String> importedViaAll = importer.getExportedWorkspaceImagesNotReferencedFromModel();
		// A path reported in both collections is placed only under "Other imported resources", so
		// each path appears under one key at most.
		Collection<String> resourcesUsedByProject = exportResourcesFromRepository.stream()
				.filter(resourcePath -> !importedViaAll.contains(resourcePath))
				.collect(Collectors.toCollection(LinkedHashSet::new));
		// This entry is always present, possibly with an empty collection; the second is added
		// only when non-empty.
		result.put("Resources used by the project " + localProjectName + ":", resourcesUsedByProject);
		if (!importedViaAll.isEmpty()) {
			result.put("Other imported resources (eg. images discovered with -importImages ALL "
					+ "but not referenced from diagrams or Rich Text descriptions of the current projet):",
					importedViaAll);
		}

		return result;
	}

	/**
	 * @return a new {@link ImporterCDOExporter}.
	 */
	protected ImporterCDOExporter createImporter() {
		return new ImporterCDOExporter((ImporterArgumentHelper) argumentHelper);
	}

	/**
	 * Subclasses can override this method to collect additional resources to
	 * collect during an import.
	 * 
	 * @param resource
	 *            the importer resource (i.e. mainly the .aird representation
	 *            one)
	 * @param resourceURIs
	 *            the URIs of the resources that can be already added
	 */
	protected void collectAdditionalResources(CDOResource resource, Set<org.eclipse.emf.common.util.URI> resourceURIs) {
		// Nothing by default.
	}

	/**
	 * Calls
	 * {@link SquashingCdoCommitMetadataExporter}/{@link CDOCommitMetadataExporter}#
	 * export. Stores the metadata that have been exported from the commit
	 * history of the CDO repository into files as a model and, if requested,
	 * in text or JSON format.
	 * 
	 * @return the combined status of the serializations.
	 */
	public IStatus importCommitHistory() {
		CDOSession cdoSession = cdoView.getSession();

		CommitMetadataExporter exporter = new CDOCommitMetadataExporter();
		// The squashing exporter wraps the plain one rather than replacing it.
		if (((ImporterArgumentHelper) argumentHelper).isSquashCommitHistory()) {
			exporter = new SquashingCdoCommitMetadataExporter(exporter);
		}

		ActivityMetadataExport metadataExport = null;

		final boolean fromStart = ((ImporterArgumentHelper) argumentHelper).getFromTimestamp() == null;
		// Instant.EPOCH as the end time is read as "up to head", the same as no end time, so it
		// can never act as an actual bound. The start time gets no such treatment.
		final boolean toEnd = ((ImporterArgumentHelper) argumentHelper).getToTimestamp() == null
				|| Instant.EPOCH.equals(((ImporterArgumentHelper) argumentHelper).getToTimestamp());

		boolean includeChanges = ((ImporterArgumentHelper) argumentHelper).isIncludeCommitHistoryChanges();
		boolean computeImpactedRepresentations = ((ImporterArgumentHelper) argumentHelper)
				.isComputeImpactedRepresentationForCommitHistoryChanges();
		// Each combination of open or bounded ends maps to its own exporter call.
		if (fromStart && toEnd) {
			metadataExport = exporter.exportAll(cdoSession, includeChanges, computeImpactedRepresentations);
		} else if (fromStart && !toEnd) {
			metadataExport = exporter.exportTo(cdoSession, ((ImporterArgumentHelper) argumentHelper).getToTimestamp(),
					includeChanges, computeImpactedRepresentations);
		} else if (!fromStart && toEnd) {
			metadataExport = exporter.exportToHead(cdoSession,
					((ImporterArgumentHelper) argumentHelper).getFromTimestamp(), includeChanges,
					computeImpactedRepresentations);
		} else {
			metadataExport = exporter.export(cdoSession, ((ImporterArgumentHelper) argumentHelper).getFromTimestamp(),
					((ImporterArgumentHelper) argumentHelper).getToTimestamp(), includeChanges,
					computeImpactedRepresentations);
		}

		// Serialize the result of the export
		return serializeMetadataExport(metadataExport);
	}

	/**
	 * Serialize the commit history metadata export to different files in
	 * multiple forms (model, text, JSON).
	 * 
	 * @param metadataExport
	 *            the commit history metadata export
	 * 
	 * @return the combined status of the serializations.
	 */
	private IStatus serializeMetadataExport(ActivityMetadataExport metadataExport) {
		List<IStatus> statuses = new ArrayList<>();

		// Serialize the commit history metadata export as a model
		File commitHistoryModelFile = ImporterFileHelper.getCommitHistoryFile(SerializationMode.MODEL,
				(ImporterArgumentHelper) argumentHelper);
		// The model file is always written; JSON and text only when requested. Each write reports
		// failure through its status instead of throwing, so one failed file does not stop the
		// others.
		IStatus toModelFileStatus = serializeMetadataExport(metadataExport, commitHistoryModelFile, SerializationMode.MODEL);
		statuses.add(toModelFileStatus);

		// Export commit history as JSON
		if (((ImporterArgumentHelper) argumentHelper).isImportCommitHistoryAsJsonFile()) {
			File commitHistoryJsonFile = ImporterFileHelper.getCommitHistoryFile(SerializationMode.JSON,
					(ImporterArgumentHelper) argumentHelper);
			IStatus toJsonFileStatus = serializeMetadataExport(metadataExport, commitHistoryJsonFile, SerializationMode.JSON);
			statuses.add(toJsonFileStatus);
		}

		// Export commit history as pretty print to file
		if (((ImporterArgumentHelper) argumentHelper).isImportCommitHistoryAsTextFile()) {
			File commitHistoryTextFile = ImporterFileHelper.getCommitHistoryFile(SerializationMode.TEXT,
					(ImporterArgumentHelper) argumentHelper);
			IStatus toTextFileStatus = serializeMetadataExport(metadataExport, commitHistoryTextFile, SerializationMode.TEXT);
			statuses.add(toTextFileStatus);
		}

		// OK statuses are passed along too, one per file written.
		return ImporterApplication.combineStatus(statuses);
	}

	/**
	 * Serialize the commit history metadata export to the given file in the
	 * given form (model, text or JSON).
	 * 
	 * @param metadataExport
	 *            the commit history metadata export
	 * @param commitHistoryFile
	 *            the Commit History file
	 * @param serializationMode
	 *            the mode to use to serialize the metadata export
	 * 
	 * @return OK, or an error status if the file could not be written.
	 */
	private static IStatus serializeMetadataExport(ActivityMetadataExport metadataExport, File commitHistoryFile,
			SerializationMode serializationMode) {

		// Only IOException becomes an error status; any other exception reaches the caller.
		try {
			if (serializationMode == SerializationMode.TEXT) {

				ActivityMetadataToTextTransformer prettyPrinter = new ActivityMetadataToTextTransformer();
				String prettyPrint = prettyPrinter.toText(metadataExport);

				// Guava's Files.write replaces any existing content of the file.
				Files.write(prettyPrint, commitHistoryFile, StandardCharsets.UTF_8);

			} else if (serializationMode == SerializationMode.JSON) {
				ActivityMetadataToJsonTransformer prettyPrinter = new ActivityMetadataToJsonTransformer();
				String prettyPrint = prettyPrinter.toJson(metadataExport);

				Files.write(prettyPrint, commitHistoryFile, StandardCharsets.UTF_8);
			} else {
				// Serialize as model
				org.eclipse.emf.common.util.URI commitHistoryFileURI = org.eclipse.emf.common.util.URI
						.createFileURI(commitHistoryFile.getAbsolutePath());
				// A fresh resource set per call; the resource type comes from the file extension
				// through the registered resource factories.
				Resource commitHistoryResource = new ResourceSetImpl().createResource(commitHistoryFileURI);
				// Adding the export as a root attaches it to this resource, and it stays attached
				// after this method returns.
				commitHistoryResource.getContents().add(metadataExport);
				// Saved with default options.
				commitHistoryResource.save(Collections.EMPTY_MAP);
			}
		} catch (IOException e) {
			return ImporterActivator.createErrorStatus(e.getMessage(), e);
		}
		return Status.OK_STATUS;

	}

}
