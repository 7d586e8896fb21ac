/*
 * Defines the thirteen columns of a documents tree view and supplies, for any tree element and
 * column, the value or icon shown in that cell. initColumnProperties hands the base class five
 * parallel per-column arrays: header labels, header images, sorters, integers and booleans. The
 * static helpers choose their result from the element's runtime type: document information,
 * resource information, resource version or document version. Icons are registered once, when the
 * class loads, in a shared static image registry that the image lookup reads. Column indexes are
 * also translated into numeric sort codes for folders that implement ISortedFolder.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.api.DocumentInformation;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.ModelDocumentInformation;
import de.dorrevia.mtext.api.TextDocumentInformation;
import de.dorrevia.mtext.client.impl.server.AbstractResourceInformationImpl;
import de.dorrevia.mtext.internalapi.activation.IResourceInformation;
import de.dorrevia.mtext.internalapi.activation.IResourceVersion;
import de.dorrevia.mtext.internalapi.activation.ISortedFolder;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.graphics.Image;

/**
 * Every per-column array and switch below is keyed by the index constants, so the columns form one
 * fixed order from 0 to 12 that all of them must follow.
 */
public class DocumentsTreeColumns extends AbstractViewColumns
{
  /**
   * Each index is both a position in the arrays returned by initColumnProperties and a case key in
   * the static helpers. Changing or inserting one means reordering all of those together.
   */
  public final static int NAME_COLUMN_INDEX = 0;
  public final static int DESCRIPTION_COLUMN_INDEX = 1;
  public final static int RESOURCE_VERSION_COLUMN_INDEX = 2;
  public final static int LOCKED_COLUMN_INDEX = 3;
  public final static int LOCKED_BY_COLUMN_INDEX = 4;
  public final static int LOCKED_ON_COLUMN_INDEX = 5;
  public final static int LOCKED_BY_SESSION_COLUMN_INDEX = 6;
  public final static int CREATED_BY_COLUMN_INDEX = 7;
  public final static int CREATED_ON_COLUMN_INDEX = 8;
  public final static int MODIFIED_BY_COLUMN_INDEX = 9;
  public final static int MODIFIED_ON_COLUMN_INDEX = 10;
  public final static int PRINTED_BY_COLUMN_INDEX = 11;
  public final static int PRINTED_ON_COLUMN_INDEX = 12;
  /**
   * Header labels are looked up through Messages only once, when the class is first loaded, and
   * then kept in these final fields.
   */
  private static final String NAME_COLUMN = Messages.getString("DocumentsTreeColumns.column_name");
  private static final String DESCRIPTION_COLUMN = Messages.getString("DocumentsTreeColumns.column_description");
  private static final String LOCKED_COLUMN = Messages.getString("DocumentsTreeColumns.column_locked");
  private static final String LOCKED_BY_COLUMN = Messages.getString("DocumentsTreeColumns.column_locked_by");
  private static final String LOCKED_ON_COLUMN = Messages.getString("DocumentsTreeColumns.column_locked_on");
  private static final String LOCKED_BY_SESSION_COLUMN = Messages
      .getString("DocumentsTreeColumns.column_locked_by_session");
  private static final String CREATED_BY_COLUMN = Messages.getString("DocumentsTreeColumns.column_created_by");
  private static final String CREATED_ON_COLUMN = Messages.getString("DocumentsTreeColumns.column_created_on");
  private static final String MODIFIED_BY_COLUMN = Messages.getString("DocumentsTreeColumns.column_modified_by");
  private static final String MODIFIED_ON_COLUMN = Messages.getString("DocumentsTreeColumns.column_modified_on");
  private static final String PRINTED_BY_COLUMN = Messages.getString("DocumentsTreeColumns.column_printed_by");
  private static final String PRINTED_ON_COLUMN = Messages.getString("DocumentsTreeColumns.column_printed_on");
  private static final String RESOURCE_VERSION_COLUMN = Messages.getString("DocumentsTreeColumns.column_resource_version");
  /**
   * These registry keys are the same strings that the static block passes to Messages.getString to
   * find each icon's file, so a message key and its registry key always match.
   */
  private static final String DOC_ICON_NAME = "DocumentsTreeColumns.column_document_icon";
  private static final String MODEL_ICON_NAME = "DocumentsTreeColumns.column_model_icon";
  private static final String IMAGE_ICON_NAME = "DocumentsTreeColumns.column_image_icon";
  private static final String LOCK_ICON_NAME = "DocumentsTreeColumns.column_locked_icon";
  private static final String UNLOCK_ICON_NAME = "DocumentsTreeColumns.ac_unlock_icon";
  private static final String FAVOURITE_ICON_NAME = "DocumentsTreeColumns.favourite_image_icon";
  private static final String TONIC_FAVOURITE_ICON_NAME = "DocumentsTreeColumns.tonic_favourite_image_icon";
  private static final String VERSIONED_ICON_NAME = "DocumentsView.ac_versioning_icon";
  private static final String DELETED_ICON_NAME = "DocumentsView.ac_delete_icon";
  
