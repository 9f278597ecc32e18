// Stand-in for Sirius' session details report.
package org.eclipse.sirius.business.internal.query;

import org.eclipse.core.resources.IFile;

/**
 * A few lines on the session of a representations file.
 */
public class SessionDetailsReport {

	private final IFile airdFile;

	public SessionDetailsReport(IFile airdFile) {
		this.airdFile = airdFile;
	}

	public String getSessionFormattedInformation() {
		return airdFile.getFullPath().toString();
	}
}
