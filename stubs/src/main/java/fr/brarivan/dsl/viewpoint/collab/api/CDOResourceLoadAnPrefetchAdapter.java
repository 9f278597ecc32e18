// Stand-in for the collaboration platform's prefetch adapter.
package fr.brarivan.dsl.viewpoint.collab.api;

import org.eclipse.emf.cdo.common.revision.CDORevision;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Prefetches the whole content of each CDO resource once it is loaded in the resource set.
 */
public class CDOResourceLoadAnPrefetchAdapter extends AdapterImpl {

	@Override
	public void notifyChanged(Notification notification) {
		Object notifier = notification.getNotifier();
		if (notifier instanceof ResourceSet && notification.getFeatureID(ResourceSet.class) == ResourceSet.RESOURCE_SET__RESOURCES
				&& notification.getNewValue() instanceof CDOResource) {
			CDOResource resource = (CDOResource) notification.getNewValue();
			resource.eAdapters().add(this);
			prefetch(resource);
		} else if (notifier instanceof CDOResource && notification.getFeatureID(Resource.class) == Resource.RESOURCE__IS_LOADED) {
			prefetch((CDOResource) notifier);
		}
	}

	private static void prefetch(CDOResource resource) {
		if (resource.isLoaded()) {
			resource.cdoPrefetch(CDORevision.DEPTH_INFINITE);
		}
	}

	public static void addCDOResourceLoadAndPrefetchAdapter(ResourceSet resourceSet) {
		if (getAdapter(resourceSet) == null) {
			resourceSet.eAdapters().add(new CDOResourceLoadAnPrefetchAdapter());
		}
	}

	public static void removeCDOResourceLoadAndPrefetchAdapter(ResourceSet resourceSet) {
		CDOResourceLoadAnPrefetchAdapter adapter = getAdapter(resourceSet);
		if (adapter != null) {
			resourceSet.eAdapters().remove(adapter);
			for (Resource resource : resourceSet.getResources()) {
				resource.eAdapters().remove(adapter);
			}
		}
	}

	private static CDOResourceLoadAnPrefetchAdapter getAdapter(ResourceSet resourceSet) {
		return (CDOResourceLoadAnPrefetchAdapter) resourceSet.eAdapters().stream()
				.filter(CDOResourceLoadAnPrefetchAdapter.class::isInstance).findFirst().orElse(null);
	}
}
