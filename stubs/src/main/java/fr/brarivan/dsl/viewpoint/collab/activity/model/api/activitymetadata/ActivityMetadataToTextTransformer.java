// Stand-in for the collaboration platform's commit history renderer (text).
package fr.brarivan.dsl.viewpoint.collab.activity.model.api.activitymetadata;

import static fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.ActivityMetadataPackage.get;

import fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.ActivityMetadataExport;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * Renders a commit history export as text: one line a commit, then its changes and impacted
 * representations files, indented.
 */
public class ActivityMetadataToTextTransformer {

	public String toText(ActivityMetadataExport export) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); //$NON-NLS-1$
		StringBuilder text = new StringBuilder("Commit history from ").append(format.format(export.getFrom())) //$NON-NLS-1$
				.append(" to ").append(format.format(export.getTo())).append('\n'); //$NON-NLS-1$
		for (EObject commit : export.getCommits()) {
			text.append(format.format((Date) get(commit, "date"))).append(' ').append(get(commit, "user")).append(": ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.append(get(commit, "comment")).append('\n'); //$NON-NLS-1$
			for (Object change : (List<?>) get(commit, "changes")) { //$NON-NLS-1$
				text.append("  ").append(get((EObject) change, "kind")).append(' ').append(get((EObject) change, "object")).append('\n'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			for (Object representations : (List<?>) get(commit, "impactedRepresentations")) { //$NON-NLS-1$
				text.append("  IMPACTED ").append(representations).append('\n'); //$NON-NLS-1$
			}
		}
		return text.toString();
	}
}
