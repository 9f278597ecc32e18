/*
 * Parses the connection application's own options on top of AbstractArgumentHelper.
 * parseArgumentAtIndex lets the superclass try each argument first and only checks the four names
 * below when the superclass leaves it unrecognised. The stored values are read through the getters
 * by ConnectionApplication, which also checks for a missing local project name itself. The
 * constructor overrides the inherited timeout, and credentials are reported as required.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.connection.internal;

import fr.brarivan.dsl.viewpoint.collab.importer.api.ImporterExporterConstants;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.AbstractArgumentHelper;

import java.util.Optional;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.MultiStatus;

/**
 * The argument helper for the connection application.
 *
 */
public class ConnectionArgumentHelper extends AbstractArgumentHelper {

    private String remoteProjectPath;
    private String localProjectName;
    private IPath localProjectLocationPath;
    private String localAirdFullPath;
    /**
     * Stays false unless -deleteLocalProjectOnError is given with a value that parses as true.
     */
    private boolean deleteLocalProjectOnError;

    public ConnectionArgumentHelper() {
        super();
        // Replaces the superclass default timeout with 60000.
        this.timeout = 60000L;
    }

    @Override
    protected Optional<Integer> parseArgumentAtIndex(String currentArgValue, String currentArg) {
        // An empty result means the superclass did not recognise the option, so options it handles
        // never reach the checks below.
        Optional<Integer> parsedArgument = super.parseArgumentAtIndex(currentArgValue, currentArg);
        if (parsedArgument.isEmpty()) {
            if (ConnectionConstants.REMOTE_PROJECT_PATH.equalsIgnoreCase(currentArg)) {
                // Names match case-insensitively; for example "-LOCALPROJECTNAME MyProj" also sets
                // localProjectName to "MyProj", and each branch returns Optional.of(1).
                parsedArgument = Optional.of(1);
                remoteProjectPath = currentArgValue;
            } else if (ImporterExporterConstants.LOG_FOLDER.equalsIgnoreCase(currentArg)) {
                parsedArgument = Optional.of(1);
                // Writes the logFolder field inherited from the superclass.
                logFolder = currentArgValue;
            } else if (ConnectionConstants.LOCAL_PROJECT_NAME.equalsIgnoreCase(currentArg)) {
                parsedArgument = Optional.of(1);
                localProjectName = currentArgValue;
            } else if (ConnectionConstants.DELETE_LOCAL_PROJECT_ON_ERROR.equalsIgnoreCase(currentArg)) {
                parsedArgument = Optional.of(1);
                // Boolean.parseBoolean gives true only for "true" in any case; "TRUE" yields true,
                // while "yes" or "1" yield false.
                deleteLocalProjectOnError = Boolean.parseBoolean(currentArgValue);
            }
        }
        return parsedArgument;
    }

    @Override
    protected MultiStatus validateArguments() {
        // Adds no checks of its own, so a missing -remoteAirdPath or -localProjectName passes
        // validation here.
        return super.validateArguments();
    }

    @Override
    public String getApplicationName() {
        return "Connection application";
    }

    @Override
    protected void buildHelpMessage(StringBuilder strBuilder) {
        super.buildHelpMessage(strBuilder);
        strBuilder.append("-localProjectName value : the name of the local project to create\n");
        strBuilder.append("-remoteAirdPath value : the path specifying the remote aird to connect with\n");
        // The -logFolder option parsed above is not listed among these added help lines.
        strBuilder.append("-deleteLocalProjectOnError value : Boolean declaring if the application should delete the local project if an error is detected\n");
    }

    public String getRemoteProjectPath() {
        // Null when -remoteAirdPath was not on the command line.
        return this.remoteProjectPath;
    }

    public String getLocalProjectName() {
        return localProjectName;
    }

    public String getLocalAirdFullPath() {
        return localAirdFullPath;
    }

    public IPath getLocalProjectLocationPath() {
        return localProjectLocationPath;
    }

    @Override
    protected boolean areCredentialRequired() {
        // Returns true, so this application counts repository credentials as required.
        return true;
    }

    public boolean isDeleteLocalProjectOnError() {
        return deleteLocalProjectOnError;
    }
}
