package fr.brarivan.dsl.viewpoint.collab.importer.internal.util;

import com.google.common.collect.Lists;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.api.CDOAuthenticationManager;
import fr.brarivan.dsl.viewpoint.collab.api.CollabApplicationsCredentialsProvider;
import fr.brarivan.dsl.viewpoint.collab.api.model.cdoconfig.utils.CDOConfigUtils;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.common.internal.helper.CollabConfigurationHelper;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.IArgumentHelper;
import fr.brarivan.dsl.viewpoint.collab.importer.internal.ImporterActivator;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.net4j.util.StringUtil;
import org.eclipse.net4j.util.io.IORuntimeException;
import org.eclipse.net4j.util.io.IOUtil;
import org.eclipse.net4j.util.security.IPasswordCredentials;

/**
 * A helper class to read the arguments of import/export applications.
 * 
 */
public abstract class AbstractArgumentHelper implements IArgumentHelper {

    /**
     * The message to use for status that concerns the parsing of the arguments.
     */
    protected static final String IMPORTER_EXPORTER_ARGUMENTS_PARSING_STATUS = "Error: some arguments are not valid.";

    protected static final String PARAMETER_ERROR = "Parameter error: ";

    /* Default values */
    protected String hostname = CDOSiriusActivator.getDefault()
            .getCollabPreference(CDOSiriusPreferenceKeys.PREF_DEFAULT_REPOSITORY_LOCATION);

    protected String port = CDOSiriusActivator.getDefault()
            .getCollabPreference(CDOSiriusPreferenceKeys.PREF_DEFAULT_REPOSITORY_PORT);

    /**
     * Initial values come from the collab preferences when the helper is built. The repository
     * name falls back to "repositoryName" when no preference is set.
     */
    protected String repoName = CDOSiriusActivator.getDefault()
            .getCollabPreference(CDOSiriusPreferenceKeys.PREF_DEFAULT_REPOSITORY_NAME, "repositoryName");

    protected ConnectionType connectionType = ConnectionType
            .get(CDOSiriusActivator.getDefault().getCollabPreference(CDOSiriusPreferenceKeys.PREF_DEFAULT_CONNECTION_TYPE));

    protected String login = "";

    /**
     * An empty password makes postParseArgs look in secure storage.
     */
    protected char[] password = "".toCharArray();

    protected boolean overrideExistingProject;

    protected long timeout;

    protected boolean needHelp;

    protected boolean addTimestampToResultFiles = true; // default value

    protected String logFolder;

    protected boolean loginOrPasswordProvided;

    protected boolean credentialsProvided;

    /**
     * Lists the arguments that take no value. It decides whether checkArgument demands a value and
     * how many tokens the error path skips.
     */
    protected ArrayList<String> argumentsWithoutValue = Lists.newArrayList("-help");

    @Override
    public MultiStatus parseContext(IApplicationContext context) {
        final Map arguments = context.getArguments();
        final String[] args = (String[]) arguments.get(IApplicationContext.APPLICATION_ARGS);
        try {
            return parseArgs(args);
        } catch (IllegalArgumentException illegalArgumentException) {
            final MultiStatus statuses = new MultiStatus("fr.brarivan.dsl.viewpoint.collab.importer", 0,
                    IMPORTER_EXPORTER_ARGUMENTS_PARSING_STATUS, null);
            String message = illegalArgumentException.getLocalizedMessage();
            // The prefix is added only when the message does not already carry it, so it never
            // appears twice.
            if (!message.startsWith(PARAMETER_ERROR)) {
                message = PARAMETER_ERROR + message;
            }
            statuses.add(ImporterActivator.createErrorStatus(message));
            return statuses;
        }

    }

