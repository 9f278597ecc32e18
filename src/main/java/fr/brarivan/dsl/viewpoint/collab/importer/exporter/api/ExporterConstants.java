package fr.brarivan.dsl.viewpoint.collab.importer.exporter.api;

/**
 * Holds the command-line keys and the export timeout shared by the exporter. It cannot be
 * instantiated; the timeout is in milliseconds.
 */
public final class ExporterConstants {
	
    private ExporterConstants() {
    }
    
	/**
	 * Command-line argument to specify the path containing project(s) to export on the remote repository
	 * This path can refer to directory or a zip file 
	 */
	public static final String EXPORT_PROJECT_PATH = "-sourceToExport";
	
	/**
	 * Command-line argument to specify the override of an existing image on the remote repository
	 */
	public static final String OVERRIDE_EXISTING_IMAGE = "-overrideExistingImage";

	/**
	 * Export timeout : 1 minutes.
	 */
	public static final int EXPORT_TIMEOUT = 60000;
	
	/**
	 * Command-line argument to specify a project name to be deleted on the repository
	 */
	public static final String DELETE_PROJECT_NAME = "-projectNameToDelete";
		
}
