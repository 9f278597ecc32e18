/*
 * Adapts CDOExporter for the importer. Both constructors turn off syncOnCDOView, and doExecute
 * warns about passive update before delegating. When a view was supplied, prepareCDOView reuses
 * it; otherwise initializeCDOView opens one, at the checkout timestamp if the arguments give one,
 * and always with lock notifications off. refreshCDOViewAfterLoadAndResolve hands the current
 * cdoView to ImporterPrefetchHelper, bounded by the configured attempt limit.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.api;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.api.CDOExporter;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDOResourceLoadAnPrefetchAdapter;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.prefetch.ImporterPrefetchHelper;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.CDORepositoryHelper;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.ImporterArgumentHelper;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.util.TransactionUtil;

/**
 * A version of CDOExporter that is suited to be used inside Importer (which need some specific behaviour).
 */
public class ImporterCDOExporter extends CDOExporter{

	/**
	 * Supplies the checkout timestamp read in initializeCDOView and the refresh attempt limit read
	 * in refreshCDOViewAfterLoadAndResolve.
	 */
	protected ImporterArgumentHelper argumentHelper;

	public ImporterCDOExporter(ImporterArgumentHelper argumentHelper) {
		super();
		this.argumentHelper = argumentHelper;

		// Do not sync on the CDOView during import.
		syncOnCDOView = false;
	}

	/**
	 * Same setup as the other constructor, but the view goes to the superclass; whenever cdoView
	 * is non-null, prepareCDOView takes its reuse branch instead of calling the superclass.
	 */
	public ImporterCDOExporter(ImporterArgumentHelper argumentHelper, CDOView view) {
		super(view);
		this.argumentHelper = argumentHelper;

		syncOnCDOView = false;
	}

	@Override
	protected Map<EObject, EObject> doExecute(Set<URI> resourceURIs, CDORepositoryManager repositoryManager,
			boolean replaceExistingOnes, List<String> imagePaths, boolean overrideImages,
			Map<String, String> projectNameReplacement, IProgressMonitor monitor, Set<EObject> allRootsToCopy,
			Set<Resource> resourcesUsedAsSources) throws CoreException, CommitException {

		// Only logs a warning; the import still runs with passive update on.
		if (cdoView.getSession().options().isPassiveUpdateEnabled()) {
			CDOSiriusActivator.getDefault().log(IStatus.WARNING, "The passive update is enabled. The ImporterCDOExporter expects to have the passive update disabled. Remote changes that can occur during the import can make it fails.");
		}
		return super.doExecute(resourceURIs, repositoryManager, replaceExistingOnes, imagePaths, overrideImages,
				projectNameReplacement, monitor, allRootsToCopy, resourcesUsedAsSources);
	}

	@Override
	protected void prepareCDOView(CDORepositoryManager repositoryManager)
			throws RepositoryConnectionException {
		if (cdoView == null) {
			super.prepareCDOView(repositoryManager);
		} else {
			// Reuse the resource set of the provided CDOView
			srcResourceSet = cdoView.getResourceSet();
			// TransactionUtil returns null here when no transactional editing domain is registered
			// for that resource set.
			srcEditingDomain = TransactionUtil.getEditingDomain(srcResourceSet);
		}
	}

	@Override
	protected CDOView initializeCDOView(CDORepositoryManager repositoryManager, ResourceSet sourceResourceSet)
			throws RepositoryConnectionException {

		CDOView view = null;
		// A null timestamp falls back to the superclass view; a non-null one opens the view at
		// that instant through CDORepositoryHelper.
		if (argumentHelper.getCheckoutTimestamp() != null) {
			Instant checkoutTimestamp = argumentHelper.getCheckoutTimestamp();
			view = CDORepositoryHelper.createCDOView(repositoryManager, sourceResourceSet, checkoutTimestamp);
			// The load-and-prefetch adapter is attached only on this branch, to the new view's
			// resource set.
			CDOResourceLoadAnPrefetchAdapter.addCDOResourceLoadAndPrefetchAdapter(view.getResourceSet());
		} else {
			view = super.initializeCDOView(repositoryManager, sourceResourceSet);
		}

		// Lock notifications are disabled during import.
		view.options().setLockNotificationEnabled(false);

		return view;
	}

	protected void refreshCDOViewAfterLoadAndResolve() {
		// A new helper is built on every call, so no refresh state carries over between calls.
		new ImporterPrefetchHelper(cdoView, argumentHelper.getMaxRefreshAttemptBeforeFailure()).refresh();
	}
}