    @SuppressWarnings("deprecation")
    public MultiStatus parseArgs(final String[] args) {
        final MultiStatus statuses = new MultiStatus("fr.brarivan.dsl.viewpoint.collab.importer", 0,
                IMPORTER_EXPORTER_ARGUMENTS_PARSING_STATUS, null);
        int i = 0;
        while (i < args.length) {
            final String currentArg = args[i];
            try {
                // checkArgument runs first and throws for any argument not listed in
                // argumentsWithoutValue, known or not, when it is last or followed by a dash token
                // that is not a number.
                final Optional<Integer> parsedArgument = parseArgs(i, args);
                // This consumes the argument itself, and the returned count then consumes its
                // values. For example, ["-port", "2036", "-reponame", "r"] moves i from 0 to 2 and
                // then to 4.
                i++;
                if (parsedArgument.isPresent() && parsedArgument.get() > 0) {
                    i += parsedArgument.get();
                } else {
                    // With no count or a count of zero, only the argument is skipped, so any
                    // following token is examined as an argument on the next pass.
                    statuses.add(ImporterActivator.createErrorStatus(PARAMETER_ERROR + "The parameter \"" //$NON-NLS-2$
                            + currentArg + "\" is unknown."));
                }
            } catch (IllegalArgumentException iae) {
                String message = iae.getMessage();
                if (!message.startsWith(PARAMETER_ERROR)) {
                    message = PARAMETER_ERROR + message;
                }
                statuses.add(ImporterActivator.createErrorStatus(message));
                // Unless the argument takes no value, its value is skipped as well, so a bad value
                // is not parsed as an argument. For example, ["-port", "abc", "-reponame", "r"]
                // reports one error and resumes at index 2.
                if (argumentsWithoutValue.stream().noneMatch(currentArg::equalsIgnoreCase)) {
                    i++;
                }
                i++;
            }

        }

        // This must run before validateArguments so that validation sees credentials from secure
        // storage and system properties.
        postParseArgs();
        final MultiStatus validateStatuses = validateArguments();
        statuses.addAll(validateStatuses);

        return statuses;
    }

    protected Optional<Integer> parseArgs(int currentIndex, final String[] args) throws IllegalArgumentException {
        final String currentArg = args[currentIndex];
        checkArgument(currentIndex, args, currentArg);
        String currentArgValue = "";
        // currentArgValue stays empty when the argument is the last token.
        if (args.length > currentIndex + 1) {
            currentArgValue = args[currentIndex + 1];
        }
        return parseArgumentAtIndex(currentArgValue, currentArg);
    }

