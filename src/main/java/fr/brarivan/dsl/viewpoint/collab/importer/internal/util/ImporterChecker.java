package fr.brarivan.dsl.viewpoint.collab.importer.internal.util;

import com.google.common.collect.Iterators;

import fr.brarivan.dsl.viewpoint.collab.importer.internal.ImporterActivator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.sirius.business.internal.query.SessionDetailsReport;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

/**
 * Post-import checks on an imported project; each check is governed by flags read from
 * argumentHelper.
 */
public class ImporterChecker {

	/**
	 * The platform-dependent line separator.
	 */
	public static final String NEW_LINE = System.lineSeparator();

	protected ImporterArgumentHelper argumentHelper;

	protected ImporterFileHelper fileHelper;

	/**
	 * Constructor.
	 * 
	 * @param teamImporterArgumentHelper
	 *            the argument helper
	 * @param teamImporterFileHelper
	 *            the file helper
	 */
	public ImporterChecker(ImporterArgumentHelper teamImporterArgumentHelper, ImporterFileHelper teamImporterFileHelper) {
		this.argumentHelper = teamImporterArgumentHelper;
		this.fileHelper = teamImporterFileHelper;
	}

	/**
	 * Does nothing unless session checking was requested. The CDO URI check runs first on a
	 * separate resource set, which is unloaded again before the session itself is opened.
	 */
	public void checkSession(IProject testProject, String airdName) throws Exception {
		if (!argumentHelper.isCheckSession()) {
			return;
		}
		org.eclipse.emf.common.util.URI uri = getSessionResourceURI(testProject, airdName);
		if (uri == null) {
			// A missing .aird is logged at info level only, then reported through the exception.
			String fullMessage = "Can not find .aird file with name : " + airdName;
			ImporterActivator.logInfo(fullMessage);
			throw new IllegalStateException(fullMessage);
		}
		assertNoCDOUris(uri);
		assertSession(uri);
	}

	/**
	 * Cross referencer collecting the references to objects whose URI has the
	 * "cdo" scheme.
	 */
	public static class CdoObjectsCrossReferencer extends org.eclipse.emf.ecore.util.EcoreUtil.CrossReferencer {

		private static final long serialVersionUID = 1L;

		protected CdoObjectsCrossReferencer(ResourceSet resourceSet) {
			super(resourceSet);
		}

		/**
		 * Only references whose target URI has the "cdo" scheme are recorded. For an unresolved
		 * proxy EcoreUtil.getURI gives the proxy URI, so references still pointing into the
		 * repository are caught.
		 */
		protected boolean crossReference(EObject eObject, EReference eReference, EObject crossReferencedEObject) {

			final org.eclipse.emf.common.util.URI uri = EcoreUtil.getURI(crossReferencedEObject);
			return "cdo".equals(uri.scheme());
		}

		/**
		 * crossReference() fills the referencer and done() ends the traversal; the referencer
		 * itself is the returned map, keyed by referenced object.
		 */
		protected Map<EObject, Collection<EStructuralFeature.Setting>> findCdoUrisCrossReferences() {
			crossReference();
			done();
			return this;
		}

		public static Map<EObject, Collection<EStructuralFeature.Setting>> find(ResourceSet resourceSet) {
			return new CdoObjectsCrossReferencer(resourceSet).findCdoUrisCrossReferences();
		}
	}

