/*
 * Supplies the column layout and cell content for a tree that mixes activation packages, package
 * groups, project entries, update folders and update entries. initColumnProperties hands the base
 * class five parallel 13-entry arrays (titles, header images, sorters, widths, resizable flags)
 * whose positions match the *_COLUMN_INDEX constants, so all of them have to change together. The
 * static getDataForColumnText and getDataForColumnImage pick a value first by column index and
 * then by the element's runtime type, giving null when nothing matches. Icons are registered once
 * in a static ImageRegistry shared by every instance, and a package's state is decoded either from
 * a negative version number or from a PackageState value.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.clientserver.updates.DocumentUpdateInfo;
import de.dorrevia.mtext.clientserver.updates.RemoveDocumentUpdateInfo;
import de.dorrevia.mtext.clientserver.updates.UpdateInfo;
import de.dorrevia.mtext.internalapi.activation.ActivationPackageGroup;
import de.dorrevia.mtext.internalapi.activation.ActivationPackageInformation;
import de.dorrevia.mtext.internalapi.activation.ExtendedProjectInformation;
import de.dorrevia.mtext.internalapi.activation.PackageState;
import de.dorrevia.mtext.internalapi.activation.ProjectActivationInformation;
import de.dorrevia.mtext.internalapi.activation.UpdateFolder;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Instances differ only in their own Messages object; all cell lookups are static and can be
 * called without an instance.
 */
public class PackagesTreeColumns extends AbstractViewColumns
{
	protected Messages mMessages;
	
	/**
	 * The index of the column for the package name 
	 */
	public static final int NAME_COLUMN_INDEX = 0;
	/**
	 * The index of the column for the package description
	 */
	public static final int DESCRIPTION_COLUMN_INDEX = 1;
	/**
	 * The index of the column for the project name 
	 */
	public static final int PROJECT_COLUMN_INDEX = 2;
	/**
	 * The index of the column for the package or project version 
	 */
	public static final int VERSION_COLUMN_INDEX = 3;
	/**
	 * The index of the column for the version this version depends on 
	 */
	public static final int DEPENDS_ON_COLUMN_INDEX = 4;
	/**
	 * The index of the column for the package state
	 */
	public static final int PACKAGE_STATE_COLUMN_INDEX = 5;
	/**
	 * The index of the column for the activation date
	 */
	public static final int ACTIVATED_ON_COLUMN_INDEX = 6;
	/**
	 * The index of the column for the package type
	 */
	public static final int PACKAGE_TYPE_COLUMN_INDEX = 7;
	/**
	 * The index of the column for the creation date
	 */
	public static final int CREATED_ON_COLUMN_INDEX = 8;
	/**
	 * The index of the column for the package creator
	 */
	public static final int CREATED_BY_COLUMN_INDEX = 9;
	/**
	 * The index of the column for the package creator ID
	 */
	public static final int CREATED_BY_GUID_COLUMN_INDEX = 10;
	/**
	 * The index of the column for the scheduled date
	 */
	public static final int SCHEDULED_ON_COLUMN_INDEX = 11;
	/**
	 * The index of the column for the scheduler
	 */
	public static final int SCHEDULED_BY_COLUMN_INDEX = 12;
	