    /**
     * Parse an individual argument with its value. Returns an {@link Optional} that contains the
     * number of arguments to consume just after the argument (e.g.: if 0 is returned, then only the
     * argument has been parsed, if 1 is returned, then the argument and its value have been parsed,
     * ...). If this number is not defined, it is assumed that the argument is unknown.
     * 
     * @param currentArgValue
     *            The value following the argument to parse, or an empty string if there is none.
     * @param currentArg
     *            The argument to parse.
     * @return the number of arguments consumed after the argument.
     */
    protected Optional<Integer> parseArgumentAtIndex(final String currentArgValue, final String currentArg) {
        Optional<Integer> parsedArgument = Optional.empty();
        if ("-hostname".equalsIgnoreCase(currentArg)) {
            parsedArgument = Optional.of(1);
            hostname = currentArgValue;
        } else if ("-port".equalsIgnoreCase(currentArg)) {
            parsedArgument = Optional.of(1);
            // The field is assigned before the check, so an invalid value remains in port after
            // the error is reported.
            port = currentArgValue;
            try {
                Integer.parseInt(port);
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException(
                        "The value '" + port + "' given for the port should have been an Integer.");
            }
        } else if ("-repositoryLogin".equalsIgnoreCase(currentArg)) {
            parsedArgument = Optional.of(1);
            login = currentArgValue;
            // validateArguments uses this flag to reject a mix with -repositoryCredentials.
            loginOrPasswordProvided = true;
        } else if ("-repositoryPassword".equalsIgnoreCase(currentArg)) {
            parsedArgument = Optional.of(1);
            password = currentArgValue.toCharArray();
            loginOrPasswordProvided = true;
        } else if ("-repositoryCredentials".equalsIgnoreCase(currentArg)) {
            parsedArgument = Optional.of(1);
            final String[] credentialsFromFile = getCredentialsFromFile(currentArgValue);
            // Only a login/password pair is applied. On an empty result the credentials are left
            // unchanged, credentialsProvided stays false, and the reason is only logged.
            if (credentialsFromFile.length == 2) {
                login = credentialsFromFile[0];
                password = credentialsFromFile[1].toCharArray();
                credentialsProvided = true;
            }
        } else if ("-reponame".equalsIgnoreCase(currentArg)) {
            parsedArgument = Optional.of(1);
            repoName = currentArgValue;
        } else if ("-connectionType".equalsIgnoreCase(currentArg)) {
            parsedArgument = Optional.of(1);
            // getByName yields null for an unknown name. Because of the assignment, connectionType
            // then stays null after the error.
            connectionType = ConnectionType.getByName(currentArgValue);
            if (connectionType == null) {
                throw new IllegalArgumentException(
                        "The value '" + currentArgValue + "' given for the connection type is unkwown");
            }
        } else if ("-overrideExistingProject".equalsIgnoreCase(currentArg)) {
            parsedArgument = Optional.of(1);
            // Any value other than "true", ignoring case, gives false.
            overrideExistingProject = Boolean.parseBoolean(currentArgValue);
        } else if ("-help".equalsIgnoreCase(currentArg)) {
            parsedArgument = Optional.of(0);
            needHelp = true;
        } else if ("-addTimestampToResultFiles".equalsIgnoreCase(currentArg)) {
            parsedArgument = Optional.of(1);
            addTimestampToResultFiles = Boolean.parseBoolean(currentArgValue);
        } else if ("-timeout".equalsIgnoreCase(currentArg)) {
            parsedArgument = Optional.of(1);
            // A non-numeric value throws NumberFormatException, which is an
            // IllegalArgumentException, so parseArgs reports it as a parameter error.
            timeout = Long.parseLong(currentArgValue);
        }
        // Some parameters of application launcher are also managed and ignored
        else if ("-eclipse.keyring".equalsIgnoreCase(currentArg)) {
            // The launcher's value is consumed here so neither token is reported as unknown.
            parsedArgument = Optional.of(1);
        } else if ("-eclipse.password".equalsIgnoreCase(currentArg)) {
            parsedArgument = Optional.of(1);
        }
        return parsedArgument;
    }

    /**
     * Some final treatment made once the arguments have been parsed.
     */
    protected void postParseArgs() {
        /*
         * If the password is not set in the argument list,
         */
        if (getPassword().length == 0) {
            // ... we search it in secure storage
            setCredentialsFromSecureStorage();
        }

        /*
         * We check if a java properties which contains the login/password is defined, in order to let the security
         * providers check the values and throw an exception if they are invalid.
         */
        this.login = CollabConfigurationHelper.getProperty("fr.brarivan.dsl.viewpoint.collab.credentials.tools.net4j.login",
                login);
        // The order of precedence is: arguments or credentials file, then secure storage when the
        // password is still empty, then these system properties, which override both when defined.
        this.password = CollabConfigurationHelper
                .getProperty("fr.brarivan.dsl.viewpoint.collab.credentials.tools.net4j.password",
                        (this.password == null ? "" : String.valueOf(this.password)))
                .toCharArray();
    }

    /**
     * Validates parsed arguments, check if they make sense.
     * 
     * @return the statuses of the validation errors.
     */
    protected MultiStatus validateArguments() {
        MultiStatus statuses = new MultiStatus("fr.brarivan.dsl.viewpoint.collab.importer", 0,
                IMPORTER_EXPORTER_ARGUMENTS_PARSING_STATUS, null);
        // The checks are chained, so only the first credential problem is reported.
        if (areCredentialRequired()) {
            // Username and password must be provided either as arguments or in a file, not both.
            if (loginOrPasswordProvided && credentialsProvided) {
                statuses.add(ImporterActivator.createErrorStatus(PARAMETER_ERROR
                        + "-repositoryCredentials parameter can not be used with -repositoryLogin or -repositoryPassword parameters"));
            } else if (StringUtil.isEmpty(getLogin())) {
                statuses.add(ImporterActivator.createErrorStatus(PARAMETER_ERROR
                        + "The login is required. Make sure you provided it either with -repositoryLogin or with -repositoryCredentials"));
            } else if (getPassword() == null || getPassword().length == 0) {
                statuses.add(ImporterActivator.createErrorStatus(PARAMETER_ERROR
                        + "The password is required. Make sure you either, provided it either with -repositoryPassword or with -repositoryCredentials, or set it in the securage storage for the targeted repository."));
            }
        }
        return statuses;
    }

