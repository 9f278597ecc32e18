/*
 * Starts the command-line applications as child processes through start.sh at the project root,
 * passing a per-run workspace in COLLAB_WORKSPACE and a home folder shared by this runner's runs
 * in COLLAB_HOME. run waits up to 300 seconds, force-kills the process tree on timeout and returns
 * exit code, merged console output and workspace as a Run. runUntilCommonLogs instead polls the
 * workspace and stops the process tree once enough log files exist. The static helpers serve the
 * server side of a test: freePort picks a port, startServer launches a RepositoryServer with login
 * and password pairs, and inSession opens a CDO client session over TCP so commitComments can read
 * the commit history. copyProjects and concat prepare input folders and argument arrays.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brarivan.dsl.viewpoint.collab.server.RepositoryServer;

import org.eclipse.emf.cdo.net4j.CDONet4jSession;
import org.eclipse.emf.cdo.net4j.CDONet4jSessionConfiguration;
import org.eclipse.emf.cdo.net4j.CDONet4jUtil;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.security.PasswordCredentialsProvider;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs the applications as a user does, through the start script, each run in its own workspace; the
 * secure storage lives in one folder per runner.
 */
final class ApplicationRunner {

	/** The result of one run. */
	static final class Run {
		final int exitCode;
		final String output;
		final Path workspace;

		Run(int exitCode, String output, Path workspace) {
			this.exitCode = exitCode;
			this.output = output;
			this.workspace = workspace;
		}

		/** @return the content of the common log file, e.g. "Importer" for ImporterCommon_..._log.txt. */
		String commonLog(String application) throws IOException {
			// Files.list is not recursive, so only logs directly in the workspace count;
			// try-with-resources closes the directory stream.
			try (Stream<Path> files = Files.list(workspace)) {
				List<Path> logs = files.filter(f -> f.getFileName().toString().startsWith(application + "Common"))
						.collect(Collectors.toList());
				// Zero or several matching files fail the test instead of one being picked
				// arbitrarily.
				assertTrue(logs.size() == 1, "one common log file in " + workspace + ": " + logs);
				return Files.readString(logs.get(0));
			}
		}
	}

	/**
	 * Made absolute and normalized so the script path does not depend on the working directory;
	 * without the property the parent of the working directory is used.
	 */
	private static final Path ROOT = Path.of(System.getProperty("project.root", "..")).toAbsolutePath().normalize();

	private final Path home;

	ApplicationRunner(Path home) {
		this.home = home;
	}

	Run run(String application, String... arguments) throws Exception {
		// Each call gets a fresh temporary workspace under home, so runs share no workspace state.
		return run(Files.createTempDirectory(home, "workspace"), application, arguments);
	}

	Run run(Path workspace, String application, String... arguments) throws Exception {
		File output = Files.createTempFile(home, application, ".out").toFile();
		Process process = start(workspace, output, application, arguments);
		// destroyForcibly on the script alone does not end the processes it started, so the
		// descendants are killed first, while the parent still exists to list them.
		if (!process.waitFor(300, TimeUnit.SECONDS)) {
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
			throw new AssertionError(application + " did not end: " + Files.readString(output.toPath()));
		}
		// exitValue is only valid once the process has ended, which the successful waitFor
		// guarantees.
		return new Run(process.exitValue(), Files.readString(output.toPath(), StandardCharsets.UTF_8), workspace);
	}

	/** Starts the application through the start script, its console going to the output file. */
	private Process start(Path workspace, File output, String application, String... arguments) throws IOException {
		List<String> command = new ArrayList<>(List.of(ROOT.resolve("start.sh").toString(), application));
		command.addAll(Arrays.asList(arguments));
		// stderr is merged into stdout, so the output file holds both streams in the order they
		// were written.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output);
		builder.environment().put("COLLAB_WORKSPACE", workspace.toString());
		builder.environment().put("COLLAB_HOME", home.resolve("home").toString());
		return builder.start();
	}