	/**
	 * Titles are resolved from the message bundle once, when the class loads; their order in
	 * initColumnProperties, not their declaration order here, decides which column gets which
	 * title.
	 */
	private static final String NAME_COLUMN = Messages.getString("PackagesTreeColumns.column_name"); //$NON-NLS-1$
	private static final String DESCRIPTION_COLUMN = Messages.getString("PackagesTreeColumns.column_description"); //$NON-NLS-1$
	private static final String PROJECT_COLUMN = Messages.getString("PackagesTreeColumns.column_project"); //$NON-NLS-1$
	private static final String VERSION_COLUMN = Messages.getString("PackagesTreeColumns.column_version"); //$NON-NLS-1$
	private static final String DEPENDS_ON_COLUMN = Messages.getString("PackagesTreeColumns.column_depends_on"); //$NON-NLS-1$
	private static final String PACKAGE_STATE_COLUMN = Messages.getString("PackagesTreeColumns.column_state"); //$NON-NLS-1$
	private static final String ACTIVATED_ON_COLUMN = Messages.getString("PackagesTreeColumns.column_activated_on"); //$NON-NLS-1$
	private static final String PACKAGE_TYPE_COLUMN = Messages.getString("PackagesTreeColumns.column_type"); //$NON-NLS-1$
	private static final String CREATED_ON_COLUMN = Messages.getString("PackagesTreeColumns.column_created_on"); //$NON-NLS-1$
	private static final String CREATED_BY_COLUMN = Messages.getString("PackagesTreeColumns.column_created_by"); //$NON-NLS-1$
	private static final String CREATED_BY_GUID_COLUMN = Messages.getString("PackagesTreeColumns.column_creator_id"); //$NON-NLS-1$
	private static final String SCHEDULED_ON_COLUMN = Messages.getString("PackagesTreeColumns.column_scheduled_on"); //$NON-NLS-1$
	private static final String SCHEDULED_BY_COLUMN = Messages.getString("PackagesTreeColumns.column_scheduled_by"); //$NON-NLS-1$
	
	/**
	 * Each value is the bundle text for its key, and that text serves twice: as the key under
	 * which the icon is stored in the image registry, and, in the static block, as a further
	 * bundle key whose text is the icon's file path.
	 */
	private static final String PACKAGE_GROUP_ICON_NAME = Messages.getString("PackagesTreeColumns.column_package_group_icon"); //$NON-NLS-1$
	private static final String PACKAGE_ICON_NAME = Messages.getString("PackagesTreeColumns.column_package_icon"); //$NON-NLS-1$
	private static final String PROJECT_ICON_NAME = Messages.getString("PackagesTreeColumns.column_project_icon"); //$NON-NLS-1$
	private static final String DOCUMENT_ICON_NAME = Messages.getString("PackagesTreeColumns.column_document_icon"); //$NON-NLS-1$
	private static final String REMOVE_DOCUMENT_ICON_NAME = Messages.getString("PackagesTreeColumns.column_remove_document_icon"); //$NON-NLS-1$
	private static final String IMAGE_ICON_NAME = Messages.getString("PackagesTreeColumns.column_image_icon"); //$NON-NLS-1$
	private static final String MODEL_ICON_NAME = Messages.getString("PackagesTreeColumns.column_model_icon"); //$NON-NLS-1$
	private static final String STATE_PREPARED_ICON_NAME = Messages.getString("PackagesTreeColumns.column_prepared_icon"); //$NON-NLS-1$
	private static final String STATE_IN_PROGRESS_ICON_NAME = Messages.getString("PackagesTreeColumns.column_inprogress_icon"); //$NON-NLS-1$
	private static final String STATE_INSTALLED_ICON_NAME = Messages.getString("PackagesTreeColumns.column_installed_icon"); //$NON-NLS-1$
	private static final String STATE_ERROR_ICON_NAME = Messages.getString("PackagesTreeColumns.column_error_icon");		 //$NON-NLS-1$
	private static final String STATE_UNDONE_ICON_NAME = Messages.getString("PackagesTreeColumns.column_undone_icon");		 //$NON-NLS-1$
	
	/**
	 * Shared by all instances and filled by the static initializer below. The no-argument
	 * ImageRegistry constructor binds its images to the SWT display of the current thread, so the
	 * class should first be loaded on the UI thread.
	 */
	protected static ImageRegistry mImageRegistry = new ImageRegistry();
	
