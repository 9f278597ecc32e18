// Stand-in for the collaboration platform's common base of the repository importer and exporter.
package fr.brarivan.dsl.viewpoint.collab.api;

import java.util.List;
import java.util.Map;

/**
 * Common base of {@link CDOExporter} and {@link CDOImporter}.
 */
public abstract class AbstractImporterExporter {

	/**
	 * Which images (binary resources) of the projects are copied.
	 */
	public enum ImportExportImageMode {
		ALL, USED, NONE;
	}

	/** The file extensions of images. */
	protected static final List<String> IMAGE_EXTENSIONS = List.of("png", "jpg", "jpeg", "gif", "bmp", "svg"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	protected String commitComment;

	public void setCommitComment(String commitComment) {
		this.commitComment = commitComment;
	}

	/** The path "/Project/rest", its project renamed as the replacement map says. */
	protected static String replaceProjectName(String path, Map<String, String> projectNameReplacement) {
		int end = path.indexOf('/', 1);
		String project = path.substring(1, end);
		return '/' + projectNameReplacement.getOrDefault(project, project) + path.substring(end);
	}
}
