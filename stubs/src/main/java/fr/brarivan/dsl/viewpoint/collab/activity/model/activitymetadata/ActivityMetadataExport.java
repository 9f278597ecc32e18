// Stand-in for the collaboration platform's activity metadata model: the root of a commit history export.
package fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata;

import java.util.Date;

import org.eclipse.emf.ecore.EObject;

/**
 * A commit history export, from a date to a date.
 */
public interface ActivityMetadataExport extends EObject {

	Date getTo();
}