	/**
	 * Only descriptors are registered here; ImageRegistry creates each Image on the first get for
	 * its key. Paths are resolved relative to the Messages class, and since ImageRegistry.put
	 * throws IllegalArgumentException for a key it already holds, every icon name from the bundle
	 * must be distinct.
	 */
	static
	{
		getImageRegistry().put(PROJECT_ICON_NAME, ImageDescriptor.createFromFile(Messages.class, Messages.getString(PROJECT_ICON_NAME)));
		getImageRegistry().put(PACKAGE_ICON_NAME, ImageDescriptor.createFromFile(Messages.class, Messages.getString(PACKAGE_ICON_NAME)));
		getImageRegistry().put(PACKAGE_GROUP_ICON_NAME, ImageDescriptor.createFromFile(Messages.class, Messages.getString(PACKAGE_GROUP_ICON_NAME)));
		getImageRegistry().put(DOCUMENT_ICON_NAME, ImageDescriptor.createFromFile(Messages.class, Messages.getString(DOCUMENT_ICON_NAME)));
		getImageRegistry().put(REMOVE_DOCUMENT_ICON_NAME, ImageDescriptor.createFromFile(Messages.class, Messages.getString(REMOVE_DOCUMENT_ICON_NAME)));
		getImageRegistry().put(IMAGE_ICON_NAME, ImageDescriptor.createFromFile(Messages.class, Messages.getString(IMAGE_ICON_NAME)));
		getImageRegistry().put(MODEL_ICON_NAME, ImageDescriptor.createFromFile(Messages.class, Messages.getString(MODEL_ICON_NAME)));
		getImageRegistry().put(STATE_PREPARED_ICON_NAME, ImageDescriptor.createFromFile(Messages.class, Messages.getString(STATE_PREPARED_ICON_NAME)));
		getImageRegistry().put(STATE_IN_PROGRESS_ICON_NAME, ImageDescriptor.createFromFile(Messages.class, Messages.getString(STATE_IN_PROGRESS_ICON_NAME)));
		getImageRegistry().put(STATE_INSTALLED_ICON_NAME, ImageDescriptor.createFromFile(Messages.class, Messages.getString(STATE_INSTALLED_ICON_NAME)));
		getImageRegistry().put(STATE_ERROR_ICON_NAME, ImageDescriptor.createFromFile(Messages.class, Messages.getString(STATE_ERROR_ICON_NAME)));
		getImageRegistry().put(STATE_UNDONE_ICON_NAME, ImageDescriptor.createFromFile(Messages.class, Messages.getString(STATE_UNDONE_ICON_NAME)));
	}

	public PackagesTreeColumns() 
	{
		super();
		mMessages = new Messages();
	}
	
	/**
	 * Returns five arrays in a fixed order, each with one entry per column at the position of its
	 * index constant. The image array holds 13 nulls, so no header carries an image. Each sorter
	 * pairs a comparison kind with its column: text and ids compare as names, the version column
	 * by version, state and type as integers, and the three date columns as dates. The last five
	 * columns (created on, created by, creator id, scheduled on, scheduled by) are not resizable.
	 */
	@Override
	protected Object[] initColumnProperties()
	{
		return 
			new Object[]
			{
				// Column names
				new String[]
				{
					NAME_COLUMN, DESCRIPTION_COLUMN, PROJECT_COLUMN, 
					VERSION_COLUMN, DEPENDS_ON_COLUMN, PACKAGE_STATE_COLUMN,
					ACTIVATED_ON_COLUMN, PACKAGE_TYPE_COLUMN, CREATED_ON_COLUMN, 
					CREATED_BY_COLUMN, CREATED_BY_GUID_COLUMN, SCHEDULED_ON_COLUMN,
					SCHEDULED_BY_COLUMN
				},

				// Column images
				new Image[13],

				// Column sorter
				new ViewerSorter[]
				{
					new AdvancedPackagesSorter(TypeViewerSorter.SORT_NAME, NAME_COLUMN_INDEX),
					new AdvancedPackagesSorter(TypeViewerSorter.SORT_NAME, DESCRIPTION_COLUMN_INDEX),
					new AdvancedPackagesSorter(TypeViewerSorter.SORT_NAME, PROJECT_COLUMN_INDEX),
					new AdvancedPackagesSorter(TypeViewerSorter.SORT_VERSION, VERSION_COLUMN_INDEX),
					new AdvancedPackagesSorter(TypeViewerSorter.SORT_NAME, DEPENDS_ON_COLUMN_INDEX),
					new AdvancedPackagesSorter(TypeViewerSorter.SORT_INTEGER, PACKAGE_STATE_COLUMN_INDEX),
					new AdvancedPackagesSorter(TypeViewerSorter.SORT_DATE, ACTIVATED_ON_COLUMN_INDEX),
					new AdvancedPackagesSorter(TypeViewerSorter.SORT_INTEGER, PACKAGE_TYPE_COLUMN_INDEX),
					new AdvancedPackagesSorter(TypeViewerSorter.SORT_DATE, CREATED_ON_COLUMN_INDEX),
					new AdvancedPackagesSorter(TypeViewerSorter.SORT_NAME, CREATED_BY_COLUMN_INDEX),
					new AdvancedPackagesSorter(TypeViewerSorter.SORT_NAME, CREATED_BY_GUID_COLUMN_INDEX),
					new AdvancedPackagesSorter(TypeViewerSorter.SORT_DATE, SCHEDULED_ON_COLUMN_INDEX),
					new AdvancedPackagesSorter(TypeViewerSorter.SORT_NAME, SCHEDULED_BY_COLUMN_INDEX)
				},

				// Column sizes
				new Integer[]
				{
					100, 200, 100, 150, 150, 
					150, 150, 150, 150, 150,
					150, 150, 150
				},

				// Column sizable
				new Boolean[]
				{
					true, true, true, true, true, 
					true, true, true, false, false,
					false, false, false
				}
			};
	}

