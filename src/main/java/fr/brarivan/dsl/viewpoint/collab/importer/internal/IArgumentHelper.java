package fr.brarivan.dsl.viewpoint.collab.importer.internal;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;

import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Argument helper class to configure the import process.
 * 
 */
public interface IArgumentHelper {

	public MultiStatus parseContext(IApplicationContext context);

	/**
	 * Get the hostname.
	 * 
	 * @return the hostname
	 */
	public String getHostname();

	/**
	 * Get the repository name.
	 * 
	 * @return the repository name
	 */
	public String getRepoName();

	/**
	 * Get the connection port string.
	 * 
	 * @return the port connection string
	 */
	public String getPort();

	/**
	 * Get the connection type.
	 * 
	 * @return the connection type
	 */
	public ConnectionType getConnectionType();

	/**
	 * Get the login used for the connection.
	 * 
	 * @return the login used for the connection
	 */
	public String getLogin();

	/**
	 * Get the password used for the connection.
	 * 
	 * @return the password used for the connection
	 */
	public char[] getPassword();

	/**
	 * If set to true, each project will be overridden.
	 * 
	 * @return true if we override existing project even if there are not the
	 *         same
	 */
	public boolean overrideExistingProject();

	/**
	 * Get the timeout value.
	 * 
	 * @return the timeout
	 */
	public long getTimeout();

	/**
	 * @return true if need help
	 */
	public boolean isNeedHelp();

	/**
	 * Boolean indicating if we must postfix files with a timestamp.
	 * 
	 * @return true if the files need to be postfixed
	 */
	public boolean isAddTimestampToResultFiles();

	/**
	 * Get the log folder.
	 * 
	 * @return the log folder
	 */
	public String getLogFolder();

}
