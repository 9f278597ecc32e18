// Stand-in for Sirius' modeling project nature (org.eclipse.sirius.nature.modelingproject): declared so that projects can carry it.
package org.eclipse.sirius.business.api.session;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The nature of a project that holds a representations file.
 */
public class ModelingProjectNature implements IProjectNature {

	private IProject project;

	@Override
	public void configure() {
	}

	@Override
	public void deconfigure() {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