	/**
	 * Returns the raw cell value rather than display text: the date, type and creator id columns
	 * pass on whatever their getters return, so formatting is left to the caller. Any column index
	 * or element type not handled leaves the result null.
	 */
	public static Object getDataForColumnText(Object element, int columnIndex)
	{
		Object retValue = null;
		switch(columnIndex)
		{
		// Branches are tried in order and the first matching type wins. A project activation entry
		// shows its package's name, and an UpdateInfo shows its zip name.
		case PackagesTreeColumns.NAME_COLUMN_INDEX:
			if(element instanceof ActivationPackageInformation)
			{
				retValue = ((ActivationPackageInformation)element).getName();
			}
			else if(element instanceof ActivationPackageGroup)
			{
				ActivationPackageGroup group = (ActivationPackageGroup)element;
				retValue = group.getName();
			}
			else if(element instanceof ProjectActivationInformation)
			{
				ProjectActivationInformation projectInfo = (ProjectActivationInformation)element;
				retValue = projectInfo.getPackageInformation().getName();
			}
			else if(element instanceof ExtendedProjectInformation)
			{
				ExtendedProjectInformation projectInfo = (ExtendedProjectInformation)element;
				retValue = projectInfo.getName();
			}
			else if(element instanceof UpdateFolder)
			{
				UpdateFolder folder = (UpdateFolder)element;
				retValue = folder.getName();
			}
			else if(element instanceof UpdateInfo)
			{
				UpdateInfo updateInfo = (UpdateInfo)element;
				retValue = updateInfo.getZipName();
			}
			break;
			
		// Only packages, extended projects and update entries have a description; groups, folders
		// and project activation entries get null.
		case DESCRIPTION_COLUMN_INDEX:
			if(element instanceof ActivationPackageInformation)
			{
				retValue = ((ActivationPackageInformation)element).getDescription();
			}
			else if(element instanceof ExtendedProjectInformation)
			{
				ExtendedProjectInformation projectInfo = (ExtendedProjectInformation)element;
				retValue = projectInfo.getDescription();
			}
			else if(element instanceof UpdateInfo)
			{
				UpdateInfo resInfo = (UpdateInfo)element;
				ResourceType type = resInfo.getResourceType();
				// Document and model updates carry their own description, images share one fixed
				// localized text, and any other resource type shows an empty string instead of
				// null. The type is fetched before the subtype test, so a null resource type makes
				// the switch throw NullPointerException.
				if(resInfo instanceof DocumentUpdateInfo)
				{
					switch(type)
					{
						case DOCUMENT:
						case MODEL:
						{
							DocumentUpdateInfo docInfo = (DocumentUpdateInfo)resInfo;
							retValue = docInfo.getDescription();
							break;
						}

						case IMAGE:
						{
							retValue = Messages.getString("PackagesTreeColumns.image_description"); //$NON-NLS-1$
							break;
						}
						
						default:
						{
							retValue = ""; //$NON-NLS-1$
							break;
						}
					}
				}
				else if(resInfo instanceof RemoveDocumentUpdateInfo)
				{
					// Removal entries report their own description; an UpdateInfo of neither
					// subtype keeps null.
					RemoveDocumentUpdateInfo docInfo = (RemoveDocumentUpdateInfo)resInfo;
					retValue = docInfo.getDescription();
				}
			}
			break;
			
		// For an ActivationPackageInformation this column shows the same getName value as the name
		// column, while a project activation entry shows its project name rather than its
		// package's.
		case PROJECT_COLUMN_INDEX:
			if(element instanceof ExtendedProjectInformation)
			{
				ExtendedProjectInformation projectInfo = (ExtendedProjectInformation)element;
				retValue = projectInfo.getName();
			}
			else if(element instanceof ActivationPackageInformation)
			{
				ActivationPackageInformation actPackageInfo = (ActivationPackageInformation)element;
				retValue = actPackageInfo.getName();
			}
			else if(element instanceof ProjectActivationInformation)
			{
				ProjectActivationInformation projectActInfo = (ProjectActivationInformation)element;
				retValue = projectActInfo.getProjectName();
			}
			break;
			
		// Project activation entries delegate the version and dependency labels to their package
		// information, so both row kinds read the same getters.
		case VERSION_COLUMN_INDEX:
			if(element instanceof ActivationPackageInformation)
			{
				retValue = ((ActivationPackageInformation)element).getVersionLabel();
			}
			else if(element instanceof ProjectActivationInformation)
			{
				ProjectActivationInformation projectActInfo = (ProjectActivationInformation)element;
				retValue = projectActInfo.getPackageInformation().getVersionLabel();
			}
			break;

		case DEPENDS_ON_COLUMN_INDEX:
			if(element instanceof ActivationPackageInformation)
			{
				retValue = ((ActivationPackageInformation)element).getDependsLabel();
			}
			else if(element instanceof ProjectActivationInformation)
			{
				ProjectActivationInformation projectActInfo = (ProjectActivationInformation)element;
				retValue = projectActInfo.getPackageInformation().getDependsLabel();
			}
			break;

		// Packages derive the text from their version number through getStateAsText(long); project
		// activation entries pass their PackageState to the other overload, chosen at compile time
		// by the argument type.
		case PACKAGE_STATE_COLUMN_INDEX:
			if(element instanceof ActivationPackageInformation)
			{
				ActivationPackageInformation packageInfo = (ActivationPackageInformation)element;
				long versionNumber = packageInfo.getVersion();
				retValue = getStateAsText(versionNumber);
			}
			else if(element instanceof ProjectActivationInformation)
			{
				ProjectActivationInformation projectActInfo = (ProjectActivationInformation)element;
				retValue = getStateAsText(projectActInfo.getState());
			}
			break;

		// Activation date and package type exist on both packages and project activation entries;
		// the columns after these are filled only for packages.
		case ACTIVATED_ON_COLUMN_INDEX:
			if(element instanceof ActivationPackageInformation)
			{
				retValue = (((ActivationPackageInformation)element).getActivationDate());
			}
			else if(element instanceof ProjectActivationInformation)
			{
				ProjectActivationInformation projectActInfo = (ProjectActivationInformation)element;
				retValue = projectActInfo.getActivationDate();
			}
			break;
			
		case PACKAGE_TYPE_COLUMN_INDEX:
			if(element instanceof ActivationPackageInformation)
			{
				retValue = (((ActivationPackageInformation)element).getPackageType());
			}
			else if(element instanceof ProjectActivationInformation)
			{
				ProjectActivationInformation projectActInfo = (ProjectActivationInformation)element;
				retValue = projectActInfo.getPackageType();
			}
			break;
			
		case CREATED_ON_COLUMN_INDEX:
			if(element instanceof ActivationPackageInformation)
			{
				retValue = (((ActivationPackageInformation)element).getCreationDate());
			}
			break;
			
		case CREATED_BY_COLUMN_INDEX:
			if(element instanceof ActivationPackageInformation)
			{
				retValue = (((ActivationPackageInformation)element).getCreatorName());
			}
			break;

		case CREATED_BY_GUID_COLUMN_INDEX:
			if(element instanceof ActivationPackageInformation)
			{
				retValue = (((ActivationPackageInformation)element).getCreatorGUID());
			}
			break;

		case SCHEDULED_ON_COLUMN_INDEX:
			if(element instanceof ActivationPackageInformation)
			{
				retValue = (((ActivationPackageInformation)element).getScheduledDate());
			}
			break;
			
		case SCHEDULED_BY_COLUMN_INDEX:
			if(element instanceof ActivationPackageInformation)
			{
				retValue = (((ActivationPackageInformation)element).getSchedulerName());
			}
			break;
		}
		return retValue;
		
	}
	
