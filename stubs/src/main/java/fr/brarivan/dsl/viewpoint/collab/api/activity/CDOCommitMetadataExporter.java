// Stand-in for the collaboration platform's commit history exporter of a CDO session.
package fr.brarivan.dsl.viewpoint.collab.api.activity;

import static fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.ActivityMetadataPackage.CHANGE;
import static fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.ActivityMetadataPackage.COMMIT;
import static fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.ActivityMetadataPackage.EXPORT;
import static fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.ActivityMetadataPackage.create;

import fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.ActivityMetadataExport;
import fr.brarivan.dsl.viewpoint.collab.activity.model.api.activitymetadata.CommitMetadataExporter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.branch.CDOBranch;
import org.eclipse.emf.cdo.common.commit.CDOCommitInfo;
import org.eclipse.emf.cdo.common.commit.CDOCommitInfoManager;
import org.eclipse.emf.cdo.common.revision.CDOIDAndVersion;
import org.eclipse.emf.cdo.common.revision.CDORevision;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceNode;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.ecore.EObject;

/**
 * Reads the commits of the main branch of a session between two instants (both included).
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
		CDOCommitInfoManager commitInfoManager = session.getCommitInfoManager();
		CDOBranch branch = session.getBranchManager().getMainBranch();
		// the bounds are kept between the repository creation and the last commit, which the store needs
		long creation = commitInfoManager.getRepository().getCreationTime();
		long head = CommitMetadataExporter.getHeadInstant(commitInfoManager, branch).toEpochMilli();
		long start = from == null ? creation : Math.max(creation, from.toEpochMilli() + (from.getNano() % 1_000_000 == 0 ? 0 : 1));
		long end = to == null ? head : Math.min(head, to.toEpochMilli());
		List<CDOCommitInfo> infos = new ArrayList<>();
		if (start <= end) {
			// the store may also hand the commit before the start: only those between the bounds are kept
			commitInfoManager.getCommitInfos(branch, start, end, info -> {
				if (info.getTimeStamp() >= start && info.getTimeStamp() <= end) {
					infos.add(info);
				}
			});
		}
		ActivityMetadataExport export = (ActivityMetadataExport) create(EXPORT, "from", new Date(start), "to", new Date(end)); //$NON-NLS-1$ //$NON-NLS-2$
		for (CDOCommitInfo info : infos) {
			if (info.isInitialCommit()) {
				continue;
			}
			EObject commit = create(COMMIT, "id", Long.toString(info.getTimeStamp()), "date", new Date(info.getTimeStamp()), //$NON-NLS-1$ //$NON-NLS-2$
					"user", info.getUserID(), "comment", info.getComment()); //$NON-NLS-1$ //$NON-NLS-2$
			if (includeChanges || computeImpactedRepresentations) {
				addChanges(session, info, commit, includeChanges, computeImpactedRepresentations);
			}
			export.getCommits().add(commit);
		}
		return export;
	}

	@SuppressWarnings("unchecked")
	private static void addChanges(CDOSession session, CDOCommitInfo info, EObject commit, boolean includeChanges,
			boolean computeImpactedRepresentations) {
		CDOView after = session.openView(info.getBranch(), info.getTimeStamp());
		CDOView before = session.openView(info.getBranch(), info.getPreviousTimeStamp());
		try {
			Set<CDOResourceNode> touched = new LinkedHashSet<>();
			List<EObject> changes = (List<EObject>) commit.eGet(COMMIT.getEStructuralFeature("changes")); //$NON-NLS-1$
			addChanges("ADDED", info.getNewObjects(), after, changes, touched); //$NON-NLS-1$
			addChanges("CHANGED", new ArrayList<>(info.getChangedObjects()), after, changes, touched); //$NON-NLS-1$
			addChanges("REMOVED", info.getDetachedObjects(), before, changes, touched); //$NON-NLS-1$
			if (!includeChanges) {
				changes.clear();
			}
			if (computeImpactedRepresentations) {
				List<String> impacted = (List<String>) commit.eGet(COMMIT.getEStructuralFeature("impactedRepresentations")); //$NON-NLS-1$
				for (CDOView view : List.of(after, before)) {
					collectImpactedRepresentations(view.getRootResource(), touched, impacted);
				}
			}
		} finally {
			after.close();
			before.close();
		}
	}

	private static void addChanges(String kind, List<? extends CDOIDAndVersion> objects, CDOView view, List<EObject> changes,
			Set<CDOResourceNode> touched) {
		for (CDOIDAndVersion object : objects) {
			String description = object.getID().toString();
			try {
				CDOObject cdoObject = view.getObject(object.getID());
				description = cdoObject.eClass().getName() + ' ' + description;
				if (cdoObject instanceof CDOResourceNode) {
					touched.add((CDOResourceNode) cdoObject);
				} else if (cdoObject.cdoResource() != null) {
					touched.add(cdoObject.cdoResource());
				}
			} catch (RuntimeException e) {
				if (object instanceof CDORevision) {
					description = ((CDORevision) object).getEClass().getName() + ' ' + description;
				}
			}
			changes.add(create(CHANGE, "kind", kind, "object", description)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** The representations files that are touched or whose models are. */
	private static void collectImpactedRepresentations(CDOResourceNode node, Set<CDOResourceNode> touched, List<String> impacted) {
		if (node instanceof CDOResource && node.getName() != null && node.getName().endsWith(".aird")) { //$NON-NLS-1$
			CDOResource aird = (CDOResource) node;
			boolean impactedAird = touched.contains(aird) || aird.getContents().stream().flatMap(root -> root.eCrossReferences().stream())
					.anyMatch(model -> touched.contains(model.eResource()));
			if (impactedAird && !impacted.contains(aird.getPath())) {
				impacted.add(aird.getPath());
			}
		} else if (node instanceof CDOResource && node.isRoot()) {
			((CDOResource) node).getContents().forEach(child -> collectImpactedRepresentations((CDOResourceNode) child, touched, impacted));
		} else if (node instanceof org.eclipse.emf.cdo.eresource.CDOResourceFolder) {
			((org.eclipse.emf.cdo.eresource.CDOResourceFolder) node).getNodes()
					.forEach(child -> collectImpactedRepresentations(child, touched, impacted));
		}
	}
}
