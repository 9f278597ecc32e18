// Stand-in for EMF Transaction's TransactionUtil: the editing domain of a resource set.
package org.eclipse.emf.transaction.util;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;

/**
 * Transaction helpers.
 */
public final class TransactionUtil {

	private TransactionUtil() {
	}

	/**
	 * @return the editing domain that the resource set, or one of its adapters, provides; else null.
	 */
	public static EditingDomain getEditingDomain(ResourceSet resourceSet) {
		if (resourceSet instanceof IEditingDomainProvider) {
			return ((IEditingDomainProvider) resourceSet).getEditingDomain();
		}
		return resourceSet.eAdapters().stream().filter(IEditingDomainProvider.class::isInstance)
				.map(adapter -> ((IEditingDomainProvider) adapter).getEditingDomain()).findFirst().orElse(null);
	}
}
