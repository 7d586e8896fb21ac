/*
 * Supplies column setup and per-row text and images for a tree listing folder access rights of
 * users (FolderUserRights) and roles (FolderRoleRights). initColumnProperties returns parallel
 * arrays indexed by column position, and the static getters switch on the same three index
 * constants, so both must stay in step. Header captions and icon names are resolved through
 * Messages once, at class initialization.
 */
package de.dorrevia.mtext.workbench.muser.views;

import de.dorrevia.mtext.internalapi.activation.FolderRoleRights;
import de.dorrevia.mtext.internalapi.activation.FolderUserRights;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserRole;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.views.AbstractViewColumns;
import de.dorrevia.mtext.workbench.controlcenter.views.TypeViewerSorter;
import de.dorrevia.mtext.workbench.muser.MUserPlugin;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.graphics.Image;

/**
 * Handles each column's label, image, sorter and size for the user rights tree.
 * 
 */
public class UserRightsTreeColumns extends AbstractViewColumns
{
    protected Messages mMessages = new Messages();

    /**
     * These values are positions in every array built by initColumnProperties, so reordering the
     * arrays requires changing these constants too.
     */
    public static final int INHERITANCE_COLUMN_INDEX = 0;
    public static final int ORIGIN_COLUMN_INDEX = 1;
    public static final int NAME_COLUMN_INDEX = 2;
    
    // Column Header Strings
    private static final String INHERITANCE_COLUMN = Messages.getString("UsersTreeColumns.column_inherited");               //$NON-NLS-1$
    private static final String ORIGIN_COLUMN      = Messages.getString("UsersTreeColumns.column_origin");                  //$NON-NLS-1$
    private static final String NAME_COLUMN        = Messages.getString("UsersTreeColumns.column_name");                    //$NON-NLS-1$

    /**
     * These are message keys that resolve to icon names, which are then loaded through
     * MUserPlugin.getImage.
     */
    private static final String ORIGIN_ICON_NAME       = Messages.getString("UsersTreeColumns.icon_column_origin");              //$NON-NLS-1$
    private static final String INHERITANCE_ICON_NAME  = Messages.getString("UsersTreeColumns.icon_column_inheritance");         //$NON-NLS-1$
    private static final String ROLE_ICON_NAME         = Messages.getString("UsersTreeColumns.icon_entity_role");               //$NON-NLS-1$
    private static final String USER_ICON_NAME         = Messages.getString("UsersTreeColumns.icon_entity_user");               //$NON-NLS-1$
    private static final String INHERITED_ICON_NAME    = Messages.getString("UsersTreeColumns.icon_flag_inherited");            //$NON-NLS-1$
        
    protected static ImageRegistry mImageRegistry = new ImageRegistry();

    
    @Override
    protected Object[] initColumnProperties()
    {
    	// Five parallel arrays give titles, icons, sorters, widths and movability, each with three
    	// entries in index order. The name column has no header icon, and its width is 128 against
    	// 32 for the two flag columns.
    	Object[] objects = 
    	{
	        // Column Titles
	        new String[] { INHERITANCE_COLUMN, ORIGIN_COLUMN,
	                NAME_COLUMN },
	        // Column Icons
	        new Image[] 
	        {
	            MUserPlugin.getImage(INHERITANCE_ICON_NAME), MUserPlugin.getImage(ORIGIN_ICON_NAME), null
	        },
	        // Column Sorters
	        new ViewerSorter[] { 
	         	new AdvancedUserRightsSorter(TypeViewerSorter.SORT_NAME, INHERITANCE_COLUMN_INDEX),
	         	new AdvancedUserRightsSorter(TypeViewerSorter.SORT_NAME, ORIGIN_COLUMN_INDEX),
	        	new AdvancedUserRightsSorter(TypeViewerSorter.SORT_NAME, NAME_COLUMN_INDEX)
	        },
	        // Column Sizes
	        new Integer[] { 32, 32, 128 },
	        // Column Movable
	        new Boolean[] { true, true, true }
    	};
    	
    	return objects;
    }
    
