/*
 * Supplies icons, texts and fonts for user objects in a two-column tree: column 0 shows the name
 * with a type icon, and column 1 shows the dotted path of a user's department. Elements listed by
 * the optional dirty-user provider are shown bold with a "* " prefix; with a null provider nothing
 * is marked. Department paths are resolved through the current user operation handler's helper on
 * every call.
 */
package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserCompany;
import de.dorrevia.mtext.internalapi.activation.MUserDepartment;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

class UsersLabelProvider extends LabelProvider implements IFontProvider, ITableLabelProvider
{

    EditorPluginImageHelper     mImageHelper = EditorPluginImageHelper.getInstance( "de.dorrevia.mtext.workbench.controlcenter" );

    private final IDirtyUserProvider mDirtyUserProvider;

    UsersLabelProvider( IDirtyUserProvider dirtyUserProvider )
    {
        mDirtyUserProvider = dirtyUserProvider;

    }

    /**
     * Types are tested in this order and the first match wins; any other element falls back to
     * LabelProvider.
     */
    public Image getImage( Object element )
    {
        if ( element instanceof MUserCompany )
        {
            return mImageHelper.getImage( "icons/building.gif" );
        }
        if ( element instanceof MUserDepartment )
        {
            return mImageHelper.getImage( "icons/users.gif" );
        }
        if ( element instanceof MTextUser )
        {
            return mImageHelper.getImage( "icons/user.gif" );
        }
        return super.getImage( element );
    }

    private MUserOperationHandler getOperationHandler()
    {
        return ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler();
    }

    /**
     * Departments show their name and users their presentation name; any other element starts with
     * null text.
     */
    public String getText( Object element )
    {
        String label = null;
        if ( element instanceof MUserDepartment )
        {
            label = ((MUserDepartment) element).getName();
        }
        else if ( element instanceof MTextUser )
        {
            label = ((MTextUser) element).getPresentationName();
        }
        // The dirty lookup uses the element itself as the key, and the same test drives the bold
        // font in getFont.
        if ( mDirtyUserProvider != null && mDirtyUserProvider.getDirtyUsers().containsKey( element ) )
        {
            label = "* " + label;
        }

        return label;
    }

    public Font getFont( Object element )
    {
        Font font;
        if ( mDirtyUserProvider != null && mDirtyUserProvider.getDirtyUsers().containsKey( element ) )
        {
            font = JFaceResources.getFontRegistry().getBold( JFaceResources.DEFAULT_FONT );
        }
        else
        {
            font = JFaceResources.getFontRegistry().get( JFaceResources.DEFAULT_FONT );
        }
        return font;
    }

    /**
     * Column 1 holds the department path and gets no icon; every other column uses the type icon.
     */
    public Image getColumnImage( Object element, int columnIndex )
    {
        if ( columnIndex == 1 )
        {
            return null; // no image in the dictionary column
        }
        return getImage( element );
    }

    /**
     * Walks up through parent keys, where -1 marks a top-level entry, and joins the names with
     * dots: "Sales" under top-level "ACME" gives "ACME.Sales". A null department yields "", so a
     * parent key that resolves to nothing leaves a leading dot, as in ".Sales".
     */
    String getFullDictionaryName( MUserDepartment dict )
    {
        if ( dict == null || dict.getParentKey() == -1 )
        {
            return dict != null ? dict.getName() : "";
        }

        return getFullDictionaryName( getOperationHandler().getMUserHelper().getCompanyByKey( dict.getParentKey() ) )
            .concat( "." +  dict.getName() );
    }
    /**
     * Only users get a path in column 1, taken from the department their department key points to;
     * other elements leave it blank. Every other column uses getText, so it carries the dirty
     * marker.
     */
    public String getColumnText( Object element, int columnIndex )
    {
        String text;
        if ( columnIndex == 1 )
        {
            if ( element instanceof MTextUser )
            {
                MUserDepartment dict = getOperationHandler().getMUserHelper().getCompanyByKey( ((MTextUser) element).getDepartmentKey() );
                text = getFullDictionaryName( dict );
            }
            else
            {
                text = "";
            }
        }
        else
        {
            text = getText( element );
        }
        return text;
    }

}