  /**
   * One registry is shared by every instance and every static lookup in this class. The
   * no-argument constructor binds it to the current thread's SWT display, so the class must first
   * be loaded on a thread that has one.
   */
  protected static ImageRegistry mImageRegistry = new ImageRegistry();

  /**
   * This block must stay below the mImageRegistry initializer, because static initializers run in
   * text order. Above it, getImageRegistry would still return null here. Each descriptor is
   * resolved relative to the Messages class, and the registry only builds the image the first time
   * it is asked for it.
   */
  static
  {
    ImageRegistry imageRegistry = getImageRegistry();
    imageRegistry.put(DOC_ICON_NAME,
        ImageDescriptor.createFromFile(Messages.class, Messages.getString("DocumentsTreeColumns.column_document_icon")));
    imageRegistry.put(MODEL_ICON_NAME,
        ImageDescriptor.createFromFile(Messages.class, Messages.getString("DocumentsTreeColumns.column_model_icon")));
    imageRegistry.put(IMAGE_ICON_NAME,
        ImageDescriptor.createFromFile(Messages.class, Messages.getString("DocumentsTreeColumns.column_image_icon")));
    imageRegistry.put(LOCK_ICON_NAME,
        ImageDescriptor.createFromFile(Messages.class, Messages.getString("DocumentsTreeColumns.column_locked_icon")));
    imageRegistry.put(UNLOCK_ICON_NAME,
        ImageDescriptor.createFromFile(Messages.class, Messages.getString("DocumentsTreeColumns.ac_unlock_icon")));
    imageRegistry.put(FAVOURITE_ICON_NAME,
                      ImageDescriptor.createFromFile(Messages.class, Messages.getString("DocumentsTreeColumns.favourite_image_icon")));
    imageRegistry.put(TONIC_FAVOURITE_ICON_NAME,
                      ImageDescriptor.createFromFile(Messages.class, Messages.getString("DocumentsTreeColumns.tonic_favourite_image_icon")));
    imageRegistry
        .put(VERSIONED_ICON_NAME, ImageDescriptor.createFromFile(Messages.class, Messages.getString("DocumentsView.ac_versioning_icon")));
    imageRegistry.put(DELETED_ICON_NAME, ImageDescriptor.createFromFile(Messages.class, Messages.getString("DocumentsView.ac_delete_icon")));
  }

