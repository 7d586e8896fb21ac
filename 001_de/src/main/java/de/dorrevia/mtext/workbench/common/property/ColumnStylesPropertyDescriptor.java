/*
 * Exposes a column-styles property in a property sheet and converts its value between the stored
 * form and the cell editor's form. The project, model root, test document and syntax element given
 * at construction are passed to a new ColumnStylesCellEditor each time an editor is requested.
 * Empty values are mapped to null going to the editor, and null is mapped back to an empty
 * StringValues.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.StringValues;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class ColumnStylesPropertyDescriptor extends PropertyDescriptor implements IPropertyValueConverter
{
    private IProject mProject;
    private ISyntaxElement mModelRoot;
    private MTextDocumentSyntax mTestDocument;

    private ISyntaxElement mSyntaxElement;

    public ColumnStylesPropertyDescriptor(Object id, String displayName, IProject project, ISyntaxElement modelRoot,
            MTextDocumentSyntax testDocument, ISyntaxElement syntaxElement)
    {
        super(id, displayName);
        mProject = project;
        mModelRoot = modelRoot;
        mTestDocument = testDocument;
        mSyntaxElement = syntaxElement;
    }

    public CellEditor createPropertyEditor(Composite parent)
    {
        return new ColumnStylesCellEditor(parent, mProject, mModelRoot, mTestDocument, mSyntaxElement);
    }

    /**
     * A value whose text form is empty reaches the editor as null.
     */
    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value)
    {
        return (value.toString().length() == 0) ? null : value;
    }

    /**
     * A null from the editor is stored as StringValues(null), matching the empty result the dialog
     * returns.
     */
    public Object editorToProperty(ISyntaxElement syntaxElement, Object value)
    {
        return (value == null) ? new StringValues(null) : value;
    }
}
