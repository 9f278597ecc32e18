// Stand-in for the collaboration platform's squashing commit history exporter.
package fr.brarivan.dsl.viewpoint.collab.activity.model.api.activitymetadata;

import static fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.ActivityMetadataPackage.get;

import fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.ActivityMetadataExport;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.ecore.EObject;

/**
 * Merges the consecutive commits of one user with one comment into the last of them.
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

	@SuppressWarnings("unchecked")
	private static ActivityMetadataExport squash(ActivityMetadataExport export) {
		List<EObject> commits = export.getCommits();
		for (EObject commit : new ArrayList<>(commits)) {
			int index = commits.indexOf(commit);
			EObject previous = index > 0 ? commits.get(index - 1) : null;
			if (previous != null && Objects.equals(get(previous, "user"), get(commit, "user")) //$NON-NLS-1$ //$NON-NLS-2$
					&& Objects.equals(get(previous, "comment"), get(commit, "comment"))) { //$NON-NLS-1$ //$NON-NLS-2$
				((List<EObject>) get(commit, "changes")).addAll(0, (List<EObject>) get(previous, "changes")); //$NON-NLS-1$ //$NON-NLS-2$
				List<String> impacted = (List<String>) get(commit, "impactedRepresentations"); //$NON-NLS-1$
				((List<String>) get(previous, "impactedRepresentations")).stream().filter(path -> !impacted.contains(path)) //$NON-NLS-1$
						.forEach(impacted::add);
				commits.remove(previous);
			}
		}
		return export;
	}
}
