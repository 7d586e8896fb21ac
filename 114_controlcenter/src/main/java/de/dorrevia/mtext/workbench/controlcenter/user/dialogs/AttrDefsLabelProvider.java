/*
 * Produces names, icons and fonts for dictionaries and attribute definitions shown in a tree or
 * table viewer. The name text from getText gets a "* " prefix when the optional dirty-user
 * provider lists the element, and getFont shows those same elements in bold. Column 1 shows a
 * definition's attribute type and column 2 the dotted full path of its dictionary, built by
 * getFullDictionaryName following parent keys through the current user helper. Icons depend on
 * read-only and active state.
 */
package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import de.dorrevia.mtext.internalapi.activation.IMUserHelper;
import de.dorrevia.mtext.internalapi.activation.MUserAttributeDefinition;
import de.dorrevia.mtext.internalapi.activation.MUserDictionary;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserAttributeType;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class AttrDefsLabelProvider extends LabelProvider implements IFontProvider, ITableLabelProvider {

    /**
     * May be null; then no element is marked dirty and the default font is always used.
     */
    private final IDirtyUserProvider mDirtyUserProvider;
    EditorPluginImageHelper mImageHelper;
    /**
     * Constructor.
     */
    public AttrDefsLabelProvider(IDirtyUserProvider dirtyUserProvider) {
        // Icon paths below are resolved against this plugin id.
        mImageHelper = EditorPluginImageHelper.getInstance("de.dorrevia.mtext.workbench.controlcenter"); //$NON-NLS-1$
        mDirtyUserProvider = dirtyUserProvider;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
     */
    @Override
    public Image getImage( Object element ) {

        // Dictionaries have only two icons; active state is not checked for them.
        if (element instanceof MUserDictionary) {
	        if (((MUserDictionary) element).isReadOnly()) {
	        	return ((EditorPluginImageHelper) mImageHelper).getImage("icons/folder_readonly.gif"); //$NON-NLS-1$
	        }
        	return ((EditorPluginImageHelper) mImageHelper).getImage("icons/folder.gif"); //$NON-NLS-1$
        }
        else if (element instanceof MUserAttributeDefinition) {
        	MUserAttributeDefinition attributeDefinition = (MUserAttributeDefinition) element;
            // Read-only wins over deactivated: a read-only inactive definition gets the read-only
            // icon.
            if (attributeDefinition.isReadOnly()) {
                return ((EditorPluginImageHelper) mImageHelper).getImage( "icons/attribute_definition_readonly.gif" ); //$NON-NLS-1$
            } else if (!attributeDefinition.getIsActive()) {
                return ((EditorPluginImageHelper) mImageHelper).getImage( "icons/attribute_definition_deactivated.gif" ); //$NON-NLS-1$
            } else {
                return ((EditorPluginImageHelper) mImageHelper).getImage( "icons/attribute_definition.gif" ); //$NON-NLS-1$
            }
        }
        // Any other element falls back to the LabelProvider default.
        return super.getImage( element );
    }

    private IMUserHelper getMUserHelper()
	{
		return ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler().getMUserHelper();
	}

    @Override
    public String getText(Object element)
    {
        // Stays null for elements that are neither dictionary nor definition.
        String attrType = null;
        if (element instanceof MUserDictionary) {
            attrType = ((MUserDictionary) element).getName();
        } else if (element instanceof MUserAttributeDefinition) {
            attrType = ((MUserAttributeDefinition) element).getName();
        }

        if (mDirtyUserProvider != null) {
            // Membership uses the map's key lookup, so it depends on the elements' equals and
            // hashCode.
            if (mDirtyUserProvider.getDirtyUsers().containsKey(element)) {
                attrType = "* " + attrType; //$NON-NLS-1$
            }
        }

        return attrType;
    }


    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.viewers.IFontProvider#getFont(java.lang.Object)
     */
    public Font getFont(Object element) {
        Font font;

        if (mDirtyUserProvider != null) {
            if (mDirtyUserProvider.getDirtyUsers().containsKey(element)) {
                font = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
            } else {
                font = JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT);
            }
        } else {
            font = JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT);
        }

        return font;
    }

    public Image getColumnImage(Object element, int columnIndex)
    {
        Image result = null;

        // Only column 0 carries an image; other columns get null.
        switch (columnIndex)
        {
            case 0:
                result = getImage(element);
                break;
            case 1:
                break;
            default:
                break;
        }

        return result;
    }


    String getFullDictionaryName(MUserDictionary dict)
	{
		// Recurses up the parent chain: a dictionary "B" whose parent "A" has parent key -1 gives
		// "A" then "A.B", one helper lookup per level.
		if (dict.getParentKey() != -1) {
			return getFullDictionaryName(getMUserHelper().getAttributeDictionaryByKey(dict.getParentKey())).concat("."+dict.getName());
		} else {
			return dict.getName();
		}
	}

    @Override
    public String getColumnText(Object element, int columnIndex)
    {
        switch (columnIndex) {
            case 0:
                return getText(element);
            case 1:
                if (element instanceof MUserAttributeDefinition) {
                    // Column 1 is filled only for definitions, by mapping the definition's
                    // attribute type to an MUserAttributeType and using its text.
                    return MUserAttributeType.getMUserAttributeType(((MUserAttributeDefinition) element)
                            .getAttributeType()).toString();
                }
                return ""; //$NON-NLS-1$
            case 2:
                if (element instanceof MUserAttributeDefinition) {
                	// Column 2 looks up the definition's owning dictionary and returns its full
                	// dotted path.
                	return getFullDictionaryName(getMUserHelper().getAttributeDictionaryByKey(((MUserAttributeDefinition) element).getDictionaryKey()));
                }
                return ""; //$NON-NLS-1$
            default:
                break;
        }
        // Columns beyond 2 fall back to the name text.
        return getText(element);
    }
}
