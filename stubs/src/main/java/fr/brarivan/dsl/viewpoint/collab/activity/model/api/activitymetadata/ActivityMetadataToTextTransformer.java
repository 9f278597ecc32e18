// Stand-in for the collaboration platform's commit history renderer.
package fr.brarivan.dsl.viewpoint.collab.activity.model.api.activitymetadata;

import fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.ActivityMetadataExport;

/**
 * Renders a commit history export.
 */
public class ActivityMetadataToTextTransformer {

	public String toText(ActivityMetadataExport export) {
		throw new UnsupportedOperationException("The commit history import is not available yet."); //$NON-NLS-1$
	}
}