	/**
	 * Only the name and state columns carry images; every other index goes to the default branch
	 * and returns null. Registry images stay owned by the registry, so callers must not dispose
	 * them.
	 */
	public static Object getDataForColumnImage(Object element, int columnIndex)
	{
		Object retValue = null;
		switch(columnIndex)
		{
			// Packages, groups and both project kinds use registry icons; folders take the
			// workbench's shared folder image, which needs a running workbench; update entries are
			// delegated to getUpdateInfoAsImage.
			case PackagesTreeColumns.NAME_COLUMN_INDEX:
				if(element instanceof ActivationPackageInformation)
				{
					retValue = getImageRegistry().get(PACKAGE_ICON_NAME);
				}
				else if(element instanceof ActivationPackageGroup)
				{
					retValue = getImageRegistry().get(PACKAGE_GROUP_ICON_NAME);
				}
				else if(element instanceof ProjectActivationInformation)
				{
					retValue = getImageRegistry().get(PROJECT_ICON_NAME);
				}
				else if(element instanceof ExtendedProjectInformation)
				{
					retValue = getImageRegistry().get(PROJECT_ICON_NAME);
				}
				else if(element instanceof UpdateFolder)
				{
					ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
					retValue = sharedImages.getImage(ISharedImages.IMG_OBJ_FOLDER);
				}
				else if(element instanceof UpdateInfo)
				{
					retValue = getUpdateInfoAsImage((UpdateInfo)element);
				}
				break;
				
			case PackagesTreeColumns.PACKAGE_STATE_COLUMN_INDEX:
				// A project activation entry is swapped for its package information, so its state
				// icon comes from the package's version number, not from the PackageState that
				// getStateAsText uses for the same row.
				if(element instanceof ProjectActivationInformation)
				{
					element = ((ProjectActivationInformation)element).getPackageInformation();
				}
				if(element instanceof ActivationPackageInformation)
				{
					ActivationPackageInformation packageInfo = (ActivationPackageInformation)element;
					long versionNumber = packageInfo.getVersion();
					retValue = getStateAsImage(versionNumber);
				}
				break;
				
			default:
				break;
		}
		return retValue;
	}
	