    /**
     * Returns null for an index outside 0..2 and, in the origin and inheritance columns, for data
     * of other types.
     */
    public static Object getDataForColumnText(Object data, int index)
    {
        Object ret = null;
        
        switch(index)
        {
            case ORIGIN_COLUMN_INDEX:
            {
                if (data instanceof FolderUserRights)
                {
                	FolderUserRights fur = (FolderUserRights) data;

                	// User rights that partly come from a role are labelled as role-and-user,
                	// otherwise as user only.
                	if (fur.getAccessRights().isFromRole() == true)
                        ret = Messages.getString("UsersTreeColumns.title_role_and_user");     //$NON-NLS-1$
                	else
                        ret = Messages.getString("UsersTreeColumns.title_user");              //$NON-NLS-1$
                }
                // A separate check rather than an else-if; the two types are tested independently,
                // and role rights get the role label.
                if (data instanceof FolderRoleRights)
                    ret = Messages.getString("UsersTreeColumns.title_role");                  //$NON-NLS-1$
                
                break;
            }
            case INHERITANCE_COLUMN_INDEX:
            {
                // Non-inherited rows get null rather than text, which leaves the inheritance cell
                // empty.
                ret = isInherited(data) ? Messages.getString("UsersTreeColumns.INHERITED") : null; //$NON-NLS-1$
                break;
            }
            
            case NAME_COLUMN_INDEX:
            {
                // Defaults to an empty string, so the name column yields "" rather than null for
                // other data types.
                String sName = ""; //$NON-NLS-1$

                if (data instanceof FolderUserRights)
                {
                    MTextUser usr = ((FolderUserRights) data).getUser();
                    sName = usr.getPresentationName();
                }
                else if (data instanceof FolderRoleRights)
                {
                    MUserRole role = ((FolderRoleRights) data).getRole();
                    sName = role.getName();
                }

                ret = sName;
                break;
            }
        }
                
        return ret;
    }
    
    /**
     * Method to get the image for each column
     *
     * @param data context object
     * @param index the column
     *
     * @return the <code>Image</code> for the column; <code>null</code>
     *         if no <code>Image</code> can be made available
     */
    public static Object getDataForColumnImage(Object data, int index)
    {
    	 // Mirrors the text logic. The inheritance column shows the flag icon only for inherited
    	 // rights. Role-derived user rights reuse the origin header icon, and the name column
    	 // never has an image.
    	 Object ret = null;
         switch (index)
         {
             case INHERITANCE_COLUMN_INDEX:
                 ret = isInherited(data) ? MUserPlugin.getImage(INHERITED_ICON_NAME) : null;
                 break;
             case ORIGIN_COLUMN_INDEX:
                 if (data instanceof FolderUserRights)
                 {
                 	FolderUserRights fur = (FolderUserRights) data;
                 	if (fur.getAccessRights().isFromRole() == true)
                 		ret = MUserPlugin.getImage(ORIGIN_ICON_NAME);
                 	else
                 		ret = MUserPlugin.getImage(USER_ICON_NAME);
                 }
                 if (data instanceof FolderRoleRights)
                     ret = MUserPlugin.getImage(ROLE_ICON_NAME);
                 break;
         }
         return ret;
    }
    
    /**
     * False for null and for any type other than the two rights classes.
     */
    private static boolean isInherited(Object data)
    {
        boolean bReturn = false;
        if (data instanceof FolderUserRights)
        {
            FolderUserRights fur = (FolderUserRights) data;
            bReturn = fur.getAccessRights().isInherited();
        }
        else if (data instanceof FolderRoleRights)
        {
            FolderRoleRights frr = (FolderRoleRights) data;
            bReturn = frr.getAccessRights().isInherited();
        }
        
        return bReturn;
    }
}