	/** Starts a run and stops it, with its relaunches, once the workspace holds that many common log files. */
	Path runUntilCommonLogs(String application, int count, String... arguments) throws Exception {
		Path workspace = Files.createTempDirectory(home, "workspace");
		Process process = start(workspace, Files.createTempFile(home, application, ".out").toFile(), application, arguments);
		try {
			// At most 300 polls one second apart, about five minutes; the loop also ends as soon
			// as the process exits.
			for (int i = 0; i < 300 && process.isAlive(); i++) {
				try (Stream<Path> files = Files.list(workspace)) {
					// Counts any file name containing "Common", a looser test than the prefix
					// match in commonLog; with count 2 the loop stops once a second such file
					// appears.
					if (files.filter(f -> f.getFileName().toString().contains("Common")).count() >= count) {
						break;
					}
				}
				Thread.sleep(1000);
			}
		} finally {
			// Plain destroy asks the processes to end rather than killing them; the 30-second wait
			// result is not checked, and the workspace is returned even when the count was never
			// reached, so callers must check the logs themselves.
			process.descendants().forEach(ProcessHandle::destroy);
			process.destroy();
			process.waitFor(30, TimeUnit.SECONDS);
		}
		return workspace;
	}

	static int freePort() {
		// Port 0 lets the operating system pick a free port; the socket is closed on return so the
		// caller can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Runs the check in a CDO client session on a stand-in server. */
	static void inSession(int port, String repositoryName, String login, String password, Consumer<CDONet4jSession> check) {
		// The Net4j, TCP and CDO factories must be registered in the container before it is
		// activated, or getConnector cannot build a TCP connector.
		IManagedContainer container = ContainerUtil.createContainer();
		Net4jUtil.prepareContainer(container);
		TCPUtil.prepareContainer(container);
		CDONet4jUtil.prepareContainer(container);
		container.activate();
		CDONet4jSessionConfiguration configuration = CDONet4jUtil.createNet4jSessionConfiguration();
		// The connector targets the loopback address, so the server must run on this machine.
		configuration.setConnector(TCPUtil.getConnector(container, "127.0.0.1:" + port));
		configuration.setRepositoryName(repositoryName);
		configuration.setCredentialsProvider(new PasswordCredentialsProvider(login, password.toCharArray()));
		CDONet4jSession session = configuration.openNet4jSession();
		try {
			check.accept(session);
		} finally {
			session.close();
			container.deactivate();
		}
	}

	/** @return the comments of the commits of the repository, oldest first. */
	static List<String> commitComments(CDONet4jSession session) {
		List<String> comments = new ArrayList<>();
		// The time range runs from the repository's creation to the session's last update, so
		// every commit the session has seen is reported.
		session.getCommitInfoManager().getCommitInfos(session.getBranchManager().getMainBranch(),
				session.getRepositoryInfo().getCreationTime(), session.getLastUpdateTime(), info -> comments.add(info.getComment()));
		return comments;
	}

	/** Copies the test projects into a new folder. */
	static Path copyProjects(Path folder) throws IOException {
		Path source = Path.of(System.getProperty("project.root", "..")).resolve("tests/src/test/resources/projects");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : files.collect(Collectors.toList())) {
				// Relativizing through toString lets the path resolve in the target folder; the
				// walk root itself maps to folder, and Files.walk lists directories before their
				// contents, so parents exist before files are copied.
				Path target = folder.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					// Without copy options Files.copy throws when the target exists, so folder
					// must not already hold these files.
					Files.copy(file, target);
				}
			}
		}
		return folder;
	}

	/** The arguments of both arrays, in order. */
	static String[] concat(String[] first, String... second) {
		// copyOf pads the new array with nulls, which arraycopy then fills; concat({"-a"}, "x",
		// "y") gives {"-a", "x", "y"}.
		String[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	/** Starts a stand-in server with the users given as "login", "password", ... */
	static RepositoryServer startServer(String repositoryName, int port, File extraction, String... users) throws Exception {
		Map<String, String> logins = new LinkedHashMap<>();
		// The i + 1 bound drops a trailing login without a password, e.g. ("u1", "p1", "u2") gives
		// {u1=p1}; a repeated login keeps its last password at its first position.
		for (int i = 0; i + 1 < users.length; i += 2) {
			logins.put(users[i], users[i + 1]);
		}
		return RepositoryServer.start(repositoryName, port, logins, extraction);
	}
}