	/**
	 * Maps -1 to prepared, -2 to in progress, -3 and every non-negative version to installed, -4
	 * to error and -5 to undone; any other negative value, such as -6, yields null. For example,
	 * version 12 shows the installed text, and -4 shows the error text.
	 */
	private static String getStateAsText(long versionNumber)
	{
		String retValue = null;
		// negative version numbers encode the package state
		if(versionNumber < 0)
		{
			if(versionNumber == -1)			
			{
				retValue = Messages.getString("PackagesTreeColumns.state_prepared"); //$NON-NLS-1$
			}
			else if(versionNumber == -2)			
			{
				retValue = Messages.getString("PackagesTreeColumns.state_inprogress"); //$NON-NLS-1$
			}
			else if(versionNumber == -3)			
			{
				retValue = Messages.getString("PackagesTreeColumns.state_installed"); //$NON-NLS-1$
			}
			// These tests stand outside the else-if chain, but each value matches only one test,
			// so the outcome is the same: -4 fails the three tests above and is set here.
			if(versionNumber == -4)
			{
				retValue = Messages.getString("PackagesTreeColumns.state_error"); //$NON-NLS-1$
			}
			if(versionNumber == -5)
			{
				retValue = Messages.getString("PackagesTreeColumns.state_undone"); //$NON-NLS-1$
			}			
		}
		else
		{
			retValue = Messages.getString("PackagesTreeColumns.state_installed"); //$NON-NLS-1$
		}		
		return retValue;		
	}	
	