	protected void assertNoCDOUris(org.eclipse.emf.common.util.URI sessionResourceURI) throws Exception {
		final Set<org.eclipse.emf.common.util.URI> cdoObjectUris = new HashSet<org.eclipse.emf.common.util.URI>();

		// Every "cdo" URI requested while resolving proxies is recorded, then resolution proceeds
		// as usual; the set holds each URI once.
		final ResourceSet noCDOResourceSet = new ResourceSetImpl() {
			@Override
			public EObject getEObject(org.eclipse.emf.common.util.URI uri, boolean loadOnDemand) {
				if ("cdo".equals(uri.scheme())) {
					cdoObjectUris.add(uri);
				}
				return super.getEObject(uri, loadOnDemand);
			}

		};

		// Loads the .aird; resolveAll then resolves every proxy in every loaded resource and loads
		// the resources they point to, with each lookup passing through getEObject above.
		noCDOResourceSet.getResource(sessionResourceURI, true);
		EcoreUtil.resolveAll(noCDOResourceSet);
		// ... so that all proxy CDO URIs have been resolved and registered in the
		// cdoObjectUris variable above...

		String cdoURIsDescription = "";
		if (!cdoObjectUris.isEmpty()) {
			// The detailed report is best effort. If building it fails, the description stays
			// empty, but the error or warning is still logged and the exception below is still
			// thrown when required.
			try {
				StringBuilder cdoURIsStringBuilder = new StringBuilder();

				cdoURIsStringBuilder.append("Imported project still contains CDO URI(s): " + cdoObjectUris + NEW_LINE);
				cdoURIsStringBuilder.append("Details about CDO URI(s):" + NEW_LINE);

				Map<EObject, Collection<EStructuralFeature.Setting>> crossReferencesMap = CdoObjectsCrossReferencer
						.find(noCDOResourceSet);

				for (Map.Entry<EObject, Collection<EStructuralFeature.Setting>> crossReferences : crossReferencesMap.entrySet()) {
					EObject cdoObject = crossReferences.getKey();
					cdoURIsStringBuilder
							.append("\t" + getEObjectDescription(cdoObject) + ", is referenced by:" + NEW_LINE);
					for (EStructuralFeature.Setting setting : crossReferences.getValue()) {
						cdoURIsStringBuilder
								.append("\t\t" + getEObjectDescription(setting.getEObject()) + " (referencing feature: "
										+ setting.getEStructuralFeature().getName() + ")" + NEW_LINE);
					}
				}
				cdoURIsDescription = cdoURIsStringBuilder.toString();
			} catch (Exception exception) {
				ImporterActivator.logError("An error occured when trying to display elements referencing CDO URIs",
						exception);
			}
			if (argumentHelper.isErrorOnInvalidCDOURI()) {
				// Generate an error
				ImporterActivator.logError(cdoURIsDescription, null);
			} else {
				// Just log the leaked CDO URIs and its referencing elements
				ImporterActivator.logWarning(cdoURIsDescription);
			}
		}

		// Resources are unloaded before the check below may throw. When errors are not requested,
		// leaked URIs only produce a warning and the method returns normally.
		cleanResourceSet(noCDOResourceSet);

		if (!cdoObjectUris.isEmpty() && argumentHelper.isErrorOnInvalidCDOURI()) {
			// Fail with an exception if we must generate a failure
			throw new IllegalStateException("CDO URIs in imported model");
		}
	}

	/**
	 * Unloads all the resources in the given ResourceSet
	 * 
	 * @param resourceSet
	 *            the resource set to clean
	 */
	protected void cleanResourceSet(final ResourceSet resourceSet) {
		if (resourceSet != null) {
			// A copy is iterated so that changes to the resource list during unloading cannot
			// disturb the loop. Resources stay in the set, only unloaded.
			final List<Resource> resources = new ArrayList<Resource>(resourceSet.getResources());
			for (final Resource resource : resources) {
				resource.unload();
			}
		}
	}

	/**
	 * @param eObject
	 *            the object to describe
	 * @return a description of the given eObject
	 */
	public String getEObjectDescription(EObject eObject) {
		if (eObject == null) {
			return "null";
		} else {
			return "Type: " + eObject.eClass().getName() + ", URI: " + EcoreUtil.getURI(eObject) + " (proxy: "
					+ eObject.eIsProxy() + ") " + eObject.toString();
		}
	}

	/**
	 * Open session on representation and check some properties
	 * 
	 * @param sessionResourceURI
	 *            URI of session resource
	 * @throws Exception
	 */
	private void assertSession(org.eclipse.emf.common.util.URI sessionResourceURI) throws Exception {
		// On any failure an open session is closed and the original exception is rethrown; errors
		// from that close are dropped so they cannot hide it. Clearing session after a successful
		// close keeps the catch block from closing it twice.
		Session session = null;
		try {

			session = SessionManager.INSTANCE.getSession(sessionResourceURI, new NullProgressMonitor());
			String sessionName = sessionResourceURI.lastSegment();
			if (session == null) {
				String fullMessage = "Can not open session : " + sessionResourceURI;
				ImporterActivator.logInfo(fullMessage);
				throw new IllegalStateException(fullMessage);
			}

			session.open(new NullProgressMonitor());
			boolean opened = session.isOpen();
			assertCondition(sessionName, opened, "is opened");

			// Details are logged before the property checks, so they are available even when a
			// check fails.
			logSessionDetails(sessionResourceURI);

			assertSession(session, sessionName);

			session.close(new NullProgressMonitor());
			boolean closed = !session.isOpen();
			assertCondition(sessionName, closed, "is closed");
			session = null;

		} catch (Exception e) {
			if (session != null && session.isOpen()) {
				try {
					session.close(new NullProgressMonitor());
					session = null;
				} catch (Exception ex) {
				}
			}
			throw e;
		}
	}

