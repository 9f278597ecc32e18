/*
 * Extends the shared argument parsing with the exporter's own options (source path, log folder,
 * image override and project deletion), and rejects a command line that asks for both export and
 * deletion.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.exporter.internal;

import fr.brarivan.dsl.viewpoint.collab.importer.exporter.api.ExporterConstants;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.ImporterActivator;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.util.AbstractArgumentHelper;

import java.text.MessageFormat;
import java.util.Optional;

import org.eclipse.core.runtime.MultiStatus;

/**
 * Handler which validates applications arguments.
 *
 */
public class ExporterArgumentHelper extends AbstractArgumentHelper {

	/**
	 * Formatted once at construction to name the two conflicting options in the validation error.
	 */
	private String incompatibleArgumentMessage = "The exporter cannot be launched with both {0} and {1} arguments";

	private String incompatibleExportAndDeleteArgumentMessage = MessageFormat.format(incompatibleArgumentMessage,
			"-sourceToExport", "-projectNameToDelete");

	/**
	 * The source project path.
	 */
	private String exportProjectPath;

	/**
	 * The project name to delete.
	 */
	private String deleteProjectName;

	/** Say if image should be replaced if they already exist. */
	private Boolean overrideExistingImage = false;

	/**
	 * Default constructor.
	 */
	public ExporterArgumentHelper() {
		super();
		// Replaces the timeout left by the base constructor with the exporter-specific value.
		timeout = ExporterConstants.EXPORT_TIMEOUT;
	}

	@Override
	protected Optional<Integer> parseArgumentAtIndex(String currentArgValue,
			String currentArg) {
		// The base class gets the first chance; the exporter options are only checked when it
		// returns empty, so a base option with the same name would win. Matching ignores case,
		// each option recognized here reports 1, and an unknown one leaves the result empty.
		Optional<Integer> parsedArgument = super.parseArgumentAtIndex(currentArgValue, currentArg);

		if (parsedArgument.isEmpty()) {
			if ("-sourceToExport".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				exportProjectPath = currentArgValue;
			} else if ("-logFolder".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				logFolder = currentArgValue;
			} else if ("-overrideExistingImage".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				// Only the text "true", in any letter case, enables the override; any other value,
				// including a typo, sets false.
				overrideExistingImage = Boolean.parseBoolean(currentArgValue);
			} else if ("-projectNameToDelete".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				deleteProjectName = currentArgValue;
			}
		}
		return parsedArgument;
	}

	@Override
	protected MultiStatus validateArguments() {
		MultiStatus statuses = super.validateArguments();
		// Check that delete name is not given with project name to export
		if (deleteProjectName != null && exportProjectPath != null) {
			statuses.add(ImporterActivator.createErrorStatus("Parameter error: "
					+ incompatibleExportAndDeleteArgumentMessage));

		}
		return statuses;
	}

	@Override
	public String getApplicationName() {
		return "Exporter";
	}

	@Override
	protected void buildHelpMessage(StringBuilder strBuilder) {
		super.buildHelpMessage(strBuilder);
		strBuilder
		.append("-sourceToExport value: the path specifying the directory which contain projects with representation to export on the remote repository\n");
		strBuilder
		.append("-overrideExistingImage value: this parameter aims at overriding existing images on the repository. See documentation for different cases\n");
	}

	/**
	 * Null when -sourceToExport was not given; exportProjects then builds a File from that path.
	 */
	public String getExportProjectPath() {
		return exportProjectPath;
	}

	public boolean overrideExistingImage() {
		return overrideExistingImage;
	}

	/**
	 * Null when -projectNameToDelete was not given, which start treats the same as an empty name
	 * and runs the export instead.
	 */
	public String getProjectNameToDelete() {
		return deleteProjectName;
	}

	@Override
	protected boolean areCredentialRequired() {
		return true;
	}
}
