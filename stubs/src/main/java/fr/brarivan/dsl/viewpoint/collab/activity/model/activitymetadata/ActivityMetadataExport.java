// Stand-in for the collaboration platform's activity metadata model: the root of a commit history export.
package fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata;

import java.util.Date;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * A commit history export, from a date to a date; its commits are {@link ActivityMetadataPackage#COMMIT}
 * objects.
 */
public interface ActivityMetadataExport extends EObject {

	Date getFrom();

	Date getTo();

	@SuppressWarnings("unchecked")
	default List<EObject> getCommits() {
		return (List<EObject>) eGet(eClass().getEStructuralFeature("commits")); //$NON-NLS-1$
	}
}