	/**
	 * Logs the details of the session stored in the given resource.
	 * 
	 * @param sessionResourceURI
	 *            URI of session resource
	 */
	private void logSessionDetails(org.eclipse.emf.common.util.URI sessionResourceURI) {
		String information = "\nSession details of " + sessionResourceURI + "\n";
		// The platform URI is turned back into a decoded workspace path, e.g.
		// platform:/resource/p/a%20b.aird gives /p/a b.aird.
		IFile airdFile = ResourcesPlugin.getWorkspace().getRoot()
				.getFile(new Path(sessionResourceURI.toPlatformString(true)));
		if (airdFile != null) {
			SessionDetailsReport sessionQuery = new SessionDetailsReport(airdFile);
			information += sessionQuery.getSessionFormattedInformation();
		}
		ImporterActivator.logInfo(information);
	}

	/**
	 * Checks some properties of an open session
	 * 
	 * @param session
	 *            Session to check
	 * @param sessionName
	 *            name of the session
	 */
	protected void assertSession(Session session, String sessionName) {
		// An open session passes only with at least one semantic resource, at least one selected
		// viewpoint and at least two semantic elements.
		int semanticResourcesSize = session.getSemanticResources().size();
		assertCondition(sessionName, semanticResourcesSize > 0, "has " + semanticResourcesSize + " semantic resources");

		Collection<Viewpoint> selectedViewpoints = session.getSelectedViewpoints(true);
		int selectedViewpointsSize = selectedViewpoints.size();
		assertCondition(sessionName, selectedViewpointsSize > 0,
				"has " + selectedViewpointsSize + " selected viewpoints");

		int semanticElementsSize = countSemanticElements(session);
		// A model made of a single root element counts 1 and fails.
		assertCondition(sessionName, semanticElementsSize > 1, "has " + semanticElementsSize + " semantic elements");

	}

	/**
	 * Asserts if a condition is true. Throws a IllegalStateException otherwise.
	 * 
	 * @param sessionName
	 *            name of the checked session
	 * @param condition
	 *            the expected condition
	 * @param message
	 *            string to display in case of error
	 */
	protected void assertCondition(String sessionName, boolean condition, String message) {
		// The message states the observed value, e.g. "has 0 semantic resources", and is used only
		// when the condition is false.
		String fullMessage = "Check session " + sessionName + " " + message;
		if (!condition) {
			throw new IllegalStateException(fullMessage);
		}

	}

	/**
	 * Count all the semantic elements of all semantic resources
	 * 
	 * @param session
	 *            Sesion to analysis
	 * @return number of semantic elements
	 */
	protected int countSemanticElements(Session session) {
		Collection<Resource> semanticResources = session.getSemanticResources();
		int nbSemanticElements = 0;
		for (Resource resource : semanticResources) {
			TreeIterator<EObject> treeIterator = resource.getAllContents();
			// Iterators.size consumes the iterator; getAllContents covers all nested elements,
			// roots included, so a root with two children counts 3.
			int nbElementsInResoure = Iterators.size(treeIterator);
			nbSemanticElements += nbElementsInResoure;
		}
		return nbSemanticElements;
	}

	/**
	 * Get session resource's URI
	 * 
	 * @param archivesProject
	 *            Archive project
	 * @param airdName
	 *            Name of .aird
	 * @return URI of session resource
	 */
	protected org.eclipse.emf.common.util.URI getSessionResourceURI(IProject archivesProject, String airdName) {
		// When several files share the name, only the one returned first is checked.
		IFile airdFile = ImporterFileHelper.findFirstFileWithName(archivesProject, airdName);
		if (airdFile == null) {
			return null;
		}
		// Path segments are encoded, e.g. /p/a b.aird gives platform:/resource/p/a%20b.aird.
		org.eclipse.emf.common.util.URI uri = org.eclipse.emf.common.util.URI
				.createPlatformResourceURI(airdFile.getFullPath().toString(), true);
		return uri;
	}

	/**
	 * Check the zip file size
	 * 
	 * @param zipFile
	 *            the zip file
	 * @param minSize
	 *            the expected min size
	 * @throws IllegalStateException
	 * 
	 */
	public static void checkSize(File zipFile, int minSize) throws IllegalStateException {
		// Size is compared in KiB as a fraction, while the log truncates it: 2,560 bytes is 2.5,
		// logged as 2, passes minSize 2 and fails minSize 3. A negative minSize disables the
		// check. A missing file has length 0 and fails any minSize above 0.
		double size = zipFile.length() / 1024.0;
		ImporterActivator.logInfo(zipFile.toString() + " size is " + (int) size + " Ko");
		if (minSize > -1 && size < minSize) {
			throw new IllegalStateException(zipFile.toString() + " size is smaller than " + minSize + " Ko");
		}
	}

}
