/*
 * Refreshes the session behind a CDO view and keeps prefetching the containment trees of objects
 * whose containment references changed remotely, until no such object is left or a bounded number
 * of rounds has passed. An ImporterPrefetchListener attached to the view collects the changed
 * objects during each session refresh. The collected objects are then moved into a local set,
 * prefetched, and the session is refreshed again. If the bound is reached while objects are still
 * pending, a TeamImporterRefreshException is thrown.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.internal.prefetch;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.view.CDOView;

public class ImporterPrefetchHelper {
	
	private static final String TOO_MUCH_REMOTE_CHANGES_WARNING_MESSAGE = "The number of refresh attempt reached its max value and there also remain objects to prefetch.\n" //$NON-NLS-1$
			+ "The import has been stopped because too much modifications have occurred during it.\n" //$NON-NLS-1$
			+ "This prevented from having a clean state of the projects."; //$NON-NLS-1$
	
	private CDOView cdoView;
	
	private int maxRefreshAttemptBeforeFailure;
	
	public ImporterPrefetchHelper(CDOView cdoView, int maxRefreshAttemptBeforeFailure) {
		this.cdoView = cdoView;
		this.maxRefreshAttemptBeforeFailure = maxRefreshAttemptBeforeFailure;
	}
	
	public void refresh() {
		int refreshAttemptBeforeFailure = 0;
		
		ImporterPrefetchListener prefetchListener = new ImporterPrefetchListener();
		cdoView.addListener(prefetchListener);
		
		Set<CDOObject> objectsToPrefetch = new LinkedHashSet<CDOObject>();
		
		try {
			handleCDOSessionRefresh(prefetchListener, objectsToPrefetch);
			
			// One refresh always runs, then at most maxRefreshAttemptBeforeFailure
			// prefetch-and-refresh rounds. With a max of 3, a set that is still non-empty after
			// the third round fails. With a max of 0 the loop never runs, so any object collected
			// by the first refresh fails.
			while (!objectsToPrefetch.isEmpty() && refreshAttemptBeforeFailure < maxRefreshAttemptBeforeFailure) {
				handlePrefetch(objectsToPrefetch);
				handleCDOSessionRefresh(prefetchListener, objectsToPrefetch);
				
				refreshAttemptBeforeFailure++;
			}
		} finally {
			// The listener is removed on every path, also when a refresh or a prefetch throws, and
			// before the exception below, so it never stays attached.
			cdoView.removeListener(prefetchListener);
		}
		
		if (refreshAttemptBeforeFailure >= maxRefreshAttemptBeforeFailure && !objectsToPrefetch.isEmpty()) {
			throw new TeamImporterRefreshException(TOO_MUCH_REMOTE_CHANGES_WARNING_MESSAGE);
		}
	}
	
	private void handleCDOSessionRefresh(ImporterPrefetchListener prefetchListener, Set<CDOObject> objectsToPrefetch) {
		cdoView.getSession().refresh();
		
		// The elements are copied before reset, because the listener hands out its own set and
		// reset empties that same set.
		objectsToPrefetch.addAll(prefetchListener.getObjectsToPrefetch());
		prefetchListener.reset();
	}
	
	private void handlePrefetch(Set<CDOObject> objectsToPrefetch) {
		for (CDOObject objectToPrefetch : objectsToPrefetch) {
			// Objects that CDO reports as invalid are skipped.
			if (!objectToPrefetch.cdoInvalid()) {
				// -1 prefetches the whole containment tree
				objectToPrefetch.cdoPrefetch(-1);
			}
		}
		// Clearing the set means the next refresh refills it only with newly changed objects,
		// which is what ends the loop.
		objectsToPrefetch.clear();
	}

	/**
	 * The exception is unchecked, and as a non-static inner class it can only be created with an
	 * enclosing helper.
	 */
	public class TeamImporterRefreshException extends IllegalStateException {
		
		private static final long serialVersionUID = 1L;
		
		public TeamImporterRefreshException(String message) {
			super(message);
		}
	}

}
