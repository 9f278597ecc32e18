package fr.brarivan.dsl.viewpoint.collab.importer.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the application. Provide a set of methods to make logging
 * easier.
 * 
 */
public class ImporterActivator extends AbstractUIPlugin {

	/** The plugin ID. */
	public static final String PLUGIN_ID = "fr.brarivan.dsl.viewpoint.collab.importer"; //$NON-NLS-1$

	/** the static instance to access it statically. */
	private static ImporterActivator plugin;

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The static logging helpers read this field, so they work only between start and stop.
		plugin = this;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before the superclass stop, so getInstance returns null from then on.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Return the singleton instance of this Activator class.
	 * 
	 * @return the singleton instance
	 */
	public static ImporterActivator getInstance() {
		return plugin;
	}

	/**
	 * Add to the log an entry of the given severity.
	 * 
	 * @param severity
	 *            of the entry
	 * @param message
	 *            to log
	 * @param exception
	 *            to log
	 */
	public static void log(int severity, String message, Exception exception) {
		// The severity is one of the IStatus constants, and the exception may be null.
		plugin.getLog().log(new Status(severity, PLUGIN_ID, message, exception));
	}

	/**
	 * Add to the log an entry of severity INFO.
	 * 
	 * @param message
	 *            to log
	 */
	public static void logInfo(String message) {
		plugin.getLog().log(new Status(Status.INFO, PLUGIN_ID, message));
	}

	/**
	 * Add to the log a warning message.
	 * 
	 * @param message
	 *            to log
	 */
	public static void logWarning(String message) {
		// The "[WARNING]" prefix is added to the message text as well as the WARNING severity.
		plugin.getLog().log(new Status(Status.WARNING, PLUGIN_ID, "[WARNING] " + message)); //$NON-NLS-1$
	}

	/**
	 * Add to the log an error with the given message.
	 * 
	 * @param message
	 *            to log
	 * @param exception
	 *            to log
	 */
	public static void logError(String message, Exception exception) {
		plugin.getLog().log(new Status(Status.ERROR, PLUGIN_ID, "[ERROR] " + message, exception)); //$NON-NLS-1$
	}

	/**
	 * Add to the log the given status, then each of its children when it is
	 * not a MultiStatus.
	 * 
	 * @param status
	 *            to log
	 */
	public static void log(IStatus status) {
		// The status itself is always logged; its children are logged separately only in the
		// branch below.
		plugin.getLog().log(status);
		if (!(status instanceof MultiStatus)) {
			for (IStatus s : status.getChildren()) {
				plugin.getLog().log(s);
			}
		}
	}

	/**
	 * Create an error status to log.
	 * 
	 * @param message
	 *            of the error
	 * @return st IStatus with a severity of error
	 */
	public static IStatus createErrorStatus(String message) {
		// Builds an error status with no exception attached.
		return createErrorStatus(message, null);
	}

	/**
	 * Create an error status to log.
	 * 
	 * @param message
	 *            of the error
	 * @param e
	 *            the exception of the error
	 * @return st IStatus with a severity of error
	 */
	public static IStatus createErrorStatus(String message, Exception e) {
		return new Status(IStatus.ERROR, PLUGIN_ID, message, e);
	}

	/**
	 * Create a warning status to log.
	 * 
	 * @param message
	 *            of the warning
	 * @return st IStatus with a severity of warning
	 */
	public static IStatus createWarningStatus(String message) {
		return new Status(IStatus.WARNING, PLUGIN_ID, message);
	}

}
