package fr.brarivan.dsl.viewpoint.collab.importer.api;

/**
 * Option names shared by the command-line applications. ConnectionArgumentHelper matches
 * -logFolder ignoring case.
 */
public final class ImporterExporterConstants {

    /**
     * Force usage of constant class.
     */
    private ImporterExporterConstants() {
    }

    // The host name
    public static final String HOSTNAME = "-hostname";

    // The port
    public static final String PORT = "-port";

    // The repository login
    public static final String LOGIN = "-repositoryLogin";
    
    // The repository password
    public static final String PASSWORD = "-repositoryPassword";
    
    // The repository credentials
    public static final String CREDENTIALS = "-repositoryCredentials";

    // Repo Name to import [Repository_Name]
    public static final String REPO_NAME = "-reponame";

    // Type of the connection
    public static final String CONNECTION_TYPE = "-connectionType";
    
    // The log folder
    public static final String LOG_FOLDER = "-logFolder";

    // If true and a project already exists in the workspace, its content will
    // be override instead of an error thrown.
    public static final String OVERRIDE_EXISTING_PROJECT = "-overrideExistingProject";

    /**
     * Option asking for the usage text.
     */
    public static final String HELP = "-help";

    /**
     * When set, a timestamp suffix is inserted into result and log file names, as
     * ConnectionFileHelper does.
     */
    public static final String ADD_TIMESTAMP_TO_RESULT_FILES = "-addTimestampToResultFiles";

    /**
     * ConnectionArgumentHelper sets its default timeout to 60000 before any arguments are parsed.
     */
    public static final String TIMEOUT = "-timeout";
}
