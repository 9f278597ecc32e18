/*
 * Builds the path of the connection application's common log file inside the log folder resolved
 * by FileHelper.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.connection.internal;

import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.FileHelper;

import java.io.File;

/**
 * A file helper.
 */
public class ConnectionFileHelper extends FileHelper {

    public ConnectionFileHelper(ConnectionArgumentHelper argumentHelper) {
        super(argumentHelper);
    }

	public static File getCommonLogFile(ConnectionArgumentHelper argumentHelper) {
		File logFolder = getLogFolder(argumentHelper);
        // With the timestamp option, the suffix goes between "ConnectionCommon" and "_log.txt";
        // otherwise the fixed name is reused on each run.
        if (argumentHelper.isAddTimestampToResultFiles()) {
        	return new File(logFolder, "ConnectionCommon" + getTimestampSuffix() + "_log.txt");
        } else {
        	return new File(logFolder, "ConnectionCommon_log.txt");
        }
	}
}
