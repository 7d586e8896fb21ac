package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.client.impl.activation.ContentHubFolderImpl;
import de.dorrevia.mtext.client.impl.activation.ContentHubResourceListSortType;
import de.dorrevia.mtext.client.impl.server.AbstractFolderImpl;
import de.dorrevia.mtext.internalapi.activation.ISortedFolder;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.sql.Timestamp;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Describes the columns of the content hub view.
 */
public class ContentHubTreeColumns extends AbstractViewColumns
{
	/**
	 * Order of the columns in the table
	 */
	public static final int NAME_COLUMN_INDEX = 0;
	/**
	 * These indices must match the case labels in getDataForColumnText and the positions in every
	 * array built by initColumnProperties.
	 */
	public static final int ID_COLUMN_INDEX = 1;
	public static final int STATE_COLUMN_INDEX = 2;
	public static final int CONTENT_HASH_COLUMN_INDEX = 3;
	public static final int RESOURCE_VERSION_COLUMN_INDEX = 4;
	public static final int MODIFIED_BY_COLUMN_INDEX = 5;
	public static final int MODIFIED_ON_COLUMN_INDEX = 6;
	public static final int CREATED_BY_COLUMN_INDEX = 7;
	public static final int CREATED_ON_COLUMN_INDEX = 8;

	// Strings for column titles
	private static final String NAME_COLUMN = Messages.getString("ContentHubTreeColumns.column_name"); //$NON-NLS-1$
	private static final String STATE_COLUMN = Messages.getString("ContentHubTreeColumns.column_state");//$NON-NLS-1$
	private static final String ID_COLUMN = Messages.getString("ContentHubTreeColumns.column_id"); //$NON-NLS-1$
	private static final String CONTENT_HASH_COLUMN = Messages.getString("ContentHubTreeColumns.column_content_hash"); //$NON-NLS-1$
	private static final String CREATED_BY_COLUMN = Messages.getString("ContentHubTreeColumns.column_created_by"); //$NON-NLS-1$
	private static final String CREATED_ON_COLUMN = Messages.getString("ContentHubTreeColumns.column_created_on"); //$NON-NLS-1$
	private static final String MODIFIED_BY_COLUMN = Messages.getString("ContentHubTreeColumns.column_modified_by"); //$NON-NLS-1$
	private static final String MODIFIED_ON_COLUMN = Messages.getString("ContentHubTreeColumns.column_modified_on"); //$NON-NLS-1$
	private static final String RESOURCE_VERSION_COLUMN = Messages.getString("ContentHubTreeColumns.column_version");//$NON-NLS-1$

	/**
	 * Paths inside the plugin, used both as registry keys and as resource locations.
	 */
	private static final String PRISTINE_FILE_ICON_NAME = "icons/contenthub_view/document-outline.png";//$NON-NLS-1$
	private static final String PRISTINE_BINARY_FILE_ICON_NAME = "icons/contenthub_view/document-outline-binary.png";//$NON-NLS-1$
	private static final String OVERLAY_FILE_ICON_NAME = "icons/contenthub_view/document.png";//$NON-NLS-1$
	private static final String OVERLAY_BINARY_FILE_ICON_NAME = "icons/contenthub_view/document-binary.png";//$NON-NLS-1$

	/**
	 * Registry holding the images.
	 */
	protected static ImageRegistry mImageRegistry = new ImageRegistry();

