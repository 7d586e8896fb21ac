/*
 * Describes the seventeen columns of a user table and supplies each cell's value, loading missing
 * user properties on demand. initColumnProperties builds parallel arrays (titles, images, sorters,
 * widths, visibilities) that share one index per column, the same indices used by
 * getUserPropertyByColumnIndex. getColumnValue reads a cell from the user already in memory and
 * returns null when the property is absent. getDataForColumnText turns that null into a request to
 * the properties provider, then either rereads the cell or throws PendingException.
 * getDataForColumnImage uses the state text to choose an icon.
 */
package de.dorrevia.mtext.workbench.muser.views;

import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.clientserver.userprops.UserProperty.UserPropertyType;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserDepartment;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserPropertyDescriptionProvider;
import de.dorrevia.mtext.workbench.controlcenter.views.AbstractViewColumns;
import de.dorrevia.mtext.workbench.controlcenter.views.TypeViewerSorter;
import de.dorrevia.mtext.workbench.muser.MUserPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.graphics.Image;

public class UsersTableColumns extends AbstractViewColumns {
	
	/**
	 * Column positions: each index must match the element order of every array in
	 * initColumnProperties and the cases in getUserPropertyByColumnIndex. Only the state index is
	 * public, because it has no user property and is handled separately.
	 */
	public static final int STATE_COLUMN_INDEX = 0;
	private static final int LOGINID_COLUMN_INDEX = 1;
	private static final int SHORTNAME_COLUMN_INDEX = 2;	
	private static final int TITLE_COLUMN_INDEX = 3;  
	private static final int FIRSTNAME_COLUMN_INDEX = 4;	
	private static final int NAME_COLUMN_INDEX = 5;	
	private static final int LOCATION_COLUMN_INDEX = 6;
	private static final int ROOM_COLUMN_INDEX = 7;
	private static final int PHONE_COLUMN_INDEX = 8;
	private static final int COMPANY_COLUMN_INDEX = 9;	
	private static final int DEPARTMENT_COLUMN_INDEX = 10;		
	private static final int FAX_COLUMN_INDEX = 11;
	private static final int POSITION_COLUMN_INDEX = 12;
	private static final int POSITIONNO_COLUMN_INDEX = 13;
	private static final int LANGUAGE_COLUMN_INDEX = 14;
	private static final int REPORTSTO_COLUMN_INDEX = 15;
	private static final int GUID_COLUMN_INDEX = 16;
	
	@Override
	protected int getColumnsVersion() {
		return 1;
	}

	private static final String STATE_COLUMN = Messages.getString("UsersTreeColumns.column_STATE"); //$NON-NLS-1$
	private static final String SHORTNAME_COLUMN = Messages.getString("UsersTreeColumns.column_SHORTNAME"); //$NON-NLS-1$
	private static final String GUID_COLUMN = Messages.getString("UsersTreeColumns.column_GUID"); //$NON-NLS-1$
	
	

	/**
	 * Keys passed to MUserPlugin.getImage in getDataForColumnImage for active and inactive users.
	 */
	public static final String USER_ICON_NAME = Messages.getString("UsersTreeColumns.USER_icon_name");

	public static final String INVALIDUSER_ICON_NAME = Messages.getString("UsersTreeColumns.INVALIDUSER_icon_name");

	protected static ImageRegistry mImageRegistry = new ImageRegistry();
	
	/**
	 * Fetches user properties that are not loaded yet; it must be set before any cell turns out to
	 * be missing, since getDataForColumnText calls it then.
	 */
	protected IUsersPropertiesProvider mUsersPropertiesProvider;
	
	public void setUsersPropertiesProvider(IUsersPropertiesProvider usersPropertiesProvider) {
		mUsersPropertiesProvider = usersPropertiesProvider;
	}
	
	public IUsersPropertiesProvider getUsersPropertiesProvider() {
		return mUsersPropertiesProvider;
	}
	
