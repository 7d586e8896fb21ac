/*
 * Resource provider layered on BaseDefaultResourceProvider over a
 * DocumentDatabaseResourceProvider, whose versioning flag is set at construction. An optional
 * timestamp replaces a null validAt in every list and load call, so a timestamp set once applies
 * to all such calls. The nested Factory builds a fresh instance per request, with or without
 * externally supplied ResourceCaches.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class DefaultResourceProvider extends BaseDefaultResourceProvider {

  /**
   * The same object is handed to the superclass; it is kept here so its database provider can be
   * swapped later and so getDocumentDatabaseProvider can return it.
   */
  private final DocumentDatabaseResourceProvider mDocumentDatabaseProvider;

  private Date mTimestamp;

  public DefaultResourceProvider(IDocumentDatabaseProvider databaseProvider, String databaseServerName,
      boolean versioning) {
    this(new DocumentDatabaseResourceProvider(databaseProvider), databaseServerName, versioning);
  }

  public DefaultResourceProvider(DocumentDatabaseResourceProvider databaseProvider, String databaseServerName,
      boolean versioning) {
    super(databaseProvider, databaseServerName);

    mDocumentDatabaseProvider = databaseProvider;
    mDocumentDatabaseProvider.setVersioning(versioning);
  }

  public DefaultResourceProvider(IDocumentDatabaseProvider databaseProvider, ResourceCaches resourceCaches,
      String databaseServerName, boolean versioning) {
    this(new DocumentDatabaseResourceProvider(databaseProvider), resourceCaches, databaseServerName, versioning);
  }

  /**
   * Private; it is reached through the public cache-taking constructor, which wraps the database
   * provider first.
   */
  private DefaultResourceProvider(DocumentDatabaseResourceProvider databaseProvider, ResourceCaches resourceCaches,
      String databaseServerName, boolean versioning) {
    super(databaseProvider, resourceCaches, databaseServerName);

    mDocumentDatabaseProvider = databaseProvider;
    mDocumentDatabaseProvider.setVersioning(versioning);
  }

  public DocumentDatabaseResourceProvider getDocumentDatabaseProvider() {
    return mDocumentDatabaseProvider;
  }

  /**
   * Replaces the database provider inside the existing wrapper, so the superclass keeps working
   * with the same wrapper object.
   */
  public void setDatabaseProvider(IDocumentDatabaseProvider databaseProvider) {
    mDocumentDatabaseProvider.setDatabaseProvider(databaseProvider);
  }

  /**
   * Each newResourceProvider call creates a new DefaultResourceProvider from the same settings; a
   * timestamp set on an earlier instance is not carried over, because new instances start with
   * mTimestamp null.
   */
  public static class Factory implements IResourceProviderFactory {
    private final IDocumentDatabaseProvider mDatabaseProvider;
    private final ResourceCaches mResourceCaches;
    private final String mDatabaseServerName;
    private final boolean mVersioning;

    public Factory(IDocumentDatabaseProvider databaseProvider, String databaseServerName, boolean versioning) {
      this(databaseProvider, databaseServerName, null, versioning);
    }

    public Factory(IDocumentDatabaseProvider databaseProvider, String databaseServerName,
        ResourceCaches externalCaches, boolean versioning) {
      mDatabaseProvider = databaseProvider;
      mResourceCaches = externalCaches;
      mDatabaseServerName = databaseServerName;
      mVersioning = versioning;
    }

    @Override
    public IResourceProvider newResourceProvider() {
      // When no external caches were given, the constructor without caches is used.
      if (mResourceCaches == null) {
        return new DefaultResourceProvider(mDatabaseProvider, mDatabaseServerName, mVersioning);
      }
      else {
        return new DefaultResourceProvider(mDatabaseProvider, mResourceCaches, mDatabaseServerName, mVersioning);
      }
    }
  }

  public Date getTimestamp() {
    return mTimestamp;
  }

  /**
   * A null timestamp restores plain pass-through. For example, after setTimestamp(t),
   * loadResource(..., null, ...) passes t to the superclass, while an explicit validAt still wins.
   */
  public void setTimestamp(Date timestamp) {
    mTimestamp = timestamp;
  }

  /**
   * This override and the three after it apply the same substitution: the stored timestamp is used
   * only when validAt is null.
   */
  @Override
  public void listProjectResources(IResourceInfoCollection collection, FolderName base, String namePrefix, ResourceType resourceType,
      Date validAt, boolean recurseSubdirectories, Locale locale) throws ProviderException {
    super.listProjectResources(collection, base, namePrefix, resourceType, (validAt == null) ? mTimestamp : validAt, recurseSubdirectories, locale);
  }

  @Override
  public void listResources(IResourceInfoCollection collection, FolderName base, String namePrefix, ResourceType resourceType,
      Date validAt, boolean recurseSubdirectories, Locale locale) throws ProviderException {
    super.listResources(collection, base, namePrefix, resourceType, (validAt == null) ? mTimestamp : validAt, recurseSubdirectories, locale);
  }

  @Override
  public IResource loadResource(FolderName base, DocumentName name, ResourceType resourceType, String password,
      Date validAt, String versionHash) throws ProviderException {
    return super.loadResource(base, name, resourceType, password, (validAt == null) ? mTimestamp : validAt, versionHash);
  }

  @Override
  public <T extends IResource> void loadResources(FolderName base, DocumentName name, ResourceType resourceType, String password,
      Date validAt, Collection<T> collection) throws ProviderException {
    super.loadResources(base, name, resourceType, password, (validAt == null) ? mTimestamp : validAt, collection);
  }

}
