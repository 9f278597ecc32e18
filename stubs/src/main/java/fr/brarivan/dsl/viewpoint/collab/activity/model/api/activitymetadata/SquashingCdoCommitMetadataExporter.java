// Stand-in for the collaboration platform's squashing commit history exporter.
package fr.brarivan.dsl.viewpoint.collab.activity.model.api.activitymetadata;

import fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.ActivityMetadataExport;

import java.time.Instant;

import org.eclipse.emf.cdo.session.CDOSession;

/**
 * Merges the consecutive commits of one user with one comment.
 */
public class SquashingCdoCommitMetadataExporter implements CommitMetadataExporter {

	private final CommitMetadataExporter delegate;

	public SquashingCdoCommitMetadataExporter(CommitMetadataExporter delegate) {
		this.delegate = delegate;
	}

	@Override
	public ActivityMetadataExport exportAll(CDOSession session, boolean includeChanges, boolean computeImpactedRepresentations) {
		return squash(delegate.exportAll(session, includeChanges, computeImpactedRepresentations));
	}

	@Override
	public ActivityMetadataExport exportTo(CDOSession session, Instant to, boolean includeChanges,
			boolean computeImpactedRepresentations) {
		return squash(delegate.exportTo(session, to, includeChanges, computeImpactedRepresentations));
	}

	@Override
	public ActivityMetadataExport exportToHead(CDOSession session, Instant from, boolean includeChanges,
			boolean computeImpactedRepresentations) {
		return squash(delegate.exportToHead(session, from, includeChanges, computeImpactedRepresentations));
	}

	@Override
	public ActivityMetadataExport export(CDOSession session, Instant from, Instant to, boolean includeChanges,
			boolean computeImpactedRepresentations) {
		return squash(delegate.export(session, from, to, includeChanges, computeImpactedRepresentations));
	}

	private ActivityMetadataExport squash(ActivityMetadataExport export) {
		throw new UnsupportedOperationException("The commit history import is not available yet."); //$NON-NLS-1$
	}
}