	/**
	 * Initialize images.
	 */
	static
	{
		// Uses this class's own registry, which is declared above, so it is already created when
		// this block runs.
		final ImageRegistry imageRegistry = ContentHubTreeColumns.getImageRegistry();

		imageRegistry.put(ContentHubTreeColumns.PRISTINE_FILE_ICON_NAME, AbstractUIPlugin.imageDescriptorFromPlugin(
				"de.dorrevia.mtext.workbench.controlcenter", ContentHubTreeColumns.PRISTINE_FILE_ICON_NAME)); //$NON-NLS-1$
		imageRegistry.put(ContentHubTreeColumns.PRISTINE_BINARY_FILE_ICON_NAME, AbstractUIPlugin
				.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter", ContentHubTreeColumns.PRISTINE_BINARY_FILE_ICON_NAME)); //$NON-NLS-1$
		imageRegistry.put(ContentHubTreeColumns.OVERLAY_FILE_ICON_NAME, AbstractUIPlugin
				.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter", ContentHubTreeColumns.OVERLAY_FILE_ICON_NAME)); //$NON-NLS-1$
		imageRegistry.put(ContentHubTreeColumns.OVERLAY_BINARY_FILE_ICON_NAME, AbstractUIPlugin
				.imageDescriptorFromPlugin("de.dorrevia.mtext.workbench.controlcenter", ContentHubTreeColumns.OVERLAY_BINARY_FILE_ICON_NAME)); //$NON-NLS-1$
	}

	/**
	 * Return column data field of an object depending on the column index
	 * Should be called by label provider
	 * 
	 * @param obj
	 *        Object to get data out of
	 * @param columnIndex
	 *        Index of the column
	 * @param getPathAsName
	 *        Not evaluated
	 * @param folder
	 *        Folder the entry is shown in, or <code>null</code>
	 * @return Object for that column or <code>null</code> if either the column is unknown, or the object is not a
	 *         document
	 */
	public static Object getDataForColumnText(Object obj,
	                                          int columnIndex,
	                                          final boolean getPathAsName,
	                                          ContentHubFolderImpl folder)
	{
		Object result = null;

		switch (columnIndex)
		{
			case NAME_COLUMN_INDEX: /* File name */
			{
				if (obj instanceof ContentHubViewEntry)
				{
					final StringBuilder sb = new StringBuilder();
					final ContentHubViewEntry resource = (ContentHubViewEntry)obj;

					if (resource.isVersion())
					{
						// Version entries show their version number in place of a path, for
						// example "Version 3".
						sb.append("Version "); //$NON-NLS-1$
						sb.append(resource.getActiveVersion());
					}
					else
					{
						String path = null;
						if (resource.getViewPath() != null)
						{
							if (folder == null || folder.getViewPath() == null)
							{
								path = resource.getViewPath();
							}
							else
							{
								// Strips the folder path plus one separator character. For
								// example, folder "/a" (length 2) and entry "/a/b.txt" give
								// "b.txt". The entry path must start with the folder path.
								path = resource.getViewPath().substring(folder.getViewPath().length() + 1);
							}
						}
						else
						{
							path = resource.getName();
						}
						sb.append(path);
					}

					result = sb.toString();
				}
				break;
			}
			case ID_COLUMN_INDEX: /* Resource - ID */
			{
				if (obj instanceof ContentHubViewEntry)
				{
					final ContentHubViewEntry resource = (ContentHubViewEntry)obj;

					// Inside a folder with a git path, entries that are not overlaid show their
					// short hash here in place of the id.
					if (folder == null || folder.getGitPath() == null || resource.isOverlaid())
					{
						result = resource.getId();
					}
					else
					{
						if (resource.getContentHash() != null)
						{
							// Shows the first seven hash characters in parentheses; the hash must
							// be at least seven characters long.
							result = "(" + resource.getContentHash().substring(0, 7) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
				break;
			}

			case STATE_COLUMN_INDEX: /* Resource state */
			{
				if (obj instanceof ContentHubViewEntry)
				{
					final ContentHubViewEntry resource = (ContentHubViewEntry)obj;

					if (resource.isOverlaid())
					{
						result = ContentHubViewStateConverter.getString(resource.getState());
					}
					else
					{
						// Entries that are not overlaid always show the same pristine state text,
						// whatever state they report.
						result = Messages.getString("ContentHubView.pristine_state_active"); //$NON-NLS-1$
					}
				}
				break;
			}

			case CONTENT_HASH_COLUMN_INDEX: /* Local content hash */
			{
				if (obj instanceof ContentHubViewEntry)
				{
					final ContentHubViewEntry resource = (ContentHubViewEntry)obj;
					result = resource.getContentHash();
				}
				break;
			}

			case RESOURCE_VERSION_COLUMN_INDEX: /* resource version */
			{
				if (obj instanceof ContentHubViewEntry)
				{
					final ContentHubViewEntry resource = (ContentHubViewEntry)obj;
					if (folder == null || folder.getGitPath() == null || resource.isOverlaid())
					{
						result = resource.getActiveVersion();
					}
					else
					{
						if (resource.getContentHash() != null)
						{
							result = "(" + resource.getContentHash().substring(0, 7) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
				break;
			}

			case MODIFIED_BY_COLUMN_INDEX: /* Modified by */
			{
				if (obj instanceof ContentHubViewEntry)
				{
					final ContentHubViewEntry resource = (ContentHubViewEntry)obj;
					// The activation server user is shown as an empty cell.
					result = "_activationserver_".equals(resource.getModifiedByUserName()) ? "" : //$NON-NLS-1$ //$NON-NLS-2$
							resource.getModifiedByUserName();
				}
				break;
			}

			case MODIFIED_ON_COLUMN_INDEX: /* Modified on */
			{
				if (obj instanceof ContentHubViewEntry)
				{
					final ContentHubViewEntry resource = (ContentHubViewEntry)obj;
					// -1 means no time is known and shows an empty string, so this column can hold
					// either a Timestamp or a String.
					result = resource.getModifiedOn() != -1 ? new Timestamp(resource.getModifiedOn()) : ""; //$NON-NLS-1$
				}
				break;
			}

			case CREATED_BY_COLUMN_INDEX: /* Created by */
			{
				if (obj instanceof ContentHubViewEntry)
				{
					final ContentHubViewEntry resource = (ContentHubViewEntry)obj;
					result = "_activationserver_".equals(resource.getCreatedByUserName()) ? "" : //$NON-NLS-1$ //$NON-NLS-2$
							resource.getCreatedByUserName();
				}
				break;
			}

			case CREATED_ON_COLUMN_INDEX: /* Created on */
			{
				if (obj instanceof ContentHubViewEntry)
				{
					final ContentHubViewEntry resource = (ContentHubViewEntry)obj;
					// Same rule as the modified time: -1 gives an empty string.
					result = resource.getCreatedOn() != -1 ? new Timestamp(resource.getCreatedOn()) : ""; //$NON-NLS-1$
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Gets the image for the specific object which should be displayed at a specific column index.
	 * 
	 * @param obj
	 *        Object to get data out of
	 * @param columnIndex
	 *        Index of the column
	 * @return Object for that column or <code>null</code> if either the column is unknown, or the object is not a
	 *         document
	 */
	public static Object getImageForResource(Object obj, int columnIndex)
	{
		Object result = null;

		switch (columnIndex)
		{
			case NAME_COLUMN_INDEX: /* File name */
			{
				if (obj instanceof ContentHubViewEntry)
				{
					final ContentHubViewEntry entry = (ContentHubViewEntry)obj;

					/* Check if the resources is a binary resource */
					final boolean isBinary = ResourceType.fromFilename(entry.getName()).isBinary();

					// Binary or not is decided only from the file name.
					if (entry.isVersion())
					{
						// Version rows get no icon.
						result = null;
					}
					else if (entry.isOverlaid())
					{
						// Overlaid entries use the filled icons; other entries use the outline
						// icons.
						result = isBinary ?
								getImageRegistry().get(ContentHubTreeColumns.OVERLAY_BINARY_FILE_ICON_NAME) :
								getImageRegistry().get(ContentHubTreeColumns.OVERLAY_FILE_ICON_NAME);
					}
					else
					{
						result = isBinary ?
								getImageRegistry().get(ContentHubTreeColumns.PRISTINE_BINARY_FILE_ICON_NAME) :
								getImageRegistry().get(ContentHubTreeColumns.PRISTINE_FILE_ICON_NAME);
					}
				}
			}
		}

		// Every column other than 0 has no image.
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dorrevia.mtext.workbench.controlcenter.views.AbstractViewColumns#initColumnProperties()
	 */
	@Override
	protected Object[] initColumnProperties()
	{
		/* Pack and return data - Order defined by TableColumnIndex */
		return new Object[] {
				/* Table column header name */
				new String[] {
						NAME_COLUMN,
						ID_COLUMN,
						STATE_COLUMN,
						CONTENT_HASH_COLUMN,
						RESOURCE_VERSION_COLUMN,
						MODIFIED_BY_COLUMN,
						MODIFIED_ON_COLUMN,
						CREATED_BY_COLUMN,
						CREATED_ON_COLUMN },

				/* Table column header image */
				new Image[9],

				/* Column sorter type */
				new ViewerSorter[] {
						new AdvancedContentHubResourceSorter(TypeViewerSorter.SORT_NAME, ContentHubTreeColumns.NAME_COLUMN_INDEX),
						new AdvancedContentHubResourceSorter(TypeViewerSorter.SORT_NAME, ContentHubTreeColumns.ID_COLUMN_INDEX),
						new AdvancedContentHubResourceSorter(TypeViewerSorter.SORT_NAME, ContentHubTreeColumns.STATE_COLUMN_INDEX),
						new AdvancedContentHubResourceSorter(TypeViewerSorter.SORT_NAME,
								ContentHubTreeColumns.CONTENT_HASH_COLUMN_INDEX),
						new AdvancedContentHubResourceSorter(TypeViewerSorter.SORT_INTEGER,
								ContentHubTreeColumns.RESOURCE_VERSION_COLUMN_INDEX),
						new AdvancedContentHubResourceSorter(TypeViewerSorter.SORT_USER,
								ContentHubTreeColumns.MODIFIED_BY_COLUMN_INDEX),
						new AdvancedContentHubResourceSorter(TypeViewerSorter.SORT_DATE,
								ContentHubTreeColumns.MODIFIED_ON_COLUMN_INDEX),
						new AdvancedContentHubResourceSorter(TypeViewerSorter.SORT_USER,
								ContentHubTreeColumns.CREATED_BY_COLUMN_INDEX),
						new AdvancedContentHubResourceSorter(TypeViewerSorter.SORT_DATE,
								ContentHubTreeColumns.CREATED_ON_COLUMN_INDEX) },

				/* Column widths */
				new Integer[] { 350, 60, 120, 275, 60, 160, 150, 160, 150 },
				/* Column visibility */
				new Boolean[] { true, true, true, true, true, true, true, true, true } };
	}

	/**
	 * Get the image registry
	 * 
	 * @return The image registry
	 */
	protected static ImageRegistry getImageRegistry()
	{
		// This registry is separate from the filter icon registry in AbstractTreeFilter.
		return ContentHubTreeColumns.mImageRegistry;
	}

	/**
	 * Sets the sorting of a folder according to the given column.
	 * 
	 * @param folder
	 *        Folder to change sorting.
	 * @param columnIndex
	 *        Column index to sort by.
	 * @param ascending
	 *        <code>true</code> if sorting ascending, <code>false</code> otherwise.
	 * @param setPathComparison
	 *        <code>true</code> if the paths should be compared
	 */
	protected static void setFolderSorting(final AbstractFolderImpl folder, final int columnIndex,
	                                       final boolean ascending, final boolean setPathComparison)
	{
		/* Check if retrieved folder supports sorting. */
		if (folder instanceof ISortedFolder)
		{
			// Folders that do not support sorting are left as they are.
			final int sortBy = ContentHubTreeColumns.getSortType(columnIndex);

			// Only content hub folders can compare by path; other sorted folders ignore this flag.
			if (folder instanceof ContentHubFolderImpl)
			{
				((ContentHubFolderImpl)folder).setPathComparisonInsteadOfName(setPathComparison);
			}

			((ISortedFolder)folder).sort(sortBy, ascending);
		}
	}

	/**
	 * Gets the sort type.
	 * 
	 * @param columnIndex
	 *        Column index to get sort type for.
	 * @return Sort type for given column index.
	 */
	private static int getSortType(final int columnIndex)
	{
		switch (columnIndex)
		{
			case ContentHubTreeColumns.NAME_COLUMN_INDEX:
				return ContentHubResourceListSortType.SORT_ITEM_NAME.mID;
			case ContentHubTreeColumns.ID_COLUMN_INDEX:
				return ContentHubResourceListSortType.SORT_ITEM_ID.mID;
			case ContentHubTreeColumns.STATE_COLUMN_INDEX:
				return ContentHubResourceListSortType.SORT_ITEM_STATE.mID;
			case ContentHubTreeColumns.CONTENT_HASH_COLUMN_INDEX:
				return ContentHubResourceListSortType.SORT_ITEM_CONTENT_HASH.mID;
			case ContentHubTreeColumns.RESOURCE_VERSION_COLUMN_INDEX:
				return ContentHubResourceListSortType.SORT_ITEM_RESOURCE_VERSION.mID;
			case ContentHubTreeColumns.MODIFIED_BY_COLUMN_INDEX:
				return ContentHubResourceListSortType.SORT_ITEM_MODIFIED_BY.mID;
			case ContentHubTreeColumns.MODIFIED_ON_COLUMN_INDEX:
				return ContentHubResourceListSortType.SORT_ITEM_MODIFIED_ON.mID;
			case ContentHubTreeColumns.CREATED_BY_COLUMN_INDEX:
				return ContentHubResourceListSortType.SORT_ITEM_CREATED_BY.mID;
			case ContentHubTreeColumns.CREATED_ON_COLUMN_INDEX:
				return ContentHubResourceListSortType.SORT_ITEM_CREATED_ON.mID;
			default:
				// An unknown column index sorts by SORT_ITEM_NONE instead of throwing.
				return ContentHubResourceListSortType.SORT_ITEM_NONE.mID;
		}
	}
}