	@Override
	protected Object[] initColumnProperties() {
		// Five slots: 0 titles, 1 images, 2 sorters, 3 widths, 4 visibilities, each holding one
		// entry per column index.
		Object[] columnProperties = new Object[5];
		columnProperties[0] = new String[] { // Column titles
				STATE_COLUMN,             
				MUserPropertyDescriptionProvider.getPropertyTitle(UserPropertyType.LOGINID),      
				SHORTNAME_COLUMN,
				MUserPropertyDescriptionProvider.getPropertyTitle(UserPropertyType.TITLE),     
				MUserPropertyDescriptionProvider.getPropertyTitle(UserPropertyType.FIRSTNAME),          
				MUserPropertyDescriptionProvider.getPropertyTitle(UserPropertyType.NAME),
				MUserPropertyDescriptionProvider.getPropertyTitle(UserPropertyType.LOCATION),
				MUserPropertyDescriptionProvider.getPropertyTitle(UserPropertyType.ROOM),
				MUserPropertyDescriptionProvider.getPropertyTitle(UserPropertyType.PHONE),				
				MUserPropertyDescriptionProvider.getPropertyTitle(UserPropertyType.COMPANY),	
				MUserPropertyDescriptionProvider.getPropertyTitle(UserPropertyType.DEPARTMENT),				
				MUserPropertyDescriptionProvider.getPropertyTitle(UserPropertyType.FAX),
				MUserPropertyDescriptionProvider.getPropertyTitle(UserPropertyType.POSITION),
				MUserPropertyDescriptionProvider.getPropertyTitle(UserPropertyType.POSITIONNO),							
				MUserPropertyDescriptionProvider.getPropertyTitle(UserPropertyType.LANGUAGE),			
				MUserPropertyDescriptionProvider.getPropertyTitle(UserPropertyType.REPORTSTO),
				GUID_COLUMN
				
				 };  
		// Seventeen entries, all left null, so no column header shows an image.
		columnProperties[1] = new Image[17]; // Column images
		// The state column sorts as an integer; every other column sorts by name.
		columnProperties[2] = new ViewerSorter[] { // Comparators
				new AdvancedUsersSorter(this, TypeViewerSorter.SORT_INTEGER,STATE_COLUMN_INDEX), //State
				new AdvancedUsersSorter(this, TypeViewerSorter.SORT_NAME,LOGINID_COLUMN_INDEX), //LoginId
				new AdvancedUsersSorter(this, TypeViewerSorter.SORT_NAME,SHORTNAME_COLUMN_INDEX), //ShortName				
				new AdvancedUsersSorter(this, TypeViewerSorter.SORT_NAME,TITLE_COLUMN_INDEX),
				new AdvancedUsersSorter(this, TypeViewerSorter.SORT_NAME,FIRSTNAME_COLUMN_INDEX),
				new AdvancedUsersSorter(this, TypeViewerSorter.SORT_NAME,NAME_COLUMN_INDEX),
				new AdvancedUsersSorter(this, TypeViewerSorter.SORT_NAME,LOCATION_COLUMN_INDEX),				
				new AdvancedUsersSorter(this, TypeViewerSorter.SORT_NAME,ROOM_COLUMN_INDEX),	
				new AdvancedUsersSorter(this, TypeViewerSorter.SORT_NAME,PHONE_COLUMN_INDEX),				
				new AdvancedUsersSorter(this, TypeViewerSorter.SORT_NAME,COMPANY_COLUMN_INDEX),	
				new AdvancedUsersSorter(this, TypeViewerSorter.SORT_NAME,DEPARTMENT_COLUMN_INDEX),
				new AdvancedUsersSorter(this, TypeViewerSorter.SORT_NAME,FAX_COLUMN_INDEX),

				new AdvancedUsersSorter(this, TypeViewerSorter.SORT_NAME,POSITION_COLUMN_INDEX),
				new AdvancedUsersSorter(this, TypeViewerSorter.SORT_NAME,POSITIONNO_COLUMN_INDEX),
				new AdvancedUsersSorter(this, TypeViewerSorter.SORT_NAME,LANGUAGE_COLUMN_INDEX),					
				new AdvancedUsersSorter(this, TypeViewerSorter.SORT_NAME,REPORTSTO_COLUMN_INDEX),
				new AdvancedUsersSorter(this, TypeViewerSorter.SORT_NAME,GUID_COLUMN_INDEX),
				
				
		};		
		// Widths are in column order, e.g. 45 for state at index 0 and 243 for the GUID at index
		// 16.
		columnProperties[3] = new Integer[] { // Relative initial column widths
				   45, 
					97, 
					174, 
					45, 
					86, //first name field
					98, //name field
					91,  /* location */
					62,  /* room */
					100,  /* phone */
					100,  /* company */					
					100,    /* department */		
				    100,   /* fax */
					100,  /* position */					
					100,		/* positionno */
					100,		/* language */
    				100,		/* supervisor of user */	
					243,    /* guid */					
			
			
		};

		// By default indices 0 to 8 and the GUID column (16) are shown; company through supervisor
		// (9 to 15) start hidden.
		columnProperties[4] = new Boolean[] { // Initial column visibilities
				true, 
				true, 
				true, 
				true, 
				true, 
				true, 
				true, 
				true, 
				true, 
				false, 
				false, 
				false, 				
				false, 
				false, 
				false,
				false,
				true,
		};

		return columnProperties;
	}

