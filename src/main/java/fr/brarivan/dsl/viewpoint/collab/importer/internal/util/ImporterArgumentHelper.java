/*
 * Turns the importer's command-line arguments into typed settings and exposes them through getters
 * and helper queries. The superclass parser sees each flag first, and this class only handles
 * flags it leaves unmatched. Each recognised flag reports Optional.of(1) and stores its value in a
 * field. The flags -archivefolder and -exportCommitHistory stop parsing with an exception. After
 * parsing, validateArguments adds errors for a 'from' later than 'to' and for an unusable import
 * file path. The import type decides which of projects, security model and commit history are
 * imported, and a non-empty import file path selects offline mode, in which credentials are not
 * required.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.internal.util;

import static fr.brarivan.dsl.viewpoint.collab.importer.api.ImporterConstants.ImportType.ALL;
import static fr.brarivan.dsl.viewpoint.collab.importer.api.ImporterConstants.ImportType.COMMIT_HISTORY_ONLY;
import static fr.brarivan.dsl.viewpoint.collab.importer.api.ImporterConstants.ImportType.PROJECT_AND_COMMIT_HISTORY;
import static fr.brarivan.dsl.viewpoint.collab.importer.api.ImporterConstants.ImportType.PROJECT_ONLY;
import static fr.brarivan.dsl.viewpoint.collab.importer.api.ImporterConstants.ImportType.SECURITY_ONLY;

import fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.ActivityMetadataExport;
import fr.brarivan.dsl.viewpoint.collab.activity.model.api.activitymetadata.CommitMetadataExporter;
import fr.brarivan.dsl.viewpoint.collab.api.AbstractImporterExporter.ImportExportImageMode;
import fr.brarivan.dsl.viewpoint.collab.importer.api.ImporterConstants;
import fr.brarivan.dsl.viewpoint.collab.importer.api.ImporterConstants.ImportType;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.ImporterActivator;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Optional;

import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.net4j.util.StringUtil;

/**
 * Fields hold their defaults until a matching flag overwrites them, so a flag given twice keeps
 * only the last value.
 */
public class ImporterArgumentHelper extends AbstractArgumentHelper {

	private enum ArgumentsState {
		UNDEFINED,
		DEPRECATED_ARGUMENT,
		UPDATED_ARGUMENT
	}

	/**
	 * Without -importType, projects and commit history are imported but the security model is not.
	 */
	private ImportType importType = PROJECT_AND_COMMIT_HISTORY;
	private String projectName = ImporterConstants.ALL_PROJECTS;
	/**
	 * The help text describes -1 as disabled, and it stays -1 unless -runevery is given.
	 */
	private int runEvery = -1;

	private String outputFolder;

	private String incompatibleArgumentMessage = "The importer cannot be launched with both {0} and {1} arguments";
	private String invalidArchiveFolderArgumentMessage = "The importer cannot be launched with {0} argument, use a valid combination of {1}, {2}, {3}, {4} instead.";
	/**
	 * Formatted once when the object is built: "-archivefolder" fills {0} and the four replacement
	 * flags fill {1} to {4}.
	 */
	private String incompatibleWithArchiveFolderArgumentMessage = MessageFormat.format(invalidArchiveFolderArgumentMessage, "-archivefolder", "-outputFolder", "-logFolder", "-archiveProject", "-overrideExistingProject");
	private String incompatibleImportCommitHistoryArgumentMessage = MessageFormat.format(
			"The importer cannot be launched with {0} arguments, use -importType with one of the following value instead: ALL |\u00A0COMMIT_HISTORY_ONLY | PROJECT_AND_COMMIT_HISTORY.",
			"-exportCommitHistory");

	private boolean archiveProject = true;
	private boolean errorOnInvalidCDOURI = true;
	/**
	 * The help text describes -1 as no size check.
	 */
	private int checkSize = -1;
	private boolean checkSession = true;
	private int maxRefreshAttemptBeforeFailure = 10;

	/**
	 * Stays null unless -checkout is given, and the help text then describes working on the
	 * repository head.
	 */
	private Instant checkoutTimestamp;

