/*
 * Collects, from CDO view invalidation events, the objects whose revision deltas add to or set a
 * containment reference. Each delta is walked by a visitor bound to its changed object, and the
 * matches go into one insertion-ordered set. The caller reads that set through
 * getObjectsToPrefetch and empties it with reset. Other events, and features that are not
 * containment references, are ignored.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.internal.prefetch;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.revision.delta.CDOAddFeatureDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDORevisionDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDOSetFeatureDelta;
import org.eclipse.emf.cdo.spi.common.revision.CDOFeatureDeltaVisitorImpl;
import org.eclipse.emf.cdo.view.CDOViewInvalidationEvent;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.net4j.util.event.IEvent;
import org.eclipse.net4j.util.event.IListener;

public class ImporterPrefetchListener implements IListener {

	private final Set<CDOObject> objectsToPrefetch;
	
	public ImporterPrefetchListener() {
		objectsToPrefetch = new LinkedHashSet<CDOObject>();
	}
	
	@Override
	public void notifyEvent(IEvent event) {
		if (event instanceof CDOViewInvalidationEvent) {
			CDOViewInvalidationEvent invalidationEvent = (CDOViewInvalidationEvent)event;
			Map<CDOObject, CDORevisionDelta> deltas = invalidationEvent.getRevisionDeltas();
			for (Map.Entry<CDOObject, CDORevisionDelta> entry : deltas.entrySet()) {
				
				// A new visitor is made for each entry because the delta alone does not say which
				// object it belongs to.
				TeamInvalidationDeltaVisitor teamInvalidationDeltaVisitor = new TeamInvalidationDeltaVisitor(entry.getKey());
				entry.getValue().accept(teamInvalidationDeltaVisitor);
				
			}
		}
	}
	
	/**
	 * The live set is returned, not a copy, so reset also empties what a caller holds.
	 */
	public Set<CDOObject> getObjectsToPrefetch() {
		return objectsToPrefetch;
	}
	
	/**
	 * Only add and set deltas are overridden here. Other delta kinds fall through to
	 * CDOFeatureDeltaVisitorImpl.
	 */
	private class TeamInvalidationDeltaVisitor extends CDOFeatureDeltaVisitorImpl {
		
		private CDOObject cdoObject;
		
		public TeamInvalidationDeltaVisitor(CDOObject object) {
			this.cdoObject = object;
		}
		
		@Override
		public void visit(CDOAddFeatureDelta delta) {
			if (delta.getFeature() instanceof EReference) {
				if ((((EReference)delta.getFeature()).isContainment())) {
					// An object changed several times is kept once, at its first-seen position.
					objectsToPrefetch.add(cdoObject);
				}
			}
			
		}
		
		@Override
		public void visit(CDOSetFeatureDelta delta) {
			if (delta.getFeature() instanceof EReference) {
				if (((EReference)delta.getFeature()).isContainment()) {
					objectsToPrefetch.add(cdoObject);
				}
			}
		}
		
		
	}

	public void reset() {
		objectsToPrefetch.clear();
	}
}