	/**
	 * Translates the enum into the same localized texts as the version-based overload, with
	 * ACTIVATED shown as installed. Constants not listed give null, and a null state throws
	 * NullPointerException at the switch.
	 */
	private static String getStateAsText(PackageState state)
	{
		String retValue = null;
		switch(state)
		{
		case PREPARED:
		{
			retValue = Messages.getString("PackagesTreeColumns.state_prepared"); //$NON-NLS-1$
			break;
		}

		case ACTIVATION_IN_PROGRESS:
		{
			retValue = Messages.getString("PackagesTreeColumns.state_inprogress"); //$NON-NLS-1$
			break;
		}

		case ACTIVATED:
		{
			retValue = Messages.getString("PackagesTreeColumns.state_installed"); //$NON-NLS-1$
			break;
		}

		case ERROR:
		{
			retValue = Messages.getString("PackagesTreeColumns.state_error"); //$NON-NLS-1$
			break;
		}

		case UNDONE:
		{
			retValue = Messages.getString("PackagesTreeColumns.state_undone"); //$NON-NLS-1$
			break;
		}

		default:
		{
			retValue = null;
			break;
		}
			
		}
		return retValue;
	}
	
	/**
	 * Mirrors getStateAsText(long) case by case, returning the matching registry icon: -1
	 * prepared, -2 in progress, -3 and non-negative versions installed, -4 error, -5 undone, other
	 * negatives null. Keep the two mappings in step when adding a state.
	 */
	private static Image getStateAsImage(long versionNumber)
	{
		Image retValue = null;
		// negative version numbers encode the package state
		if(versionNumber < 0)
		{
			if(versionNumber == -1)			
			{
				retValue = getImageRegistry().get(STATE_PREPARED_ICON_NAME);
			}
			else if(versionNumber == -2)			
			{
				retValue = getImageRegistry().get(STATE_IN_PROGRESS_ICON_NAME);
			}
			else if(versionNumber == -3)			
			{
				retValue = getImageRegistry().get(STATE_INSTALLED_ICON_NAME);
			}
			if(versionNumber == -4)
			{
				retValue = getImageRegistry().get(STATE_ERROR_ICON_NAME);
			}
			if(versionNumber == -5)
			{
				retValue = getImageRegistry().get(STATE_UNDONE_ICON_NAME);
			}			
		}
		else
		{
			retValue = getImageRegistry().get(STATE_INSTALLED_ICON_NAME);
		}
		return retValue;
	}
	
	/**
	 * Removal entries are checked first, so they get the remove icon whatever their resource type;
	 * otherwise models and images get their own icons, and every other type, documents included,
	 * gets the document icon.
	 */
	private static Image getUpdateInfoAsImage(UpdateInfo updateInfo)
	{
		Image retValue = null;
		if(updateInfo instanceof RemoveDocumentUpdateInfo)
		{
			retValue = getImageRegistry().get(REMOVE_DOCUMENT_ICON_NAME);
		}
		else
		{
			ResourceType type = updateInfo.getResourceType();
			switch(type)
			{
				case MODEL:
				{
					retValue = getImageRegistry().get(MODEL_ICON_NAME);
					break;
				}
				
				case IMAGE:
				{
					retValue = getImageRegistry().get(IMAGE_ICON_NAME);
					break;
				}
			
				default:
				{
					retValue = getImageRegistry().get(DOCUMENT_ICON_NAME);
					break;
				}
			}
		}
		return retValue;
	}

	/**
	 * Returns the single static registry, so every instance and every static lookup sees the same
	 * icons.
	 */
	protected static ImageRegistry getImageRegistry() {
		return mImageRegistry;
	}

}
