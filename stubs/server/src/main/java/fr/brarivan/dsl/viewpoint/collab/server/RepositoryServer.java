// Stand-in for the collaboration repository server: a launcher of a real CDO 4.7 server (MEMStore, Net4j TCP).
package fr.brarivan.dsl.viewpoint.collab.server;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.net4j.CDONet4jSession;
import org.eclipse.emf.cdo.net4j.CDONet4jSessionConfiguration;
import org.eclipse.emf.cdo.net4j.CDONet4jUtil;
import org.eclipse.emf.cdo.security.Realm;
import org.eclipse.emf.cdo.security.SecurityFactory;
import org.eclipse.emf.cdo.server.CDOServerExporter;
import org.eclipse.emf.cdo.server.CDOServerUtil;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.server.mem.MEMStoreUtil;
import org.eclipse.emf.cdo.server.net4j.CDONet4jServerUtil;
import org.eclipse.emf.cdo.spi.server.InternalRepository;
import org.eclipse.emf.cdo.spi.server.InternalSessionManager;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.acceptor.IAcceptor;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.security.PasswordCredentialsProvider;
import org.eclipse.net4j.util.security.UserManager;

/**
 * A CDO repository (in memory, with audits and branches, its UUID being its name) behind a Net4j TCP acceptor on
 * 127.0.0.1. With users, sessions must log in as one of them and a /security resource holds a Realm that lists
 * them. Usage: RepositoryServer [-port 2036] [-reponame repositoryName] [-user login:password]... [-extraction file.xml];
 * the extraction (XML) is written when the server stops.
 */
public final class RepositoryServer {

	private static final String HOST = "127.0.0.1";

	private final IManagedContainer container;

	private final IRepository repository;

	private final IAcceptor acceptor;

	private final File extraction;

	private RepositoryServer(String repositoryName, int port, Map<String, String> users, File extraction) throws Exception {
		this.extraction = extraction;
		container = ContainerUtil.createContainer();
		Net4jUtil.prepareContainer(container);
		TCPUtil.prepareContainer(container);
		CDONet4jServerUtil.prepareContainer(container);
		CDONet4jUtil.prepareContainer(container);
		container.activate();

		Map<String, String> properties = new HashMap<>();
		properties.put(IRepository.Props.OVERRIDE_UUID, repositoryName);
		properties.put(IRepository.Props.SUPPORTING_AUDITS, "true");
		properties.put(IRepository.Props.SUPPORTING_BRANCHES, "true");
		repository = CDOServerUtil.createRepository(repositoryName, MEMStoreUtil.createMEMStore(), properties);
		((InternalRepository) repository).setContainer(container);
		if (!users.isEmpty()) {
			UserManager userManager = new UserManager();
			userManager.activate();
			users.forEach((login, password) -> userManager.addUser(login, password.toCharArray()));
			InternalSessionManager sessionManager = (InternalSessionManager) CDOServerUtil.createSessionManager();
			sessionManager.setUserManager(userManager);
			((InternalRepository) repository).setSessionManager(sessionManager);
		}
		CDOServerUtil.addRepository(container, repository);
		acceptor = TCPUtil.getAcceptor(container, HOST + ':' + port);
		if (!users.isEmpty()) {
			writeSecurityModel(repositoryName, port, users);
		}
	}

	/**
	 * Starts a server.
	 * 
	 * @param users
	 *            login to password; none: no authentication and no security model
	 * @param extraction
	 *            where to write the XML extraction of the repository when it stops, or null
	 */
	public static RepositoryServer start(String repositoryName, int port, Map<String, String> users, File extraction)
			throws Exception {
		return new RepositoryServer(repositoryName, port, users, extraction);
	}

	/** The /security resource: a Realm listing the users, committed by the first of them. */
	private void writeSecurityModel(String repositoryName, int port, Map<String, String> users) {
		Map.Entry<String, String> first = users.entrySet().iterator().next();
		CDONet4jSessionConfiguration configuration = CDONet4jUtil.createNet4jSessionConfiguration();
		configuration.setConnector(TCPUtil.getConnector(container, HOST + ':' + port));
		configuration.setRepositoryName(repositoryName);
		configuration.setCredentialsProvider(new PasswordCredentialsProvider(first.getKey(), first.getValue().toCharArray()));
		CDONet4jSession session = configuration.openNet4jSession();
		try {
			CDOTransaction transaction = session.openTransaction();
			CDOResource resource = transaction.createResource("/security");
			Realm realm = SecurityFactory.eINSTANCE.createRealm(repositoryName);
			users.keySet().forEach(login -> realm.getItems().add(SecurityFactory.eINSTANCE.createUser(login)));
			resource.getContents().add(realm);
			transaction.setCommitComment("Security model");
			transaction.commit();
		} catch (Exception e) {
			throw new IllegalStateException("Unable to write the security model", e);
		} finally {
			session.close();
		}
	}

	/**
	 * Stops the server, after writing the extraction when one was asked for.
	 */
	public synchronized void stop() throws Exception {
		if (!LifecycleUtil.isActive(repository)) {
			return;
		}
		LifecycleUtil.deactivate(acceptor);
		if (extraction != null) {
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(extraction))) {
				new CDOServerExporter.XML(repository).exportRepository(out);
			}
			System.out.println("Extraction written to " + extraction);
		}
		LifecycleUtil.deactivate(repository);
		LifecycleUtil.deactivate(container);
	}

	public static void main(String[] args) throws Exception {
		int port = 2036;
		String repositoryName = "repositoryName";
		Map<String, String> users = new LinkedHashMap<>();
		File extraction = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "-port":
				port = Integer.parseInt(args[i + 1]);
				break;
			case "-reponame":
				repositoryName = args[i + 1];
				break;
			case "-user":
				String[] user = args[i + 1].split(":", 2);
				users.put(user[0], user.length > 1 ? user[1] : "");
				break;
			case "-extraction":
				extraction = new File(args[i + 1]).getAbsoluteFile();
				break;
			default:
				throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		RepositoryServer server = start(repositoryName, port, users, extraction);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		System.out.println("Repository " + repositoryName + " listening on " + HOST + ':' + port + " (Ctrl-C stops it)");
		Thread.currentThread().join();
	}
}
