package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.PageFooter;
import de.dorrevia.mtext.editor.model.PageHeader;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 *
 * Property description for resource names.
 *
 */
public class ResourceNamePropertyDescriptor extends PropertyDescriptor implements IPropertyValueConverter
{
    /**
     * Shown to the user in place of the stored literal "none". localizeValue and delocalizeValue
     * translate between the two.
     */
    private final static String NONE_VALUE_LABEL = Messages.getString( "ResourceNamePropertyDescriptor_NoneLabel" );

    private final static String SELECT_MODEL_LABEL = Messages.getString( "ResourceNamePropertyDescriptor_SelectModelLabel" );

    private final ResultType mResultType;

    private final IProject mProject;

    private final WorkbenchResourceType mResourceType;

    /**
     * Creates a new descriptor for properties describing resource names.
     *
     * @param id the id of the property
     * @param displayName the name of the property
     * @param resultType the type result
     * @param project the project whose resources are offered
     * @param resourceType the type of the resources to select
     */
    public ResourceNamePropertyDescriptor( Object id, String displayName, ResultType resultType, IProject project, WorkbenchResourceType resourceType )
    {
        super( id, displayName );
        mProject = project;
        mResourceType = resourceType;
        mResultType = resultType;
    }

    @Override
    public CellEditor createPropertyEditor( Composite parent )
    {
        // Only header and footer get predefined values and a select label. Other result types get
        // the plain dialog editor.
        CellEditor editor = new ResourceNameCellEditor ( parent, mProject, mResourceType, getPredefinedValues(), getSelectValue() );

        if ( getValidator() != null )
        {
            editor.setValidator( getValidator() );
        }

        return editor;
    }

    /**
     * Returns the predefined values for the current result type.
     *
     * @return the predefined values, or null if the result type has none.
     */
    private String[] getPredefinedValues()
    {
        switch ( mResultType )
        {
            case header:
            case footer:
                // The empty entry clears the property, because editorToProperty maps "" to null.
                // Choosing SELECT_MODEL_LABEL opens the resource dialog.
                return new String[] { "", NONE_VALUE_LABEL, SELECT_MODEL_LABEL };
        }
        return null;
    }

    private String getSelectValue()
    {
        switch ( mResultType )
        {
            case header:
            case footer:
                // This must equal the list entry, since the cell editor opens the dialog when the
                // combo text matches it.
                return SELECT_MODEL_LABEL;
        }
        return null;
    }

    @Override
    public Object editorToProperty( ISyntaxElement syntaxElement, Object value )
    {
        if ( value == null )
        {
            return null;
        }
        // Editor values are expected to be strings. Any other type throws ClassCastException.
        String stringValue = ( String )value;
        // Empty text removes the property rather than storing an empty name.
        if ( stringValue.length() == 0 )
        {
            return null;
        }

        switch ( mResultType )
        {
            case string:
                return value;

            case documentName:
                return new DocumentName( stringValue );

            case header:
                // The localized none label becomes "none" again, e.g. picking NONE_VALUE_LABEL
                // yields a header with model name "none".
                return new PageHeader( delocalizeValue( stringValue ) );

            case footer:
                return new PageFooter( delocalizeValue( stringValue ) );

            default:
                return value;
        }
    }

    @Override
    public Object propertyToEditor( ISyntaxElement syntaxElement, Object value )
    {
        if ( value == null )
        {
            // A missing property shows as the empty combo entry.
            return "";
        }

        if ( value instanceof DocumentName )
        {
            return ( ( DocumentName )value ).getFullName();
        }
        if ( value instanceof PageFooter )
        {
            return localizeValue( ( ( PageFooter )value ).getModelName() );
        }
        if ( value instanceof PageHeader )
        {
            return localizeValue( ( ( PageHeader )value ).getModelName() );
        }

        // Other values pass through unchanged, and the cell editor displays them by toString.
        return value;
    }

    private String localizeValue( String value )
    {
        return "none".equals( value ) ? NONE_VALUE_LABEL : value;
    }

    private String delocalizeValue( String value )
    {
        return NONE_VALUE_LABEL.equals( value ) ? "none" : value;
    }

    public enum ResultType
    {
        /**
         * Generic strings.
         */
        string,

        /**
         * Model or document names that are converted to the corresponding instance.
         */
        documentName,

        /**
         * Set/modifies/removes the logical header name at the model. Can be a model name or 'none'. The 'none' flag
         * prevents the document to use any header.
         */
        header,

        /**
         * Set/modifies/removes the logical footer name at the model. Can be a model name or 'none'. The 'none' flag
         * prevents the document to use any footer.
         */
        footer;
    }
}
