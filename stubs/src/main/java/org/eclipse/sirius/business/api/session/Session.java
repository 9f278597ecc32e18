// Stand-in for Sirius' session over a representations (.aird) file.
package org.eclipse.sirius.business.api.session;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

/**
 * A session over a representations file.
 */
public interface Session {

	void open(IProgressMonitor monitor);

	boolean isOpen();

	void close(IProgressMonitor monitor);

	Collection<Resource> getSemanticResources();

	Collection<Viewpoint> getSelectedViewpoints(boolean includeReferencedAnalysis);
}