	/**
	 * Both bounds stay null when omitted, and validateArguments compares them only when both are
	 * set.
	 */
	private Instant fromTimestamp;
	private Instant toTimestamp;

	private boolean importCommitHistoryAsText = false;
	private boolean importCommitHistoryAsJson = false;
	private boolean includeCommitHistoryChanges = false;
	private boolean computeImpactedRepresentationForCommitHistoryChanges = false;
	private boolean squashCommithistory = true;
	private String importFilePath;

	private ImportExportImageMode importImageMode = ImportExportImageMode.ALL;

	/**
	 * Replaces the timeout inherited from the superclass with the importer's own value.
	 */
	public ImporterArgumentHelper() {
		this.timeout = ImporterConstants.IMPORT_TIMEOUT;
	}

	/**
	 * Flag names are matched ignoring case, so "-IMPORTTYPE" and "-importtype" both set
	 * importType; an unknown flag leaves the result empty so the caller can handle it.
	 */
	@Override
	protected Optional<Integer> parseArgumentAtIndex(String currentArgValue, String currentArg)
	{
		Optional<Integer> parsedArgument = super.parseArgumentAtIndex(currentArgValue, currentArg);

		// A flag the superclass already consumed is not looked at again here, so a superclass flag
		// with the same name takes priority.
		if (parsedArgument.isEmpty())
		{
			if ("-importType".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				// Enum.valueOf matches exactly and is case-sensitive: "ALL" is accepted, but "all"
				// throws IllegalArgumentException, which is not caught here.
				this.importType = ImportType.valueOf(currentArgValue);
			} else if ("-projectname".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				this.projectName = currentArgValue;
			} else if ("-runevery".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				// A non-numeric value throws NumberFormatException unwrapped, unlike -checksize
				// below.
				this.runEvery = Integer.parseInt(currentArgValue);
			} else if ("-archivefolder".equalsIgnoreCase(currentArg)) {
				// This flag is never accepted, and its message lists the flags to use instead.
				throw new IllegalArgumentException(incompatibleWithArchiveFolderArgumentMessage);
			} else if ("-outputFolder".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				this.outputFolder = currentArgValue;
			} else if ("-logFolder".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				this.logFolder = currentArgValue;
			} else if ("-archiveProject".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				// Boolean.parseBoolean gives true only for "true" in any case; "yes", "1" or a
				// typo silently give false, and the other boolean flags below behave the same way.
				this.archiveProject = Boolean.parseBoolean(currentArgValue);
			} else if ("-erroroninvalidcdouri".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				this.errorOnInvalidCDOURI = Boolean.parseBoolean(currentArgValue);
			} else if ("-checksize".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				// Wrapping the NumberFormatException puts the rejected value into the message,
				// e.g. "12k" gives "The value '12k' given for the checkSize argument should have
				// been an Integer."
				try {
					this.checkSize = Integer.parseInt(currentArgValue);
				} catch (NumberFormatException nfe) {
					throw new IllegalArgumentException("The value '" + currentArgValue + "' given for the checkSize argument should have been an Integer.");
				}
			} else if ("-checksession".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				this.checkSession = Boolean.parseBoolean(currentArgValue);
			} else if ("-maxrefreshattemptbeforefailure".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				this.maxRefreshAttemptBeforeFailure = Integer.parseInt(currentArgValue);
			} else if ("-checkout".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				// Parse failures from parseDateTime are not caught here and stop argument parsing.
				this.checkoutTimestamp = CommitMetadataExporter.parseDateTime(currentArgValue);
			} else if ("-from".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				// A value that is not a timestamp is treated as the location of an
				// ActivityMetadata model instead.
				try {
					this.fromTimestamp = CommitMetadataExporter.parseDateTime(currentArgValue);
				} catch (DateTimeParseException | IllegalStateException parseException) {
					// One nanosecond past the model's end date puts the range strictly after that
					// export, e.g. an end of 10:14:28.453 gives a 'from' of 10:14:28.453000001;
					// failures inside getEndDateFromModel propagate.
					this.fromTimestamp = getEndDateFromModel(currentArgValue).plusNanos(1L);
				}
			} else if ("-to".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				try {
					this.toTimestamp = CommitMetadataExporter.parseDateTime(currentArgValue);
				} catch (DateTimeParseException | IllegalStateException parseException) {
					// Unlike -from, -to has no model fallback, so any unparseable value is an
					// error that keeps the parse exception as its cause.
					throw new IllegalArgumentException(
							"Could not parse " + currentArgValue
							+ " as a timestamp. Please use one of the timestamp accepted formats (\"yyyy-MM-dd'T'HH:mm:ss.SSSZ\", local time in ISO format \"yyyy-MM-dd'T'HH:mm:ss\" or time in ms since epoch).",
							parseException);
				}
			} else if ("-importCommitHistoryAsText".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				this.importCommitHistoryAsText = Boolean.parseBoolean(currentArgValue);
			} else if ("-importCommitHistoryAsJson".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				this.importCommitHistoryAsJson = Boolean.parseBoolean(currentArgValue);
			} else if ("-includeCommitHistoryChanges".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				this.includeCommitHistoryChanges = Boolean.parseBoolean(currentArgValue);
			} else if ("-computeImpactedRepresentationsForCommitHistoryChanges".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				this.computeImpactedRepresentationForCommitHistoryChanges = Boolean.parseBoolean(currentArgValue);
			} else if ("-exportCommitHistory".equalsIgnoreCase(currentArg)) {
				// This flag is never accepted, and its message points to the -importType values
				// that replace it.
				throw new IllegalArgumentException(incompatibleImportCommitHistoryArgumentMessage);
			} else if ("-squashCommitHistory".equalsIgnoreCase(currentArg)) {
				parsedArgument = Optional.of(1);
				this.squashCommithistory = Boolean.parseBoolean(currentArgValue);
			} else

				if ("-importFilePath".equalsIgnoreCase(currentArg)) {
					parsedArgument = Optional.of(1);
					this.importFilePath = currentArgValue;
				} else if ("-XMLImportFilePath".equalsIgnoreCase(currentArg)) {
					parsedArgument = Optional.of(1);
					this.importFilePath = currentArgValue;
				} else if ("-importImages".equalsIgnoreCase(currentArg)) {
					parsedArgument = Optional.of(1);
					// Also matched by exact, case-sensitive enum name, and an unknown name throws
					// IllegalArgumentException.
					importImageMode = ImportExportImageMode.valueOf(currentArgValue);
				}

		}

		return parsedArgument;
	}

