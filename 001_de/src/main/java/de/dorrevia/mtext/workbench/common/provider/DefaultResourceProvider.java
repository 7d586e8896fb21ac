/*
 * Resource provider built on one shared WorkspaceResourceProvider and the given caches, which
 * keeps its storage's change notifications in step with its own listeners. When the storage is a
 * ResourceChanger, the provider registers itself in the constructor and unregisters in dispose.
 * Each external listener is added to or removed from both the storage and the base class. The two
 * listing methods filter by name prefix themselves: they ask the base class for every match with a
 * null prefix and copy only the entries whose name begins with the prefix.
 */
package de.dorrevia.mtext.workbench.common.provider;

import de.dorrevia.mtext.docstore.provider.BaseDefaultResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceStorage;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceCaches;
import de.dorrevia.mtext.docstore.provider.ResourceChanger;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DefaultResourceProvider extends BaseDefaultResourceProvider {
  /**
   * Static and not final: every instance created afterwards is built on the object held here at
   * that moment.
   */
  static WorkspaceResourceProvider WORKSPACE_RESOURCE_PROVIDER = new WorkspaceResourceProvider();

  public DefaultResourceProvider(final ResourceCaches resourceCaches) {
    super(WORKSPACE_RESOURCE_PROVIDER, resourceCaches);

    final IResourceStorage storage = getStorage();
    // Only storages that implement ResourceChanger report changes; any other storage is used
    // without this registration.
    if (storage instanceof ResourceChanger) {
      ((ResourceChanger) storage).addResourceChangeListener(this);
    }
  }

  @Override
  public void addResourceChangeListener(final IResourceChangeListener listener) {
    final IResourceStorage storage = getStorage();
    // The listener is registered on both sides, so it hears storage changes directly as well as
    // the events the base class dispatches.
    if (storage instanceof ResourceChanger) {
      ((ResourceChanger) storage).addResourceChangeListener(listener);
    }
    super.addResourceChangeListener(listener);
  }

  @Override
  public void removeResourceChangeListener(final IResourceChangeListener listener) {
    final IResourceStorage storage = getStorage();
    if (storage instanceof ResourceChanger) {
      ((ResourceChanger) storage).removeResourceChangeListener(listener);
    }
    super.removeResourceChangeListener(listener);
  }

  /**
   * Lists the project resources below base. A given name prefix is matched against the simple name of each listed
   * resource.
   * <p>
   * {@inheritDoc}
   */
  @Override
  public void listProjectResources(IResourceInfoCollection collection, final FolderName base, final String namePrefix, final ResourceType resourceType,
      final Date validAt, final boolean recurseSubdirectories, final Locale locale) throws ProviderException {
    // A null or empty prefix goes straight to the base class, and no filtering is done.
    if (namePrefix == null || namePrefix.isEmpty()) {
      super.listProjectResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
    } else {
      final List<ResourceInfo> allAvailableResources = new ArrayList<>();
      // The base listing runs with no prefix into a temporary list, and filtering then uses the
      // simple name; e.g. prefix "inv" keeps an entry whose simple name is "invoice", whatever
      // folder it is in.
      super.listProjectResources(allAvailableResources, base, null, resourceType, validAt, recurseSubdirectories, locale);
      for (final ResourceInfo resourceInfo : allAvailableResources) {
        if (resourceInfo.getName().getName().startsWith(namePrefix)) {
          collection.add(resourceInfo);
        }
      }
    }
  }

  /**
   * Lists the resources below base. A given name prefix is matched against the full name of each listed resource.
   * <p>
   * {@inheritDoc}
   */
  @Override
  public void listResources(IResourceInfoCollection collection, final FolderName base, final String namePrefix, final ResourceType resourceType,
      final Date validAt, final boolean recurseSubdirectories, final Locale locale) throws ProviderException {
    if (namePrefix == null || namePrefix.isEmpty()) {
      super.listResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
    } else {
      final List<ResourceInfo> allAvailableResources = new ArrayList<>();
      super.listResources(allAvailableResources, base, null, resourceType, validAt, recurseSubdirectories, locale);
      for (final ResourceInfo resourceInfo : allAvailableResources) {
        // Here the string form of the full name must begin with the prefix, so an entry below base
        // matches only if the prefix also covers the folder part of that name.
        if (resourceInfo.getName().toString().startsWith(namePrefix)) {
          collection.add(resourceInfo);
        }
      }
    }
  }

  @Override
  public void dispose() {
    final IResourceStorage storage = getStorage();
    // Undoes the constructor's registration before the base class cleans up.
    if (storage instanceof ResourceChanger) {
      ((ResourceChanger) storage).removeResourceChangeListener(this);
    }
    super.dispose();
  }
}
