/*
 * Builds a ".list" hash resource for each folder of the library tree and stores and commits them
 * as one batch. Each resource lists the folder's generic resources, sorted by name and carrying
 * content hashes, and then the matching hash resource of each direct subfolder. The constructor
 * picks the provider all calls go through. The public computeHashes methods gather the folders to
 * process, the private one orders them deepest first and calls computeHash for each. It then
 * passes all returned handles to a single commitResourceChanges call with the activation date.
 */
package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.DocumentDatabaseResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceStorage;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceInfoCollection;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.resource.FolderHashResourceWriter;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class FolderHashUpdater
{
  public static final String FOLDER_HASH_RESOURCE_NAME = ".list";

  private final IResourceProvider mResourceProvider;
  private final boolean mDetailLog;

  public FolderHashUpdater(IResourceProvider resourceProvider)
  {
    this(resourceProvider, true);
  }

  public FolderHashUpdater(IResourceProvider resourceProvider, boolean detailLog)
  {
    // Falls back to the given provider when no database provider is found in the decorator chain.
    IResourceProvider databaseProvider = resourceProvider;

    while (resourceProvider != null) {
      if (resourceProvider instanceof DocumentDatabaseResourceProvider) {
        databaseProvider = resourceProvider;
        break;
      }
      // A provider that is neither the database provider nor a decorator ends the search, and so
      // does a decorator whose getDecorated returns null.
      if (!(resourceProvider instanceof ResourceProviderDecorator))
        break;
      
      resourceProvider =
              ((ResourceProviderDecorator) resourceProvider).getDecorated();
    }

    mResourceProvider = databaseProvider;
    mDetailLog = detailLog;
  }

  /**
   * Processes the library folder and all folders below it; returns without storing anything if the
   * library folder does not exist.
   */
  public void computeHashes(Locale locale, Date activationDate)
    throws ProviderException, IOException
  {
    HashSet<FolderName> all = new HashSet<FolderName>();
    FolderName[] folders = null;
    try {
      folders = mResourceProvider.listSubfolders(FolderName.LIB_FOLDER_NAME, true);
    } catch (ResourceNotFoundException e) {
      return;
    }
    all.add(FolderName.LIB_FOLDER_NAME);
    for (FolderName folderName : folders) {
      all.add(folderName);
    }

    // Because all is a HashSet, this call binds to the private overload, so no ancestors are added
    // here.
    computeHashes(all, locale, activationDate, false);
  }

  public void computeHashes(
    Collection<FolderName> modifiedFolders, Locale locale, Date activationDate)
    throws ProviderException, IOException
  {
    computeHashes(modifiedFolders, locale, activationDate, false);
  }

  /**
   * Adds each modified folder and every ancestor to a set, so folders shared by several paths are
   * processed once.
   */
  public void computeHashes(
    Collection<FolderName> modifiedFolders,
    Locale locale,
    Date activationDate,
    boolean updateActivationTimeInDb)
    throws ProviderException, IOException
  {
    HashSet<FolderName> all = new HashSet<FolderName>();

    for (FolderName folderName : modifiedFolders) {
      while (folderName != null) {
        all.add(folderName);
        folderName = folderName.getParentName();
        // The walk stops before adding a parent named "\\", and also stops when getParentName
        // returns null.
        if (folderName != null && folderName.getName().equals("\\"))
          break;
      }
    }

    computeHashes(all, locale, activationDate, updateActivationTimeInDb);
  }

  private void computeHashes(
    HashSet<FolderName> all,
    Locale locale,
    Date activationDate,
    boolean updateActivationTimeInDb)
    throws ProviderException, IOException
  {
    ArrayList<FolderName> sorted = new ArrayList<FolderName>();
    sorted.addAll(all);
    // Orders by path element count, descending: a folder with three elements comes before one with
    // two, so children are stored before the parents whose lists include them; equal depths keep
    // no defined order.
    Collections.sort(sorted, new Comparator<FolderName>()
    {
      @Override
      public int compare(FolderName o1, FolderName o2)
      {
        String[] d1 = o1.getPathElements();
        String[] d2 = o2.getPathElements();

        return d2.length - d1.length;
      }
    });

    ArrayList<IResourceStorage.IResourceHandle> handles = new ArrayList<IResourceStorage.IResourceHandle>();
    for (FolderName folderName : sorted) {
      // The first failure aborts the loop with a ProviderException, and the commit below is then
      // never reached.
      try {
        handles.add(this.computeHash(folderName, locale));
      } catch (FolderNotFoundException e) {
        throw new ProviderException(e);
      } catch (SeriousStorageException e) {
        throw new ProviderException(e);
      }
    }

    mResourceProvider.getStorage().commitResourceChanges(
      handles.toArray(new IResourceStorage.IResourceHandle[handles.size()]),
      activationDate,
      updateActivationTimeInDb);
  }

  public IResourceStorage.IResourceHandle computeHash(FolderName folder, Locale locale)
      throws FolderNotFoundException, SeriousStorageException, ProviderException,
      IOException
  {
    return computeHash(folder, locale, true);
  }

  public IResourceStorage.IResourceHandle computeHash(FolderName folder, Locale locale, boolean createIfEmpty)
    throws FolderNotFoundException, SeriousStorageException, ProviderException,
    IOException
  {
    if (mDetailLog)
      Debug.message("Computing folder hash for " + folder, 4);

    ArrayList<ResourceInfo> list = new ArrayList<ResourceInfo>();
    mResourceProvider.listProjectResources(
      new ResourceInfoCollection(list),
      folder,
      null,
      ResourceType.GENERIC,
      null,
      false,
      locale);
      
    // Only the generic resources are checked: with createIfEmpty false, a folder that has
    // subfolders but no own resources still yields null.
    if (!createIfEmpty && list.size() == 0)
      return null;

    // Case-insensitive sorting by simple name makes the written list independent of the listing
    // order.
    Collections.sort(list, new Comparator<ResourceInfo>()
      {
        @Override
        public int compare(ResourceInfo o1, ResourceInfo o2)
        {
          return o1.getName().getName()
              .compareToIgnoreCase(o2.getName().getName());
        }
      });

    ByteArrayInputOutputStream out = new ByteArrayInputOutputStream();
    FolderHashResourceWriter writer =
        new FolderHashResourceWriter(new OutputStreamWriter(out, "UTF-8"));

    // The locale's string form is appended directly, so en_US gives ".listen_US".
    String dn = FOLDER_HASH_RESOURCE_NAME;
    if (locale != null)
      dn += locale;

    try {
      for (ResourceInfo resourceInfo : list) {
        if (FOLDER_HASH_RESOURCE_NAME.equals(resourceInfo.getName().getName()))
          continue;

        // A missing hash is computed from storage; the rebuilt ResourceInfo is used only for
        // writing this entry.
        if (resourceInfo.getContentHash() == null) {
          String hash =
              mResourceProvider.getStorage().computeDocumentHash(
                  resourceInfo.getFullName(),
                  resourceInfo.getResourceType());

          resourceInfo =
              new ResourceInfo(
                  resourceInfo.getDocumentId(),
                  resourceInfo.getBase(),
                  resourceInfo.getName(),
                  resourceInfo.getTitle(),
                  resourceInfo.getDescription(),
                  resourceInfo.getResourceType(),
                  resourceInfo.getVersionNumber(),
                  resourceInfo.getChangeDate(),
                  hash);
        }

        writer.appendResource(resourceInfo);
      }

      // Only direct subfolders are read; their own subfolders are covered by their own ".list"
      // resources.
      FolderName[] subfolders = mResourceProvider.listSubfolders(folder, false);

      for (FolderName subfolder : subfolders) {
        ArrayList<ResourceInfo> listResource = new ArrayList<ResourceInfo>();

        mResourceProvider.listProjectResources(
          new ResourceInfoCollection(listResource),
          subfolder,
          null,
          ResourceType.FOLDER_HASH,
          null,
          false,
          null);

        // Only the first ".list" (plus the locale suffix, if any) of each sub-folder is written. A
        // sub-folder without one contributes nothing.
        for (ResourceInfo resourceInfo : listResource) {
          if (dn.equals(resourceInfo.getName().getName())) {
            writer.appendFolder(subfolder, resourceInfo);
            break;
          }
        }
      }
    } finally {
      // Flushing in finally pushes buffered text into the buffer even when an exception then
      // propagates.
      writer.flush();
    }

    Content content = new Content(out.toInputStream());

    // Logs every written line at level 5, only when detail logging and tracing are both on.
    if (mDetailLog && Debug.isTraceEnabled()) {
      InputStreamReader data = new InputStreamReader(out.toInputStream(), "UTF-8");
      BufferedReader reader = new BufferedReader(data);

      String s;
      while ((s = reader.readLine()) != null) {
        Debug.message(s, 5);
      }
    }

    // Stores the list in the folder under the locale-specific name; computeHashes collects the
    // returned handle for the batch commit.
    return mResourceProvider.getStorage().storeResource(
        new DocumentName(folder, dn),
        null,
        null,
        ResourceType.FOLDER_HASH,
        content.getMainContentStream(),
        null,
        null,
        -1L,
        null);
  }
}
