// Stand-in for the collaboration platform's commit history renderer (JSON).
package fr.brarivan.dsl.viewpoint.collab.activity.model.api.activitymetadata;

import fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.ActivityMetadataExport;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EObject;

/**
 * Renders a commit history export as JSON: each object with its features by name, dates in
 * milliseconds since epoch.
 */
public class ActivityMetadataToJsonTransformer {

	public String toJson(ActivityMetadataExport export) {
		return toJson((Object) export);
	}

	private static String toJson(Object value) {
		if (value instanceof EObject) {
			EObject object = (EObject) value;
			return object.eClass().getEAllStructuralFeatures().stream()
					.map(feature -> quote(feature.getName()) + ": " + toJson(object.eGet(feature))) //$NON-NLS-1$
					.collect(Collectors.joining(", ", "{", "}")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else if (value instanceof List) {
			return ((List<?>) value).stream().map(ActivityMetadataToJsonTransformer::toJson).collect(Collectors.joining(", ", "[", "]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else if (value instanceof Date) {
			return Long.toString(((Date) value).getTime());
		}
		return value == null ? "null" : quote(value.toString()); //$NON-NLS-1$
	}

	private static String quote(String text) {
		StringBuilder quoted = new StringBuilder("\""); //$NON-NLS-1$
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				quoted.append('\\').append(c);
			} else if (c < 0x20) {
				quoted.append(String.format("\\u%04x", (int) c)); //$NON-NLS-1$
			} else {
				quoted.append(c);
			}
		}
		return quoted.append('"').toString();
	}
}