	/**
	 * Reads only data already held by the user object. Throws UserTreeColumnNotFoundException for
	 * an index outside 0 to 16.
	 */
	public Object getColumnValue(MTextUser user, int columnIndex) throws UserTreeColumnNotFoundException {
		switch (columnIndex) {
			// The state column comes straight from the user and never needs a property lookup.
			case STATE_COLUMN_INDEX : {
				return user.getIsActive();
			}
		}


		UserProperties userProperties = user.getUserProperties();

		if (userProperties != null) {
			UserProperty<?> userProperty = getUserPropertyByColumnIndex(columnIndex);

			// A property that is not present yet yields null, which getDataForColumnText reads as
			// "not loaded" and answers with a provider request.
			if (!userProperties.containsProperty(userProperty)) {
				return null;
			} else {
				if (columnIndex == DEPARTMENT_COLUMN_INDEX) {
					// The department property holds an Integer key, which is resolved through the
					// current operation handler's helper to an object whose name is shown; an
					// unknown key shows an empty string instead of null, so no reload is
					// triggered.
					MUserDepartment dep = (ControlCenterPlugin.getDefault().getMUserOperations())
							.getCurrentMUserOperationHandler().getMUserHelper().
							getCompanyByKey((Integer) userProperties.getProperty(
									userProperty, null));				
					if (dep != null)
						return dep.getName();
					else
						return "";
				} else if (columnIndex == GUID_COLUMN_INDEX) {
					// A user that has not been saved shows an empty GUID rather than a stored
					// value.
					return user.isNew() ? "" : userProperties.getStringPropertyValue(userProperty, null);
				} else {	
					return userProperties.getStringPropertyValue(userProperty, null);
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * The state column and any index outside 1 to 16 fall to the default case and throw, which
	 * callers use to skip columns without a property.
	 */
	public UserProperty<?> getUserPropertyByColumnIndex(int columnIndex) throws UserTreeColumnNotFoundException {
		switch (columnIndex) {
			case LOGINID_COLUMN_INDEX : {
				return UserProperty.LOGINID;
			}
			case SHORTNAME_COLUMN_INDEX : {
				return UserProperty.SHORTNAME;
			}
			case TITLE_COLUMN_INDEX : {
				return UserProperty.TITLE;
			}
			case FIRSTNAME_COLUMN_INDEX : {
				return UserProperty.FIRSTNAME;
			}
			case NAME_COLUMN_INDEX : {
				return UserProperty.NAME;
			}
			case LOCATION_COLUMN_INDEX : {
				return UserProperty.LOCATION;
			}
			case ROOM_COLUMN_INDEX : {
				return UserProperty.ROOM;
			}
			case PHONE_COLUMN_INDEX : {
				return UserProperty.PHONE;
			}
			case COMPANY_COLUMN_INDEX : {
				return UserProperty.COMPANY;
			}
			case DEPARTMENT_COLUMN_INDEX : {
				return UserProperty.DEPARTMENT;
			}
			case FAX_COLUMN_INDEX : {
				return UserProperty.FAX;
			}
			case POSITION_COLUMN_INDEX : {
				return UserProperty.POSITION;
			}
			case POSITIONNO_COLUMN_INDEX : {
				return UserProperty.POSITIONNO;
			}
			case LANGUAGE_COLUMN_INDEX : {
				return UserProperty.LANGUAGE;
			}
			case REPORTSTO_COLUMN_INDEX : {
				return UserProperty.REPORTSTO;
			}

			case GUID_COLUMN_INDEX : {
				return UserProperty.GUID;
			}
			default : {
				throw new UserTreeColumnNotFoundException();
			}
		}
	}

	/**
	 * A null from the first read leads to one provider request; when asynchronous the caller gets
	 * PendingException instead of a value and must ask again later.
	 */
	public Object getDataForColumnText(Object obj, int columnIndex, boolean isSortColumn, boolean asynchronous) throws PendingException {
		Object result = null;
		if (obj instanceof MTextUser) {
			try {
				MTextUser user = (MTextUser) obj;
				result = getColumnValue(user, columnIndex);

				if (result != null) {
					return result;
				} else {
					try {
						List<UserProperty<?>> properties = new ArrayList<>();
						// For display, one request covers every visible column so the whole row
						// fills at once; with default visibilities that is nine properties
						// (indices 1 to 8 and 16, state being skipped).
						if (!isSortColumn) {

							Boolean[] columnVisibilies = getColumnVisibilities();

							for (int i = 0; i < columnVisibilies.length; i++) {
								if (columnVisibilies[i]) {
									try {
										properties.add(getUserPropertyByColumnIndex(i));
									} catch (UserTreeColumnNotFoundException e) {
										// Column has no user property (e.g. the state column)
									}
								}
							}
						} else {
							// For sorting only the sorted column's property is requested; for the
							// state column this throws and is logged below, leaving the result
							// null.
							properties.add(getUserPropertyByColumnIndex(columnIndex));
						}

						if (isSortColumn) {
							// When sorting, null is passed instead of this user.
							mUsersPropertiesProvider.requestUserProperties(null, properties, asynchronous);
						} else {
							mUsersPropertiesProvider.requestUserProperties(user, properties, asynchronous);
						}
						if (asynchronous) {
							throw new PendingException();
						} else {
							// Reread after the synchronous request; it can still be null if the
							// provider did not supply the property.
							result = getColumnValue(user, columnIndex);
						}
					} catch (UserTreeColumnNotFoundException e) {
						CommonPlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
					}
				}
			} catch (UserTreeColumnNotFoundException e) {
				// Reached when getColumnValue meets an index with no column; the error is logged
				// and null returned.
				CommonPlugin.logError(this.getClass(), e.getMessage(), e);
			}
		}
		// Null also for any object that is not an MTextUser.
		return result;
	}

	/**
	 * Only the state column of a user row gets an image; every other cell returns null.
	 */
	public Object getDataForColumnImage(Object obj, int columnIndex, boolean asynchronous) throws PendingException {
		Object result = null;

		if (obj instanceof MTextUser) {
			if (columnIndex == STATE_COLUMN_INDEX) {
				// Passed as a display request, so a null active flag triggers loading of the
				// visible columns, and PendingException propagates to the caller when
				// asynchronous.
				Object val = getDataForColumnText(obj, columnIndex, false, asynchronous);
				// Anything but Boolean true, including null, shows the inactive icon.
				if (val instanceof Boolean && (Boolean) val) {
					return MUserPlugin.getImage(USER_ICON_NAME);
				} else {
					return MUserPlugin.getImage(INVALIDUSER_ICON_NAME);
				}
			}
		}

		return result;
	}

}
