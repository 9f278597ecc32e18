// Stand-in for the collaboration platform's common base of the repository importer and exporter.
package fr.brarivan.dsl.viewpoint.collab.api;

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

	protected String commitComment;

	public void setCommitComment(String commitComment) {
		this.commitComment = commitComment;
	}
}
