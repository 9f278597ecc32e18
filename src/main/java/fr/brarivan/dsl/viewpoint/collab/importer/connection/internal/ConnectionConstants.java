package fr.brarivan.dsl.viewpoint.collab.importer.connection.internal;

/**
 * The constants used for connect application.
 */
public final class ConnectionConstants {

    // Force usage of constant class
    private ConnectionConstants() {
    }

    //	Remote project where we want to create a connected project
    public static final String REMOTE_PROJECT_PATH = "-remoteAirdPath";

    //	Local project into which the connected project will be created
    public static final String LOCAL_PROJECT_NAME = "-localProjectName";


    /**
     * Boolean option. When true, the local project is deleted if creating the connected project
     * fails.
     */
    public static final String DELETE_LOCAL_PROJECT_ON_ERROR = "-deleteLocalProjectOnError";
}
