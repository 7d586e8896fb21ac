/*
 * Shows the roles assigned to a user or office as read-only property descriptors, optionally
 * grouped under role dictionaries. In tree mode each source shows one dictionary level. That level
 * lists the child dictionaries holding at least one assigned role anywhere beneath them, then the
 * roles placed directly in it. Asking for a dictionary's value yields a new source for that
 * dictionary's key, which gives the next level. Without tree mode all assigned roles are listed
 * flat. Adding and removing change the shared UserProperties by role key, and the default action
 * selects the role in the roles view.
 */
package de.dorrevia.mtext.workbench.muser.property;

import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.ResultRemovedValue;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserDictionary;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.internalapi.activation.MUserRole;
import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyStringPropertyDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.RolesSelectionDialog;
import de.dorrevia.mtext.workbench.muser.MUserPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * The IPropertySource impelmentation for showing the role properties of a MUser or MOffice object in Property View.
 * 
 */
public class RolesPropertySource extends KeyBasedPropertySource implements IPropertySource
{
	public RolesPropertySource(MUserObject owner, UserProperties userProperties, UserProperty<KeyBasedProperty> mProperty, boolean showAsTree, Integer  parentAttrDictKey) {
		super(owner, userProperties, mProperty, showAsTree, parentAttrDictKey);
	}

    /**
     * A decorator for the property value label provider of the role properties.
     * 
     */
    class IconLabelProvider extends LabelProvider implements IFontProvider
    {
        /**
         * Label provider taken from the descriptor. When it is null, getText falls back to
         * LabelProvider's default text.
         */
        final ILabelProvider mOriginalLabelProvider;

        public IconLabelProvider(ILabelProvider iLabelProvider)
        {
            this.mOriginalLabelProvider = iLabelProvider;
        }

        /**
         * Returns for all roles the role icon.
         */
        @Override
        public Image getImage(Object element)
        {
            return MUserPlugin.getImage("icons/role.gif");
        }

        /**
         * Returns the value of {@code element}.
         */
        @Override
        public String getText(Object element)
        {
            if (this.mOriginalLabelProvider != null)
            {
                return this.mOriginalLabelProvider.getText(element);
            }
            return super.getText(element);
        }

        /**
         * Returns a bold font for elements that are dirty or whose property is not available.
         */
        public Font getFont(Object element)
        {
            KeyBasedProperty property = null;

            // The property is read again on each call, so the bold marking follows edits without
            // the descriptors being rebuilt.
            property = (KeyBasedProperty) mUserProperties.getProperty(mProperty, null);

            Font font;
            // Bold marks an element that is dirty, and every element when the property is missing.
            if (property != null && !property.isElemDirty(element))
            {
                font = JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT);
            }
            else
            {
                font = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
            }

