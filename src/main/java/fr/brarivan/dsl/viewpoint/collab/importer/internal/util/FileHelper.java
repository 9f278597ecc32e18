package fr.brarivan.dsl.viewpoint.collab.importer.internal.util;

import fr.brarivan.dsl.viewpoint.collab.importer.internal.ImporterActivator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.resources.ResourcesPlugin;

/**
 * The FileHelper.
 *
 */
public class FileHelper {

	/** System property forcing the timestamp suffix. */
	private static final String TIMESTAMP_PROPERTY = "fr.brarivan.viewpoint.collab.importer.internal.util.forceTimestampSuffix"; //$NON-NLS-1$

	/** Files create at same time share the same timestampSuffix. */
	private static String timestampSuffix;

	protected static String getTimestampSuffix() {
		return FileHelper.timestampSuffix;
	}

	protected static void reInitTimestampSuffix() {
		// When the system property is set, its value replaces the generated suffix. Otherwise the
		// suffix is "_" plus an 8-digit date, "_" and a 6-digit time, at one-second precision.
		timestampSuffix = System.getProperty(TIMESTAMP_PROPERTY, 
				new SimpleDateFormat("_yyyyMMdd_HHmmss").format(new Date()));       //$NON-NLS-1$
	}

	/**
	 * The argument helper.
	 */
	protected AbstractArgumentHelper argumentHelper;

	/**
	 * Constructor.
	 *
	 * @param argumentHelper
	 *            the helper to get the command line arguments
	 */
	public FileHelper(AbstractArgumentHelper argumentHelper) {
		// The suffix is static, so every new FileHelper, including those created by the static
		// getLogFolder, resets it for all users.
		reInitTimestampSuffix();
		this.argumentHelper = argumentHelper;
	}

	/**
	 * Returns the path of the log folder.
	 *
	 * @return the path of the log folder.
	 */
	public File getLogFolder() {
		File logFolder = ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toFile();
		// An explicit log folder takes precedence over an importer output folder. The workspace
		// root is used only when neither is given.
		if (this.argumentHelper.getLogFolder() != null) {
			logFolder = new File(this.argumentHelper.getLogFolder());
		} else if (this.argumentHelper instanceof ImporterArgumentHelper && ((ImporterArgumentHelper)this.argumentHelper).getOutputFolder() != null) {
			logFolder = new File(((ImporterArgumentHelper)this.argumentHelper).getOutputFolder());
		}

		initializeFolder(logFolder);
		// initializeFolder only logs creation failures, so this check turns a folder that could
		// not be created into an exception.
		if (!logFolder.exists()) {
			throw new IllegalStateException("Folder " + logFolder + " does not exists."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return logFolder;
	}

	/**
	 * Creates the folder if it does not exist.
	 *
	 * @param folder
	 *            the folder
	 */
	protected void initializeFolder(File folder) {
		if (!folder.exists()) {
			try {
				// Missing parent directories are created as well.
				Files.createDirectories(folder.toPath());
			} catch (IOException e) {
				ImporterActivator.logError("Unable to create the folder : " + folder.getAbsolutePath(), e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Returns the log folder.
	 * 
	 * @param argumentHelper The argument helper.
	 * @return the log folder.
	 */
	public static File getLogFolder(AbstractArgumentHelper argumentHelper) {
		return new FileHelper(argumentHelper).getLogFolder();
	}

	public boolean isArchiveFolder() {
		return false;
	}
}