    public abstract String getApplicationName();

    /**
     * Indicates whether credentials are required or not.
     * 
     * @return {@code true} if a login/password is required for these arguments, {@code false}
     *         otherwise.
     */
    protected abstract boolean areCredentialRequired();

    /**
     * Checks if the argument expects or not a value.
     * 
     * @param currentIndex
     *            the index of the argument
     * @param args
     *            the whole argument list
     * @param currentArg
     *            the argument to check
     * @throws IllegalArgumentException
     *             if the argument expects a value and is not followed by one
     */
    protected void checkArgument(int currentIndex, final String[] args, final String currentArg)
            throws IllegalArgumentException {
        // If the argument expects a value, and there is no value at i+1, an
        // exception raises
        if (argumentsWithoutValue.stream().noneMatch(currentArg::equalsIgnoreCase)) {
            try {
                final String nextArg = args[currentIndex + 1];
                // A following token that starts with "-" counts as a value only if it parses as an
                // integer. For example, "-1" is accepted, but "-port" makes this method throw.
                if (nextArg.startsWith("-")) {
                    // If this is a negative number this does not count
                    Integer.parseInt(nextArg);
                }
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                // This also covers the last token, where reading past the end throws
                // ArrayIndexOutOfBoundsException.
                throw new IllegalArgumentException(
                        "Could not parse " + currentArg + ". It is expected to be followed by an argument");
            }
        }
    }

    public void printHelp() {
        String message = ""; //$NON-NLS-1$
        final StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(getApplicationName()).append("\n");
        buildHelpMessage(strBuilder);
        strBuilder.append("-help : prints help message\n");
        message = strBuilder.toString();
        // The help text goes to the activator's info log.
        ImporterActivator.logInfo(message);
    }

