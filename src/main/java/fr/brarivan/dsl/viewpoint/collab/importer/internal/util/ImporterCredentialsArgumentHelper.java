/*
 * Adds a -clearStoredCredentials flag to the importer's argument parsing and replaces validation,
 * so a run is valid when it either supplies a login and password or asks to clear stored
 * credentials.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.internal.util;

import fr.brarivan.dsl.viewpoint.collab.importer.internal.ImporterActivator;

import java.util.Optional;

import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.net4j.util.StringUtil;

public class ImporterCredentialsArgumentHelper extends ImporterArgumentHelper {

	private static final String PARAMETER_ERROR = "Parameter error: ";

	private boolean clearStoredCredentials = false;

	@Override
	protected Optional<Integer> parseArgs(int pIndex, String[] pArgs) throws IllegalArgumentException {
		Optional<Integer> parsedArgument = super.parseArgs(pIndex, pArgs);
		int index = pIndex;
		final String arg = pArgs[index];
		checkArgument(index, pArgs, arg);
		if ("-clearStoredCredentials".equalsIgnoreCase(arg)) {
			parsedArgument = Optional.of(1);
			index++;
			clearStoredCredentials = Boolean.parseBoolean(pArgs[index]);
		} 
		return parsedArgument;
	}

	@Override
	protected MultiStatus validateArguments() throws IllegalArgumentException {
		MultiStatus statuses = new MultiStatus("fr.brarivan.dsl.viewpoint.collab.importer", 0,
				"Error: some arguments are not valid.", null);
		// Example: -clearStoredCredentials true with no login passes, while a login with an empty
		// password and no clear flag yields one error status.
		if ((StringUtil.isEmpty(getLogin()) || StringUtil.isEmpty(String.valueOf(getPassword())))
				&& !isClearStoredCredentials()) {
			statuses.add(ImporterActivator.createErrorStatus(PARAMETER_ERROR
					+ "This application arguments should provide a new login and password, or be set to clear the stored credentials. Make sure you provided it either with -importerLogin and -importerPassword, or with"
					+ "-clearStoredCredentials"));
		} else {
			statuses.add(Status.OK_STATUS);
		}
		return statuses;
	}

	@Override
	public String getApplicationName() {
		return "Importer Credentials";
	}

	@Override
	protected void buildHelpMessage(StringBuilder strBuilder) {
		super.buildHelpMessage(strBuilder);
		strBuilder.append("-clearStoredCredentials value : clears the credentials stored in the secure storage if true "
				+ " (default : false)");
	}

	public boolean isClearStoredCredentials() {
		return clearStoredCredentials;
	}

}
