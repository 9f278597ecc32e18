package fr.brarivan.dsl.viewpoint.collab.importer.exporter.internal;

import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.FileHelper;

import java.io.File;

/**
 * Helper to manage an {@link ExporterArgumentHelper} file.
 *
 */
public class ExporterFileHelper extends FileHelper {

	/**
	 * Constructor.
	 *
	 * @param argumentHelper
	 *            the {@link ExporterArgumentHelper}
	 */
	public ExporterFileHelper(ExporterArgumentHelper argumentHelper) {
		super(argumentHelper);
	}

	/**
	 * Constructs an exporter common report file.
	 *
	 * @param argumentHelper
	 *            the {@link ExporterArgumentHelper}
	 * @return the file which contains the exporter common report
	 */
	public static File getCommonLogFile(ExporterArgumentHelper argumentHelper) {
		// The name is "ExporterCommon_log.txt", or "ExporterCommon" plus the timestamp suffix plus
		// "_log.txt" when timestamps are requested.
		File logFolder = FileHelper.getLogFolder(argumentHelper);
		if (argumentHelper.isAddTimestampToResultFiles()) {
			return new File(logFolder, "ExporterCommon" + FileHelper.getTimestampSuffix() + "_log.txt");
		}
		return new File(logFolder, "ExporterCommon" + "_log.txt");
	}

}