	/**
	 * Works only when the first root of the loaded resource is an ActivityMetadataExport with a
	 * non-null 'to' date. Any RuntimeException while building the URI or loading becomes
	 * IllegalArgumentException, and any other outcome becomes IllegalStateException.
	 */
	private Instant getEndDateFromModel(String fromArgument) {
		Resource resource;
		try {
			// will throw an Exception if it can not make sense of the provided argument
			URI uri = createUriFromString(fromArgument);
			// A new ResourceSet is made for each call, so nothing loaded here is shared with other
			// calls.
			ResourceSet rst = new ResourceSetImpl();
			// The second argument true asks EMF to load the resource on demand, so an unreachable
			// or unreadable location throws here and is caught below.
			resource = rst.getResource(uri, true);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Could not parse " + fromArgument
					+ " as neither a timestamp nor a location. Please use one of the timestamp accepted formats (\"yyyy-MM-dd'T'HH:mm:ss.SSSZ\", local time in ISO format \"yyyy-MM-dd'T'HH:mm:ss\" or time in ms since epoch) or a valid URL/URI/path to an ActivityMetadata model.",
					e);
		}
		// Only the first content object is inspected, and any further roots are ignored.
		if (resource != null && !resource.getContents().isEmpty()) {
			EObject root = resource.getContents().get(0);
			if (root instanceof ActivityMetadataExport) {
				ActivityMetadataExport activityExport = (ActivityMetadataExport) root;
				Date to = activityExport.getTo();
				if (to != null) {
					return to.toInstant();
				}
			}
		}
		throw new IllegalStateException("Unable to get the end date from the given ActivityMetadataExport model.");
	}

	private URI createUriFromString(String input) {

		try {
			URL url = new URL(input);
			return URI.createURI(url.toString());
		} catch (MalformedURLException e) {
			// The provided input is not an URL

			Path inputPath = Paths.get(input);
			File inputFile = inputPath.toFile();
			if (inputFile.exists()) {
				return URI.createFileURI(inputFile.getAbsolutePath());
			} else {
				// The raw URI is not checked here, and a location that does not resolve fails
				// later in getResource.
				return URI.createURI(input);
			}
		}

	}

	/**
	 * Errors are added to the superclass's MultiStatus instead of being thrown, so every problem
	 * is reported together.
	 */
	@Override
	protected MultiStatus validateArguments() {
		MultiStatus statuses = super.validateArguments();
		// Equal bounds pass, and the check is skipped when toTimestamp is the Instant.EPOCH
		// constant. For example, a 'from' of 2017-08-03T10:00 with a 'to' of 2017-08-02T10:00 adds
		// an error.
		if (fromTimestamp != null && toTimestamp != null && toTimestamp != Instant.EPOCH && !fromTimestamp.equals(toTimestamp)
				&& fromTimestamp.isAfter(toTimestamp)) {

			statuses.add(ImporterActivator.createErrorStatus("'from' timestamp (" + fromTimestamp.toString() + ") should be earlier than the 'to' timestamp (" + toTimestamp.toString()
					+ ")."));
		}
		validateImportFilePathArgument(statuses);
		return statuses;
	}

	/**
	 * A null path skips every check. Otherwise the checks run in order (exists, readable, regular
	 * file), so each path gets at most one error, and a SecurityException from the file system
	 * becomes an error status instead of propagating.
	 */
	protected void validateImportFilePathArgument(MultiStatus statuses) {
		if (this.importFilePath != null) {
			File file = new File(this.importFilePath);
			try {
				if (!file.exists()) {
					statuses.add(ImporterActivator
							.createErrorStatus("The file corresponding to the path given in argument of -importFilePath does not exist: " + this.importFilePath));
				} else if (!file.canRead()) {
					statuses.add(ImporterActivator
							.createErrorStatus("The file corresponding to the path given in argument of -importFilePath exists but can not be read: " + this.importFilePath));
				} else if (!file.isFile()) {
					statuses.add(ImporterActivator
							.createErrorStatus("The file corresponding to the path given in argument of -importFilePath is not a file: " + this.importFilePath));
				}
			} catch (SecurityException e) {
				statuses.add(
						ImporterActivator.createErrorStatus("The file corresponding to the path given in argument of -importFilePath can not be read: " + this.importFilePath));
			}
		}

	}

	@Override
	public String getApplicationName() {
		return "Importer";
	}

	/**
	 * The superclass help is written first, and this method appends the importer's flags after it.
	 */
	@Override
	protected void buildHelpMessage(StringBuilder strBuilder) {
		super.buildHelpMessage(strBuilder);
		strBuilder.append("-importType").append(" value: define what should be imported. Possible values are 'ALL', 'PROJECT_ONLY', 'SECURITY_ONLY', COMMIT_HISTORY_ONLY, PROJECT_AND_COMMIT_HISTORY (default : PROJECT_AND_COMMIT_HISTORY)\n");
		strBuilder.append("-projectname").append(
				"value: by default, all projects are imported, i.e. with default value \"*\" (with the right -importType parameter). Argument \"-projectName X\" can be used to import only project X. "
						+ "Encoded and decoded names are both accepted (e.g. your can use either -projectName \"Prj A\", -projectName Prj%20A or -projectName \"Prj%20A\") (default: *).\n");
		strBuilder.append("-runevery").append("value: import every x minutes (default -1 : disabled)\n");

		strBuilder.append("-outputFolder").append(" value: define the folder where to import projects (default : workspace)\n");

		strBuilder.append("-archiveProject").append(" value: define if the project should be zipped (default : true)\n");

		strBuilder.append("-erroroninvalidcdouri").append(" value: raise an error on cdo uri consistency check (default : true)");

		strBuilder.append("-checksize").append(" value: check project zip file size in Ko under which the import of this project fails (default : -1(no check))\n");

		strBuilder.append("-checksession").append(" value: import zip file and open then close session (default : true)\n");

		strBuilder.append("-maxrefreshattemptbeforefailure").append(
				" value: the max number of refresh attempt to consider the resources to imports consistent (default: 10).\n \tIf the number of attempts is reached, the import of a project will fail "
						+ "but as this is due to the activity of remote users on the model, this specific failure will not close the server.\n");

		strBuilder.append("-checkout").append(
				"value: a timestamp specifying the date corresponding to the state of the projects that will be imported. If empty, the framework will connect on the repository with a transaction on the repository head (current state). "
						+ "When this parameter is used, the framework will open a read-only view on the repository at the given time instead of a transaction on repository head. "
						+ "The timestamp should use the following formats: yyyy-MM-ddThh:mm:ss.SSSZ, the time since epoch in milliseconds, or the value \"HEAD\" for the latest available commit at creation time. "
						+ "For example, for the date 03/08/2017 10h14m28s453ms on a time zone +0100 use the argument \"2017-08-03T10:14:28.453+0100\". "
						+ "The timezone may be omitted (format without Z part). In this case, the time zone is the time zone of the system. "
						+ "This option is meaningful only if -importType is one of ALL, PROJECT_ONLY, SECURITY_ONLY or PROJECT_AND_COMMIT_HISTORY.\n");

		strBuilder.append("-importFilePath").append(
				"value: activate the offline import strategy. The expected argument is the file path of an an XML or binary extraction of the repository. It is recommended to provide an absolute path. "
						+ "A path ending with \".bin\" will trigger the binary load, other extensions will trigger the XML load. "
						+ "Some arguments will be ignored with -importFilePath argument no connection to the repository will be done during the import phase. "
						+ "Only the arguments -outputfolder and -repoName are mandatory.\n");
		strBuilder.append("-XMLImportFilePath").append("value: (deprecated) see -importFilePath\n");

		strBuilder.append("-importImages").append(" value: define which images should be imported. Possible values are 'ALL', 'USED', 'NONE'. (default : ALL)\n");

		strBuilder.append("-exportCommitHistory").append(
				" value: (deprecated) whether the Commit History metadata should be imported. (default: true). This argument is deprecated. Instead you should use COMMIT_HISTORY_ONLY, PROJECT_AND_COMMIT_HISTORY or ALL import types.");

		strBuilder.append("-from").append("value: the timestamp specifying the date from when the metadata will be imported. "
				+ "The timestamp should use the following format yyyy-MM-ddThh:mm:ss.SSS or the time since epoch in milliseconds. "
				+ "For example, for the date 03/08/2017 14h28m453ms use the timestamp 2017-08-03T10:14:28.453."
				+ " It can also be computed from an ActivityMetadata model. In that case, this parameter could either be an URL or a path in the file system to the location of the model."
				+ " The framework selects the closest commit following this date. If omitted, then it imports from the first commit of the repository."
				+ " This option is meaningful only if -importType is one of ALL, COMMIT_HISTORY_ONLY, PROJECT_AND_COMMIT_HISTORY.\n");
		strBuilder.append("-to").append(" value: the timestamp specifying the latest commit used to import metadata. "
				+ "The timestamp should use the following format yyyy-MM-ddThh:mm:ss.SSS or the time since epoch in milliseconds.."
				+ " For example, for the date 03/08/2017 14h28m453ms use the timestamp 2017-08-03T10:14:28.453."
				+ " The framework selects the closest commit preceding this date. If omitted, it imports to the last commit of the repository."
				+ " This option is meaningful only if -importType is one of ALL, COMMIT_HISTORY_ONLY, PROJECT_AND_COMMIT_HISTORY. \n");
		strBuilder
				.append("-squashCommitHistory : squash consecutive commits done by the same user with the same description (default: true)");
		strBuilder.append("-importCommitHistoryAsText")
				.append("value : also imports the commit history in a text file using a textual syntax. The file has the same path as the commit history model file, but with \"txt\" as extension.")
				.append("This option is meaningful only if -importType is one of ALL, COMMIT_HISTORY_ONLY, PROJECT_AND_COMMIT_HISTORY.\n");
		strBuilder.append("-importCommitHistoryAsJson").append("value : also imports the commit history in a json file. "
				+ "The file has the same path as the commit history model file, but with \"json\" as extension. This option is meaningful only if -importType is one of ALL, COMMIT_HISTORY_ONLY, PROJECT_AND_COMMIT_HISTORY.\n");
		strBuilder.append("-includeCommitHistoryChanges").append("value : also imports the commit history detailed changes for each commit. This option is meaningful only if -importType is one of ALL, COMMIT_HISTORY_ONLY, PROJECT_AND_COMMIT_HISTORY.\n");

	}

	/**
	 * The import types map to parts as follows: ALL gives all three parts,
	 * PROJECT_AND_COMMIT_HISTORY gives projects and history, and PROJECT_ONLY, SECURITY_ONLY and
	 * COMMIT_HISTORY_ONLY each give only their own part.
	 */
	public boolean shouldImportProjects() {
		if (getImportType() == ALL || getImportType() == PROJECT_AND_COMMIT_HISTORY || getImportType() == PROJECT_ONLY) {
			return true;
		}
		return false;
	}

	/**
	 * True only for ALL and SECURITY_ONLY, so the default type does not import the security model.
	 */
	public boolean shouldImportSecurityModel() {
		if (getImportType() == ALL || getImportType() == SECURITY_ONLY) {
			return true;
		}
		return false;
	}

	/**
	 * True for ALL, PROJECT_AND_COMMIT_HISTORY and COMMIT_HISTORY_ONLY.
	 */
	public boolean shouldImportCommitHistory() {
		if (getImportType() == ALL || getImportType() == PROJECT_AND_COMMIT_HISTORY || getImportType() == COMMIT_HISTORY_ONLY) {
			return true;
		}
		return false;
	}

	public ImportType getImportType() {
		return importType;
	}

	public String getProjectName() {
		return projectName;
	}

	/**
	 * With ignoreEscaped set to true, existing escapes are kept, so "Prj A" and "Prj%20A" both
	 * give "Prj%20A", which lets either form of the -projectname value work.
	 */
	public String getEncodedProjectName() {
		return URI.encodeFragment(this.projectName, true);
	}

	/**
	 * Reverses the escaping, e.g. "Prj%20A" gives "Prj A", while an unescaped name comes back as
	 * it is.
	 */
	public String getDecodedProjectName() {
		return URI.decode(projectName);
	}

	public int getRunEvery() {
		return runEvery;
	}

	public String getOutputFolder() {
		return outputFolder;
	}

	public boolean isProjectToArchive() {
		return archiveProject;
	}

	public boolean isErrorOnInvalidCDOURI() {
		return errorOnInvalidCDOURI;
	}

	public int getCheckSize() {
		return checkSize;
	}

	public boolean isCheckSession() {
		return checkSession;
	}

	public int getMaxRefreshAttemptBeforeFailure() {
		return maxRefreshAttemptBeforeFailure;
	}

	public Instant getCheckoutTimestamp() {
		return checkoutTimestamp;
	}

	public Instant getFromTimestamp() {
		return fromTimestamp;
	}

	public Instant getToTimestamp() {
		return toTimestamp;
	}

	public boolean isImportCommitHistoryAsTextFile() {
		return this.importCommitHistoryAsText;
	}

	public boolean isImportCommitHistoryAsJsonFile() {
		return importCommitHistoryAsJson;
	}

	public boolean isIncludeCommitHistoryChanges() {
		return includeCommitHistoryChanges;
	}

	public boolean isComputeImpactedRepresentationForCommitHistoryChanges() {
		return computeImpactedRepresentationForCommitHistoryChanges;
	}

	public boolean isSquashCommitHistory() {
		return squashCommithistory;
	}

	public String getImportFilePath() {
		return this.importFilePath;
	}

	/**
	 * Offline mode depends only on the import file path having text, and it is set by either
	 * -importFilePath or -XMLImportFilePath.
	 */
	public boolean isInOfflineMode() {
		return !StringUtil.isEmpty(getImportFilePath());
	}

	/**
	 * Offline imports read from a file, so credentials are required only when the import is not in
	 * offline mode.
	 */
	@Override
	protected boolean areCredentialRequired() {
		return !isInOfflineMode();
	}

	public ImportExportImageMode getImportImageMode() {
		return importImageMode;
	}
}
