package fr.brarivan.dsl.viewpoint.collab.importer.api;

/**
 * Command-line option names for the importer, plus two timeouts in milliseconds (10 000 ms = 10 s
 * to connect, 60 000 ms = 60 s to import).
 */
public final class ImporterConstants {

	// Force usage of constant class
	private ImporterConstants() {
	}
	
	/**
	 * Accepted values of the -importType option; each names the parts of the import that run.
	 */
	public enum ImportType {
		ALL, // import Project, Security and History
		PROJECT_ONLY, // Project only
		SECURITY_ONLY, // Security only
		COMMIT_HISTORY_ONLY, // History only
		PROJECT_AND_COMMIT_HISTORY; // Project + History, no Security
	}

	// Type of import (see ImportType)
	public static final String IMPORT_TYPE = "-importType";
	
	// Console port of the OSGi application
	public static final String CONSOLE_PORT = "-consoleport";
	
	// Project Name to import [*|Project_Name]
	public static final String PROJECT_NAME = "-projectname";

	/**
	 * Value of -projectname that selects every project instead of a single named one.
	 */
	public static final String ALL_PROJECTS = "*";
	
	// Run the jobs every x minutes
	public static final String RUN_EVERY = "-runevery";
	
	// Archive folder [String]
	@Deprecated
	public static final String ARCHIVE_FOLDER = "-archivefolder";
	
	// Output folder [String]
	public static final String OUTPUT_FOLDER = "-outputFolder";
	
	// Archive project context [true|false]
	public static final String ARCHIVE_PROJECT = "-archiveProject";
	
	// Error on Invalid CDO URI
	public static final String ERROR_ON_INVALID_CDO_URI = "-erroroninvalidcdouri";

	// Check size [true|false]
	public static final String CHECK_SIZE = "-checksize";
	
	// Check session [true|false]
	public static final String CHECK_SESSION = "-checksession";
	
	// The max time for the gui to connect to the Server (ms)
	public static final int CONNECT_TIMEOUT = 10 * 1000;

	// The max time for te import of the project (ms)
	public static final int IMPORT_TIMEOUT = 60 * 1000;
	
	// The max refresh attempt before failure.
	public static final String MAX_REFRESH_ATTEMPT_BEFORE_FAILURE = "-maxrefreshattemptbeforefailure";
	
	// The CHECKOUT timestamp
	public static final String CHECKOUT_TIMESTAMP = "-checkout";
	/**
	 * Value accepted for -checkout in place of a timestamp.
	 */
	public static final String CHECKOUT_HEAD_TIMESTAMP = "HEAD";

	//	The FROM timestamp
	public static final String FROM_TIMESTAMP = "-from";
	
	//  The TO timestamp
	public static final String TO_TIMESTAMP = "-to";
	
	// Import commits to Text file
	public static final String IMPORT_COMMIT_HISTORY_AS_TEXT = "-importCommitHistoryAsText";

	// Import commits to JSON file
	public static final String IMPORT_COMMIT_HISTORY_AS_JSON = "-importCommitHistoryAsJson";

	// Include history changes
	public static final String INCLUDE_COMMIT_HISTORY_CHANGES = "-includeCommitHistoryChanges";

	// Compute representations impacted by commit history changes.
	public static final String COMPUTE_IMPACTED_REPRESENTATIONS_FOR_COMMIT_HISTORY_CHANGES = "-computeImpactedRepresentationsForCommitHistoryChanges";
	
	// Export commits history
	@Deprecated
	public static final String EXPORT_COMMIT_HISTORY = "-exportCommitHistory";

	// Squash imported commits
	public static final String SQUASH_COMMIT_HISTORY = "-squashCommitHistory";
	
	// Path of the file to import
	public static final String IMPORT_FILE_PATH = "-importFilePath";
	
	@Deprecated
	public static final String XML_IMPORT_FILE_PATH = "-XMLImportFilePath";

	// Import images
	public static final String IMPORT_IMAGES = "-importImages";
}