    /**
     * Builds a part of the help message related to the arguments.
     * 
     * @param strBuilder
     *            the string builder to use to build the message.
     * @note the beginning of this helper message is already set.
     */
    protected void buildHelpMessage(final StringBuilder strBuilder) {
        // Hostname
        strBuilder.append("-hostname").append(" value: defines the team server hostname (default : localhost)\n"); //$NON-NLS-2$ //$NON-NLS-3$
        // Port
        strBuilder.append("-port").append(" value: defines the team server port (default : 2036)\n"); //$NON-NLS-2$ //$NON-NLS-3$
        // Repository credentials
        strBuilder.append("-repositoryCredentials")
                .append(" value: path to a property file containing the login/password to use to connect to the server\n"); //$NON-NLS-1$
        // Repository login
        strBuilder
                .append("-repositoryLogin")
                .append(" value: login to use to connect to the server (importer/exporter fails if -repositoryCredentials is also used)\n"); //$NON-NLS-1$
        // Repository password
        strBuilder
                .append("-repositoryPassword")
                .append(" value : password to use to connect to the server. If not provided, the password is searched in secure storage(importer/exporter fails if -repositoryCredentials is also used)\n"); //$NON-NLS-1$
        // CDO connexion type
        strBuilder.append("-connectionType").append(" value: defines the CDO server connection type tcp or ssl (default : tcp)\n"); //$NON-NLS-2$ //$NON-NLS-3$
        // CDO repository name
        strBuilder.append("-reponame").append(" value: defines the team server repository name (default : repoCapella)\n"); //$NON-NLS-2$ //$NON-NLS-3$
        // Log folder
        strBuilder.append("-logFolder").append(" value: defines the folder where to save logs (default : workspace)\n"); //$NON-NLS-2$ //$NON-NLS-3$
        // time stamp
        strBuilder.append("-addTimestampToResultFiles")
                .append(" value : add a time stamp to result files name (logs..) (default : true)\n"); //$NON-NLS-1$
        // Override
        strBuilder.append("-overrideExistingProject")
                .append(" value: this parameter aims at overriding existing resources on the repository. See documentation for different cases\n"); //$NON-NLS-1$
        // timeout in milliseconds
        strBuilder.append("-timeout").append(" value: session timeout used in ms (default : 60000)\n"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private void setCredentialsFromSecureStorage() {
        // This uses the hostname, port, repository name and connection type parsed so far, so it
        // relies on parsing being complete.
        final RepositoryConfig repoConfig = CDOConfigUtils.createRepositoryConfig(hostname, port, repoName,
                connectionType);
        final CDOAuthenticationManager credentialProvider = new CollabApplicationsCredentialsProvider(getLogin());
        credentialProvider.setRepositoryConfig(repoConfig);
        final IPasswordCredentials credentialsFromSecureStorage = credentialProvider.getCredentials();
        if (credentialsFromSecureStorage != null) {
            // When secure storage has an entry, it replaces the login as well as the password.
            login = credentialsFromSecureStorage.getUserID();
            password = credentialsFromSecureStorage.getPassword();
        }
    }

    @Override
    public boolean isNeedHelp() {
        return needHelp;
    }

    @Override
    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    @Override
    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    @Override
    public String getRepoName() {
        return repoName;
    }

    @Override
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    @Override
    public String getLogin() {
        return login;
    }

    @Override
    public char[] getPassword() {
        return password;
    }

    @Override
    public String getLogFolder() {
        return logFolder;
    }

    @Override
    public boolean isAddTimestampToResultFiles() {
        return addTimestampToResultFiles;
    }

    @Override
    public boolean overrideExistingProject() {
        return overrideExistingProject;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    /**
     * Retrieves the couple login/password from the credentials file.
     * 
     * @param filepath
     *            The path to the credentials file.
     * @return A String array containing the login/password couple, or an empty array if it could
     *         not be read
     */
    protected String[] getCredentialsFromFile(String filepath) {
        if (filepath != null) {
            final File file = new File(filepath);
            if (file.exists()) {
                final FileInputStream stream = IOUtil.openInputStream(file);

                try {
                    final Properties properties = new Properties();
                    properties.load(stream);
                    // The file must hold exactly one entry: its key is the login and its value the
                    // password, for example "myLogin=myPassword".
                    switch (properties.size()) {
                        case 0:
                            ImporterActivator.logError("No login/password couple defined in credentials file: " //$NON-NLS-1$
                                    + filepath, null);
                            return new String[0];
                        case 1:
                            final Map.Entry<Object, Object> entry = properties.entrySet().iterator().next();
                            final String login = (String) entry.getKey();
                            final String password = (String) entry.getValue();
                            return new String[] { login, password };
                        default:
                            ImporterActivator.logError("Only one login/password couple is allowed in credentials file: " //$NON-NLS-1$
                                    + filepath, null);
                            return new String[0];
                    }
                } catch (IOException ex) {
                    // Read failures surface as an unchecked IORuntimeException. It is not an
                    // IllegalArgumentException, so the argument loops do not catch it.
                    throw new IORuntimeException(ex);
                } finally {
                    // The stream is closed on every path, including the early returns inside the
                    // switch.
                    IOUtil.closeSilent(stream);
                }
            } else {
                ImporterActivator.logError("Invalid credentials file path: " + filepath, null); //$NON-NLS-1$
            }
        } else {
            ImporterActivator.logError("Invalid credentials file path", null); //$NON-NLS-1$
        }
        // A null or missing path is only logged. The empty array leaves the caller's credentials
        // unchanged.
        return new String[0];
    }
}
