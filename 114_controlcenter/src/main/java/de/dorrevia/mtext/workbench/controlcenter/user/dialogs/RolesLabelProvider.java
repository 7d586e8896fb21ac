/*
 * Supplies icons, labels and fonts for dictionaries and roles in a two-column tree. Column 0 uses
 * getText and getImage; column 1 shows a role's dictionary name and no icon. When a dirty-user
 * provider is given, any element that is a key in its dirty map gets a "* " prefix and a bold
 * font.
 */
package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import de.dorrevia.mtext.internalapi.activation.MUserDictionary;
import de.dorrevia.mtext.internalapi.activation.MUserRole;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class RolesLabelProvider extends LabelProvider implements
		IFontProvider, ITableLabelProvider {

  /**
   * May be null; each lookup checks for null, and then no element is marked dirty.
   */
  private final IDirtyUserProvider mDirtyUserProvider;

  EditorPluginImageHelper mImageHelper = EditorPluginImageHelper
  .getInstance("de.dorrevia.mtext.workbench.controlcenter");


  public RolesLabelProvider(final IDirtyUserProvider dirtyUserProvider) {
	mDirtyUserProvider = dirtyUserProvider;
  }

  public Image getImage(final Object element) {
    Image image = null;
    if (element instanceof MUserDictionary){
    	MUserDictionary dict = (MUserDictionary)element;
       if (dict.isReadOnly())  
         image = mImageHelper.getImage("icons/folder_readonly.gif");
       else
         image = mImageHelper.getImage("icons/folder.gif");
    } else if (element instanceof MUserRole) {
      MUserRole mtextRole = (MUserRole)element;
      // Read-only is tested first, so a role that is both read-only and inactive still gets the
      // read-only icon.
      if (mtextRole.isReadOnly())  
        image = mImageHelper.getImage("icons/role_readonly.gif");
      else if (!mtextRole.getIsActive())
        image = mImageHelper.getImage("icons/role_deactivated.gif");
      else
        image = mImageHelper.getImage("icons/role.gif");
     
    } else {
      image = super.getImage(element);
    }
    return image;
  }
  

  public String getText(final Object element) {
    String label = null;
    // A dictionary whose parent key is -1 shows the localized title instead of its own name.
    if (element instanceof MUserDictionary) {
      MUserDictionary dict = (MUserDictionary)element;
      if (dict.getParentKey() == -1) //only for the Root
        label = Messages.getString("RolesLabelProvider.Roles");
      else
        label = dict.getName();
    } else if (element instanceof MUserRole) {
      label = ((MUserRole)element).getName();
      // Only the Everyone role loses its underscores, so a name a_b would show as ab; other roles
      // keep their names unchanged.
      if (element instanceof RolesViewContentProvider.EveryoneRole)
        label = label.replace("_",""); //do not show "_" only for "Everyone" role
    }
    if (this.mDirtyUserProvider != null && this.mDirtyUserProvider.getDirtyUsers().containsKey(element)) {
      label = "* " + label; //$NON-NLS-1$
    }
    return label;
  }
  
  public Font getFont(final Object element) {
    Font font = null;
    if (this.mDirtyUserProvider != null && this.mDirtyUserProvider.getDirtyUsers().containsKey(element)) {
      font = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
    } else {
      font = JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT);
    }
    return font;
  }

	public Image getColumnImage(final Object element, final int columnIndex) {
		if (columnIndex == 1) {
			return null;
		}
		return getImage(element);
	}

	public String getColumnText(final Object element, final int columnIndex) {
		if (columnIndex == 1) {
			// The Everyone role gets an empty dictionary cell, as do dictionaries and other
			// elements.
			if (element instanceof MUserRole && ! (element instanceof RolesViewContentProvider.EveryoneRole)) { 
				final MUserRole role = (MUserRole) element;
				String dictionary = ControlCenterPlugin.getDefault().getRoleDictionaryName(role);
				return dictionary;
			}
			return "";  //$NON-NLS-1$
		} 
		return getText(element);
	}

}
