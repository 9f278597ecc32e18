// Stand-in for the collaboration platform's commit history exporter of a CDO session.
package fr.brarivan.dsl.viewpoint.collab.api.activity;

import fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.ActivityMetadataExport;
import fr.brarivan.dsl.viewpoint.collab.activity.model.api.activitymetadata.CommitMetadataExporter;

import java.time.Instant;

import org.eclipse.emf.cdo.session.CDOSession;

/**
 * Reads the commit infos of the main branch of a session.
 */
public class CDOCommitMetadataExporter implements CommitMetadataExporter {

	@Override
	public ActivityMetadataExport exportAll(CDOSession session, boolean includeChanges, boolean computeImpactedRepresentations) {
		return export(session, null, null, includeChanges, computeImpactedRepresentations);
	}

	@Override
	public ActivityMetadataExport exportTo(CDOSession session, Instant to, boolean includeChanges,
			boolean computeImpactedRepresentations) {
		return export(session, null, to, includeChanges, computeImpactedRepresentations);
	}

	@Override
	public ActivityMetadataExport exportToHead(CDOSession session, Instant from, boolean includeChanges,
			boolean computeImpactedRepresentations) {
		return export(session, from, null, includeChanges, computeImpactedRepresentations);
	}

	@Override
	public ActivityMetadataExport export(CDOSession session, Instant from, Instant to, boolean includeChanges,
			boolean computeImpactedRepresentations) {
		throw new UnsupportedOperationException("The commit history import is not available yet."); //$NON-NLS-1$
	}
}