            return font;
        }
    }

    public Object getEditableValue()
    {
        return null;
    }

    public Object getPropertyValue(Object id)
    {
        Object result = null;
        // A dictionary id becomes a child source with that dictionary's key as parent key, so the
        // view can expand it into the next level. Role ids yield null.
        if (id instanceof MUserDictionary)
        {
        	return new RolesPropertySource(mOwner, mUserProperties, mProperty, mShowAsTree, (Integer) ((MUserDictionary) id).getKey());
        }
        return result;
    }

    public boolean isPropertySet(Object id)
    {
        return false;
    }

    public void resetPropertyValue(Object id)
    {
        // There is nothing to do
    }

    public void setPropertyValue(Object id, Object value)
    {
        // There is nothing to do
    }

    /**
     * Null when disconnected; initDescriptors then returns no descriptors.
     */
    HashMap<Integer, MUserDictionary> getRoleDictionaries() {
    	if (getMUserOperationHandler().isConnected()) {
    		return getMUserOperationHandler().getMUserHelper().getRoleDicitionaryMap();
    	}
    	return null;
    }
    
    /**
     * Lookup by role key. The result is null for an unknown key, and the callers skip such
     * entries.
     */
    MUserRole getRoleDefinition(int attrDefKey) {
    	return  getRoleDefinitions().get(attrDefKey);
    }

    HashMap<Integer, MUserRole> getRoleDefinitions() {
    	return getMUserOperationHandler().getMUserHelper().getRoleDefinitionMap();
    }

    /**
     * Creates the property descriptors of the property for returning them from
     * {@link #getPropertyDescriptors()}. The Descriptors will be sorted in alphabetical order.
     */
    @Override
    protected  IPropertyDescriptor[] initDescriptors(boolean refresh) {

    	List<IPropertyDescriptor>  descList = new ArrayList<IPropertyDescriptor>();
    	List<IPropertyDescriptor>  dictDescList = new ArrayList<IPropertyDescriptor>();
    	
        HashMap<Integer, MUserDictionary> roleDictionaries = getRoleDictionaries();
        KeyBasedProperty property = null;
    	
        property = (KeyBasedProperty) mUserProperties.getProperty(mProperty, null);
        if (property != null && roleDictionaries != null)
        {
        	// Kept in the field that getAllElements returns, and shared by the loops below.
        	mElements = property.getElements();
        	
        	if (mShowAsTree) {
                // For each dictionary directly under the current level, checks whether any
                // assigned role lies in it or in a descendant.
                for (MUserDictionary dict : roleDictionaries.values()) {
                	boolean found = false;
               		if (dict.getParentKey() == mParentDictKey.intValue()) {
                		for (Object roleDefKey: mElements.keySet()) {
                        	if (mElements.get(roleDefKey) instanceof ResultRemovedValue) {
                        		continue;
                        	}
                        	MUserRole roleDefinition = getRoleDefinition((Integer) roleDefKey);
                        	MUserDictionary mUserDictionary = null;
                        	if (roleDefinition != null) {
                        		mUserDictionary = roleDictionaries.get(roleDefinition.getDictionaryKey());
                        	} else {
                        		continue;
                        	}
                        	// Walks from the role's dictionary up through parent keys until it
                        	// meets dict or runs out. Take a role in dictionary 7 whose parent is
                        	// 3, where 3 sits directly under the current level: for dict 3, the
                        	// first step compares 7, the second step compares 3 and sets found.
                        	while (!found && mUserDictionary != null) {
                        		if (dict.getKey() == mUserDictionary.getKey()) {
                        			found = true;
                        		}
                        		mUserDictionary = roleDictionaries.get(mUserDictionary.getParentKey());
                        	}
                        	if (found) {
                        		// One matching role is enough to show the dictionary.
                        		break;
                        	}
                		}
                   		if (found) {
                   			ReadOnlyStringPropertyDescriptor desc = new ReadOnlyStringPropertyDescriptor(dict, dict.getName(), true);
                   			dictDescList.add(desc);
                   		}
                	}                		
                }

                sortListAlphabetically(dictDescList);
        	}

        	for(Map.Entry<Object, Object> entry : mElements.entrySet()) {
        		MUserRole roleDef = getRoleDefinition((Integer) entry.getKey());
        		// In tree mode only roles whose own dictionary is the current level are listed;
        		// flat mode takes every known role.
        		if (roleDef != null && (!mShowAsTree || roleDef.getDictionaryKey() == mParentDictKey.intValue())) {
        			// Ignore ResultRemovedValue
        			if (entry.getValue() instanceof ResultRemovedValue) {
        				continue;
        			}
        			// Each role descriptor is wrapped below in IconLabelProvider, which adds the
        			// role icon and the bold font for dirty elements.
        			ReadOnlyStringPropertyDescriptor desc = new ReadOnlyStringPropertyDescriptor(roleDef, roleDef.getName(), true);
        			((PropertyDescriptor) desc).setLabelProvider(new IconLabelProvider(((PropertyDescriptor) desc).getLabelProvider()));
                    descList.add(desc);
        		}
        	}
        	sortListAlphabetically(descList);
        	
        	// Dictionary descriptors come before role descriptors, and each group is sorted on its
        	// own, so a dictionary never lands between roles.
        	if (dictDescList.isEmpty()) {
        		 return descList.toArray(new IPropertyDescriptor[descList.size()]);
        	} else {
        		dictDescList.addAll(descList);
        		return dictDescList.toArray(new IPropertyDescriptor[dictDescList.size()]);
        	}         		
       }
        else
        {

            // With no property loaded, or while disconnected, an empty array is returned.
            return new IPropertyDescriptor[0];
        }

    }

    @Override
	public boolean isDeletable(IPropertyDescriptor desc) {
		// Only role rows can be deleted; dictionary rows cannot.
		return desc.getId() instanceof MUserRole;
	}

    @Override
	public void removeKeyPropertyItem(IPropertyDescriptor keyPropertyItem) {
      	Object id = keyPropertyItem.getId();
        if (id instanceof MUserRole)
        {
        	// Removes the entry by role key from the shared UserProperties, on behalf of the
        	// owner.
        	mUserProperties.removeKeyBasedPropertyValue(mOwner, mProperty, ((MUserRole)id).getKey());
        }
	}

    @Override
	public  IPropertyDescriptor getKeyPropertyItem(int curentSelectionIndex) {
    	// Indexes the descriptor array held by the base class, so the index must lie within its
    	// bounds.
    	return DESCRIPTORS[curentSelectionIndex];
	}

    @Override
	public void createKeyPropertyItem(IPropertyDescriptor currentPropertyDesc, List<MUserObject> userList) {
        for (MUserObject userObj : userList)
        {
        	// Adds each chosen role's key with a null value; the current descriptor is not used.
        	mUserProperties.addKeyBasedProperty(mOwner, mProperty, userObj.getKey(), null);
        }
	}

	@Override
	public List<MUserObject> selectObjectDefinition(Shell shell)
	{
       // The dialog uses the base class's DialogFilter; cancelling yields null.
       RolesSelectionDialog dialog = new RolesSelectionDialog(shell, getMUserOperationHandler().getMTextActivationServer(), true);
       dialog.setFilter(new KeyBasedPropertySource.DialogFilter());
       if (dialog.open() == Dialog.OK)
       {
    	   return dialog.getResult();
       }
	   return null;
	}

	/**
	 * Roles have no overwrite flag, so the overwrite action has no effect here.
	 */
	@Override
	public void setCanAttrOverwrite(
			IPropertyDescriptor currentPropertyDesc, boolean value) {
		// Do nothing.
	}

	@Override
	public void doDefaultAction(IPropertyDescriptor currentPropertyDesc) {
        try {
			// Opens or activates the roles view and selects the descriptor's id in it. If the view
			// cannot be opened, the error is only printed.
			IViewPart view = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage().showView("de.dorrevia.mtext.workbench.muser.views.RolesView");
			if (view != null) {
				StructuredSelection s = new StructuredSelection(currentPropertyDesc.getId());
				view.getSite().getSelectionProvider().setSelection(s);
			}
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Map<Object, Object> getAllElements() {
		// Returns the map from the last initDescriptors call that found a property.
		return mElements;
	}
}
