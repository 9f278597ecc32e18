package fr.brarivan.dsl.viewpoint.collab.importer.internal;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.cdo.server.CDOServerImporter;
import org.eclipse.emf.cdo.server.CDOServerUtil;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.server.mem.MEMStoreUtil;
import org.eclipse.emf.cdo.server.net4j.CDONet4jServerUtil;
import org.eclipse.emf.cdo.spi.server.InternalRepository;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.acceptor.IAcceptor;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;

/**
 * An in-process CDO repository filled from a repository extraction, reachable through a Net4j TCP
 * acceptor on a free local port.
 */
public class EmbeddedCDOServer {

	private static final String HOST = "127.0.0.1"; //$NON-NLS-1$

	private IManagedContainer container;

	private IRepository repository;

	private IAcceptor acceptor;

	private int port;

	/**
	 * Starts the repository from the XML extraction; the repository takes the name the extraction
	 * gives it.
	 * 
	 * @param extraction
	 *            the XML extraction of a repository
	 * @param monitor
	 *            the progress monitor
	 * @param supportingAudits
	 *            true to keep the history of the objects (views at a past time, changes of a commit)
	 * @throws Exception
	 *             if the extraction cannot be read or the server cannot start
	 */
	public void start(File extraction, IProgressMonitor monitor, boolean supportingAudits) throws Exception {
		if (extraction.getName().endsWith(".bin")) { //$NON-NLS-1$
			throw new IOException("CDO 4.7 has no binary repository extraction: " + extraction //$NON-NLS-1$
					+ " can not be read. Use an XML extraction."); //$NON-NLS-1$
		}
		String repositoryName = readRepositoryName(extraction);
		monitor.beginTask("Start the repository " + repositoryName + " from " + extraction, 1); //$NON-NLS-1$ //$NON-NLS-2$

		container = ContainerUtil.createContainer();
		Net4jUtil.prepareContainer(container);
		TCPUtil.prepareContainer(container);
		CDONet4jServerUtil.prepareContainer(container);
		container.activate();

		Map<String, String> properties = new HashMap<>();
		properties.put(IRepository.Props.OVERRIDE_UUID, repositoryName);
		properties.put(IRepository.Props.SUPPORTING_AUDITS, Boolean.toString(supportingAudits));
		properties.put(IRepository.Props.SUPPORTING_BRANCHES, Boolean.toString(supportingAudits));
		repository = CDOServerUtil.createRepository(repositoryName, MEMStoreUtil.createMEMStore(), properties);
		((InternalRepository) repository).setContainer(container);
		try (InputStream in = new BufferedInputStream(new FileInputStream(extraction))) {
			new CDOServerImporter.XML(repository).importRepository(in);
		}
		CDOServerUtil.addRepository(container, repository);

		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		acceptor = TCPUtil.getAcceptor(container, HOST + ':' + port);
		monitor.done();
	}

	private static String readRepositoryName(File extraction) throws IOException, XMLStreamException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(extraction))) {
			XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
			while (reader.hasNext()) {
				if (reader.next() == XMLStreamReader.START_ELEMENT && "repository".equals(reader.getLocalName())) { //$NON-NLS-1$
					return reader.getAttributeValue(null, "name"); //$NON-NLS-1$
				}
			}
		}
		throw new IOException(extraction + " is no repository extraction."); //$NON-NLS-1$
	}

	public String getHost() {
		return HOST;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Closes the acceptor and the repository.
	 */
	public void stop() {
		LifecycleUtil.deactivate(acceptor);
		LifecycleUtil.deactivate(repository);
		LifecycleUtil.deactivate(container);
	}
}
