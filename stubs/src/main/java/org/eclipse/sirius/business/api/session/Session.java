// Stand-in for Sirius' session over a representations (.aird) file, in the format of model/representations.ecore.
package org.eclipse.sirius.business.api.session;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

/**
 * A session over a representations file: its semantic resources are those of the model roots it
 * references, its viewpoints those it names.
 */
public class Session {

	private final URI sessionResourceURI;

	private ResourceSet resourceSet;

	public Session(URI sessionResourceURI) {
		this.sessionResourceURI = sessionResourceURI;
	}

	public void open(IProgressMonitor monitor) {
		resourceSet = new ResourceSetImpl();
		resourceSet.getResource(sessionResourceURI, true);
		EcoreUtil.resolveAll(resourceSet);
	}

	public boolean isOpen() {
		return resourceSet != null;
	}

	public void close(IProgressMonitor monitor) {
		resourceSet.getResources().forEach(Resource::unload);
		resourceSet = null;
	}

	public Collection<Resource> getSemanticResources() {
		return getValues("models").stream().map(model -> ((EObject) model).eResource())
				.filter(resource -> resource != null).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * The includeReferencedAnalysis argument is ignored in this stub, which reads only the names
	 * held by the file's own Analysis root, whereas in Sirius true also adds the viewpoints
	 * selected in referenced analyses.
	 */
	public Collection<Viewpoint> getSelectedViewpoints(boolean includeReferencedAnalysis) {
		return getValues("selectedViewpoints").stream().map(name -> new Viewpoint((String) name)) //$NON-NLS-1$
				.collect(Collectors.toList());
	}

	private List<?> getValues(String featureName) {
		EObject analysis = resourceSet.getResource(sessionResourceURI, false).getContents().get(0);
		return (List<?>) analysis.eGet(analysis.eClass().getEStructuralFeature(featureName));
	}
}
