/*
 * Adds to the importer's copy sources every resource in the source resource set whose URI is
 * either a workspace platform resource or not a platform URI at all.
 */
package fr.brarivan.dsl.viewpoint.collab.importer.exporter.internal;

import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;

import java.util.Collection;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Specific implementation of a {@link CDOImporter}.
 * 
 */
public class FileCDOImporter extends CDOImporter {

    @Override
    protected void findAdditionalResourcesFromResourceSet(ResourceSet sourceResourceSet, Set<EObject> allRootsToCopy,
            Collection<Resource> resourcesUsedAsSources) {
        
        for (Resource resource : sourceResourceSet.getResources()) {
            // Keeps platform:/resource and non-platform URIs such as file URIs; other platform
            // URIs, for example platform:/plugin, are skipped.
            if (resource.getURI().isPlatformResource() || !resource.getURI().isPlatform()) {
                // Appends to the caller's collection without checking whether the resource is
                // already present.
                resourcesUsedAsSources.add(resource);
            }
        }
        
    }
}