  /**
   * Returns five arrays of exactly 13 entries each, in column-index order: labels, 13 empty
   * header-image slots, sorters, integers, and booleans where only the locked-by-session entry is
   * false. Each sorter gets a comparison kind and its own column index. For example, the locked
   * column sorts as SORT_INTEGER even though getDataForColumnText gives it no text, only an icon.
   */
  protected Object[] initColumnProperties()
  {
    return new Object[] {
        
        new String[] { NAME_COLUMN, DESCRIPTION_COLUMN, RESOURCE_VERSION_COLUMN, LOCKED_COLUMN, LOCKED_BY_COLUMN, LOCKED_ON_COLUMN,
            LOCKED_BY_SESSION_COLUMN, CREATED_BY_COLUMN, CREATED_ON_COLUMN, MODIFIED_BY_COLUMN, MODIFIED_ON_COLUMN, PRINTED_BY_COLUMN,
            PRINTED_ON_COLUMN },
        new Image[13],
        new ViewerSorter[] { new AdvancedDocumentsSorter(TypeViewerSorter.SORT_NAME, NAME_COLUMN_INDEX),
            new AdvancedDocumentsSorter(TypeViewerSorter.SORT_NAME, DESCRIPTION_COLUMN_INDEX),
            new AdvancedDocumentsSorter(TypeViewerSorter.SORT_INTEGER, RESOURCE_VERSION_COLUMN_INDEX),
            new AdvancedDocumentsSorter(TypeViewerSorter.SORT_INTEGER, LOCKED_COLUMN_INDEX),
            new AdvancedDocumentsSorter(TypeViewerSorter.SORT_USER, LOCKED_BY_COLUMN_INDEX),
            new AdvancedDocumentsSorter(TypeViewerSorter.SORT_DATE, LOCKED_ON_COLUMN_INDEX),
            new AdvancedDocumentsSorter(TypeViewerSorter.SORT_NAME, LOCKED_BY_SESSION_COLUMN_INDEX),
            new AdvancedDocumentsSorter(TypeViewerSorter.SORT_USER, CREATED_BY_COLUMN_INDEX),
            new AdvancedDocumentsSorter(TypeViewerSorter.SORT_DATE, CREATED_ON_COLUMN_INDEX),
            new AdvancedDocumentsSorter(TypeViewerSorter.SORT_USER, MODIFIED_BY_COLUMN_INDEX),
            new AdvancedDocumentsSorter(TypeViewerSorter.SORT_DATE, MODIFIED_ON_COLUMN_INDEX),
            new AdvancedDocumentsSorter(TypeViewerSorter.SORT_USER, PRINTED_BY_COLUMN_INDEX),
            new AdvancedDocumentsSorter(TypeViewerSorter.SORT_DATE, PRINTED_ON_COLUMN_INDEX) },
        new Integer[] {
        100,
        200,
        60,
        60,
        120,
        150,
        150,
        120,
        150,
        120,
        150,
        120,
        150 },
        new Boolean[] { Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(true), Boolean.valueOf(true),
            Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true) } };
  }

  /**
   * Returns the raw value for a cell, not a formatted string: principals and timestamps come back
   * exactly as their getters return them. Versions are the only values turned into strings here.
   * The result is null for a column with no case, such as LOCKED_COLUMN_INDEX, and for any element
   * type that column does not handle. Within each case the instanceof checks run in order, so an
   * object of several matching types uses the first branch.
   */
  public static Object getDataForColumnText(Object obj, int columnIndex)
  {
    Object result = null;

    switch(columnIndex)
    {
      case NAME_COLUMN_INDEX:
      {
        if(obj instanceof DocumentInformation)
        {
          result = ((DocumentInformation)obj).getDocumentName();
        }
        else if(obj instanceof IResourceInformation)
        {
          result = ((IResourceInformation)obj).getResourceName();
        }
        break;
      }
      case DESCRIPTION_COLUMN_INDEX:
      {
        if(obj instanceof DocumentInformation)
        {
          result = ((DocumentInformation)obj).getDocumentDescription();
        }
        else if(obj instanceof IResourceInformation)
        {
          result = ((IResourceInformation)obj).getResourceDescription();
        }
        else if(obj instanceof IResourceVersion)
        {
          result = ((IResourceVersion)obj).getDescription();
        }
        else if(obj instanceof DocumentVersion)
        {
          result = ((DocumentVersion)obj).getDescription();
        }
        break;
      }
      case RESOURCE_VERSION_COLUMN_INDEX:
      {
        if(obj instanceof IResourceVersion)
        {
          // The version number becomes text, so version 3 is shown as "3". Ordering for this
          // column comes from its SORT_INTEGER sorter, not from this string.
          result = String.valueOf(((IResourceVersion)obj).getVersion());
        }
        else if(obj instanceof DocumentVersion)
        {
          result = String.valueOf(((DocumentVersion)obj).getVersionId());
        }
        break;
      }
      // The three lock columns give a value only for text documents. Model documents, resources
      // and versions get null here.
      case LOCKED_BY_COLUMN_INDEX:
      {
        if(obj instanceof TextDocumentInformation)
        {
          result = ((TextDocumentInformation)obj).getLockedByUser();
        }
        break;
      }
      case LOCKED_ON_COLUMN_INDEX:
      {
        if(obj instanceof TextDocumentInformation)
        {
          result = ((TextDocumentInformation)obj).getLockedDate();
        }
        break;
      }
      case LOCKED_BY_SESSION_COLUMN_INDEX:
      {
        if(obj instanceof TextDocumentInformation)
        {
          result = ((TextDocumentInformation)obj).getLockedBySession();
        }
        break;
      }
      // Created-by has no IResourceVersion branch, so resource versions show nothing in this
      // column, unlike in the description and modified columns.
      case CREATED_BY_COLUMN_INDEX:
      {
        if(obj instanceof DocumentInformation)
        {
          result = ((DocumentInformation)obj).getCreationPrincipal();
        }
        else if(obj instanceof IResourceInformation)
        {
          result = ((IResourceInformation)obj).getCreationPrincipal();
        }
        else if(obj instanceof DocumentVersion)
        {
          result = ((DocumentVersion)obj).getCreationPrincipal();
        }
        break;
      }
      case CREATED_ON_COLUMN_INDEX:
      {
        if(obj instanceof DocumentInformation)
        {
          result = ((DocumentInformation)obj).getCreationTimestamp();
        }
        else if(obj instanceof IResourceInformation)
        {
          result = ((IResourceInformation)obj).getCreationTimestamp();
        }
        else if(obj instanceof DocumentVersion)
        {
          result = ((DocumentVersion)obj).getCreationTimestamp();
        }
        break;
      }
      case MODIFIED_BY_COLUMN_INDEX:
      {
        if(obj instanceof DocumentInformation)
        {
          result = ((DocumentInformation)obj).getLastModifiedPrincipal();
        }
        else if(obj instanceof IResourceInformation)
        {
          result = ((IResourceInformation)obj).getLastModifiedPrincipal();
        }
        else if(obj instanceof IResourceVersion)
        {
          result = ((IResourceVersion)obj).getLastModifiedPrincipal();
        }
        else if(obj instanceof DocumentVersion)
        {
          result = ((DocumentVersion)obj).getCreationPrincipal();
        }
        break;
      }
      case MODIFIED_ON_COLUMN_INDEX:
      {
        if(obj instanceof DocumentInformation)
        {
          result = ((DocumentInformation)obj).getLastModifiedTimestamp();
        }
        else if(obj instanceof IResourceInformation)
        {
          result = ((IResourceInformation)obj).getLastModifiedTimestamp();
        }
        else if(obj instanceof IResourceVersion)
        {
          result = ((IResourceVersion)obj).getLastModifiedTimestamp();
        }
        else if(obj instanceof DocumentVersion)
        {
          result = ((DocumentVersion)obj).getCreationTimestamp();
        }        
        break;
      }
      // Printing data exists only for DocumentInformation. Every other element leaves both printed
      // columns empty.
      case PRINTED_BY_COLUMN_INDEX:
      {
        if(obj instanceof DocumentInformation)
        {
          result = ((DocumentInformation)obj).getLastPrintedPrincipal();
        }        
        break;
      }
      case PRINTED_ON_COLUMN_INDEX:
      {
        if(obj instanceof DocumentInformation)
        {
          result = ((DocumentInformation)obj).getLastPrintedTimestamp();
        }
        break;
      }
    }

    return result;
  }

  /**
   * Maps a column index to the numeric code passed to ISortedFolder.sort. The codes do not follow
   * column order: CREATED_ON (8) gives 3 and CREATED_BY (7) gives 4. Any index without a case
   * keeps 0, the same code as the resource version column.
   */
  public static int getSortType(int columnIndex)
  {
    int result = 0;

    switch(columnIndex)
    {
      case NAME_COLUMN_INDEX:
        result = 1;
        break;
      case DESCRIPTION_COLUMN_INDEX:
        result = 2;
        break;
      case LOCKED_COLUMN_INDEX:
        result = 9;
        break;
      case LOCKED_BY_COLUMN_INDEX:
        result = 11;
        break;
      case LOCKED_BY_SESSION_COLUMN_INDEX:
        result = 12;
        break;
      case LOCKED_ON_COLUMN_INDEX:
        result = 10;
        break;
      case CREATED_BY_COLUMN_INDEX:
        result = 4;
        break;
      case CREATED_ON_COLUMN_INDEX:
        result = 3;
        break;
      case MODIFIED_BY_COLUMN_INDEX:
        result = 8;
        break;
      case MODIFIED_ON_COLUMN_INDEX:
        result = 7;
        break;
      case PRINTED_BY_COLUMN_INDEX:
        result = 6;
        break;
      case PRINTED_ON_COLUMN_INDEX:
        result = 5;
        break;
      case RESOURCE_VERSION_COLUMN_INDEX:
        result = 0;
        break;
    }

    return result;
  }
  
  /**
   * Text documents and document versions count as DOCUMENT, and model documents as MODEL.
   * Resources and resource versions report their own type. Everything else, including null, falls
   * through to IMAGE. The API types are tested before the internal interfaces, so they win when an
   * object implements both.
   */
  public static ResourceType getResourceType(Object obj)
  {
    ResourceType result = null;
    
    if(obj instanceof TextDocumentInformation || obj instanceof DocumentVersion)
    {
      result = ResourceType.DOCUMENT;
    }
    else if(obj instanceof ModelDocumentInformation)
    {
      result = ResourceType.MODEL;
    }
    else if(obj instanceof IResourceInformation)
    {
      result = ((IResourceInformation)obj).getResourceType();
    }
    else if(obj instanceof IResourceVersion)
    {
      result = ((IResourceVersion)obj).getResourceType();
    }
    else
    {
      result = ResourceType.IMAGE;
    }
    
    return result;
  }

  /**
   * Returns an Image owned by the shared registry, or null when the cell has no icon. The registry
   * manages these images, so callers must not dispose of them.
   */
  public static Object getDataForColumnImage(Object obj, int columnIndex)
  {
    Object result = null;

    switch(columnIndex)
    {
      case NAME_COLUMN_INDEX:
      {
        // The name icon depends only on the resource type of AbstractResourceInformationImpl
        // elements. A resource type without a case here leaves the cell without an icon.
        if(obj instanceof AbstractResourceInformationImpl)
        {
          ResourceType resourceType = ((AbstractResourceInformationImpl)obj).getResourceType();
          switch(resourceType)
          {
            case DOCUMENT:
              result = getImageRegistry().get(DOC_ICON_NAME);
              break;
            case MODEL:
              result = getImageRegistry().get(MODEL_ICON_NAME);
              break;
            case IMAGE:
              result = getImageRegistry().get(IMAGE_ICON_NAME);
              break;
            case FAVOURITE:
              result = getImageRegistry().get(FAVOURITE_ICON_NAME);
              break;
            case TONIC_FAVOURITE:
              result = getImageRegistry().get(TONIC_FAVOURITE_ICON_NAME);
              break;
          }
        }
        break;
      }
      case DESCRIPTION_COLUMN_INDEX:
      {
        // A deleted state shows the delete icon in the description column. Resource versions are
        // tested before resource information, and both compare against the docstore model's
        // DELETED state.
        if(obj instanceof IResourceVersion)
        {
          IResourceVersion resourceVersion = (IResourceVersion)obj;
          if(resourceVersion.getState() == de.dorrevia.mtext.docstore.model.DocumentVersion.DocumentState.DELETED)
          {
            result = getImageRegistry().get(DELETED_ICON_NAME);
          }
        }
        else if(obj instanceof AbstractResourceInformationImpl)
        {
          AbstractResourceInformationImpl resourceVersion = (AbstractResourceInformationImpl)obj;
          if(resourceVersion.getState() == de.dorrevia.mtext.docstore.model.DocumentVersion.DocumentState.DELETED)
          {
            result = getImageRegistry().get(DELETED_ICON_NAME);
          }
        }
        break;
      }
      case RESOURCE_VERSION_COLUMN_INDEX:
      {
        // The versioning icon marks documents that have versioning turned on. The version number
        // itself comes from getDataForColumnText.
        if(obj instanceof DocumentInformation && ((DocumentInformation)obj).isVersioning())
        {
          result = getImageRegistry().get(VERSIONED_ICON_NAME);
        }
        break;
      }
      case LOCKED_COLUMN_INDEX:
      {
        if(obj instanceof TextDocumentInformation)
        {
          TextDocumentInformation docInfo = (TextDocumentInformation)obj;
          // Any nonzero lock state counts as locked. Only 0 leaves the column without the lock
          // icon.
          if(docInfo.getLockState() != 0)
          {
            result = getImageRegistry().get(LOCK_ICON_NAME);
          }
        }
        break;
      }
    }

    return result;
  }

  /**
   * Both the static block and every icon lookup read the shared registry through this accessor.
   */
  protected static ImageRegistry getImageRegistry()
  {
    return mImageRegistry;
  }

  /**
   * Only folders implementing ISortedFolder are sorted; other folders are left as they are. For
   * example, column 10 (modified on) with ascending true becomes sort(7, true).
   */
  protected static void setFolderSorting(Folder folder, int columnIndex, boolean ascending)
  {
    if(folder instanceof ISortedFolder)
    {
      int sortBy = getSortType(columnIndex);

      ((ISortedFolder)folder).sort(sortBy, ascending);
    }
  }
}
