/*
 * Presents a combobox dialog field whose settings live in an AtomImgComboboxSyntax held by the
 * list-field base class as its field. The combobox property accessors fetch that field, cast it
 * and delegate to it, so this class stores no state of its own. clone builds a detached copy from
 * the target variable and then copies the list-field and combobox properties onto it. The
 * data-model items value maps onto the combobox's value node and display-text node.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.IDialogCombobox;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Combobox field item.
 */
public class ComboboxFieldSyntax extends AbstractListFieldSyntax implements IDialogCombobox
{

    /**
     * Constructor.
     *
     * @param targetVariable Target variable (used if field isn't loaded from source).
     */
    public ComboboxFieldSyntax(VariableName targetVariable)
    {
        // The null source code is cast to ISourceCode because a bare null would fit both the
        // ISourceSnippet and the ISourceCode constructor and would not compile. The result has no
        // parent and no source, only a new combobox atom for the target variable.
        this(null, (ISourceCode) null, new AtomImgComboboxSyntax(targetVariable));
    }

    /**
     * Constructor.
     *
     * @param element Element.
     * @param snippet Snippet.
     * @param field   Combobox field syntax.
     */
    public ComboboxFieldSyntax(ISyntaxElement element, ISourceSnippet snippet, AtomImgComboboxSyntax field)
    {
        super(element, snippet, field, false);
    }

    /**
     * Constructor.
     *
     * @param parent     Parent.
     * @param sourceCode Source code.
     * @param field      Field.
     */
    public ComboboxFieldSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomImgComboboxSyntax field)
    {
        super(parent, sourceCode, field, false);
    }

    public DialogFieldType getId()
    {
        return DialogFieldType.COMBOBOX;
    }

    public int getDropCount()
    {
        // All three constructors hand the superclass an AtomImgComboboxSyntax, and this cast and
        // the ones below rely on that.
        AtomImgComboboxSyntax combo = (AtomImgComboboxSyntax) getField();
        return combo.getDropDownCount();
    }

    public int getMaxLength()
    {
        AtomImgComboboxSyntax combo = (AtomImgComboboxSyntax) getField();
        return combo.getMaxLength();
    }

    public void setMaxLength(int maxLength)
    {
        AtomImgComboboxSyntax combo = (AtomImgComboboxSyntax) getField();
        combo.setMaxLength(maxLength);
    }

    public void setDropCount(int value)
    {
        AtomImgComboboxSyntax combo = (AtomImgComboboxSyntax) getField();
        combo.setDropDownCount(value);
    }

    public boolean isEditable()
    {
        AtomImgComboboxSyntax combo = (AtomImgComboboxSyntax) getField();
        return combo.isEditable();
    }

    public void prepare()
    {
    }

    public void setEditable(boolean editable)
    {
        AtomImgComboboxSyntax combo = (AtomImgComboboxSyntax) getField();
        combo.setEditable(editable);
    }

    @Override
    public boolean isSorted()
    {
        AtomImgComboboxSyntax combo = (AtomImgComboboxSyntax) getField();
        return combo.isSorted();
    }

    @Override
    public void setSorted(boolean sorted)
    {
        AtomImgComboboxSyntax combo = (AtomImgComboboxSyntax) getField();
        combo.setSorted(sorted);
    }

    @Override
    public String getDataSource()
    {
        AtomImgComboboxSyntax combo = (AtomImgComboboxSyntax) getField();
        return combo.getDataSource();
    }

    /*
     * (non-Javadoc)
     * @see de.dorrevia.mtext.editor.model.IDialogCombobox#setDataSource(java.lang.String)
     */
    @Override
    public void setDataSource(String dataSource)
    {
        AtomImgComboboxSyntax combo = (AtomImgComboboxSyntax) getField();
        combo.setDataSource(dataSource);
    }

    public void clearDataSource()
    {
        AtomImgComboboxSyntax combo = (AtomImgComboboxSyntax) getField();
        combo.setDataSource("");
    }

    /**
     * Copies all properties of a list field to the target object.
     *
     * @param field Target list field.
     * @return Transferred field.
     */
    protected ComboboxFieldSyntax copyPropertyValues(ComboboxFieldSyntax field)
    {
        // The superclass copies the list-field properties first and returns its base type, so the
        // result is cast back. Data source, editable and sorted are then copied on top.
        field = (ComboboxFieldSyntax) super.copyPropertyValues(field);
        field.setDataSource(getDataSource());
        field.setEditable(isEditable());
        field.setSorted(isSorted());
        return field;
    }

    /*
     * (non-Javadoc)
     * @see de.dorrevia.mtext.util.source.SyntaxElement#clone()
     */
    public Object clone()
    {
        // The copy is built through the target-variable constructor, so it has no parent or source
        // snippet. It gets its own new combobox atom, and only the copied property values are
        // shared with this element.
        ComboboxFieldSyntax result = new ComboboxFieldSyntax(getTargetVariable());
        result = copyPropertyValues(result);
        return result;
    }

    @Override
    public DataModelItemsValue getDataModelItemsValue()
    {
        AtomImgComboboxSyntax combo = (AtomImgComboboxSyntax) getField();
        // Either node may be null. The returned value carries this element so receivers can tell
        // which field it came from.
        VariableName valueNode = combo.getValueNode();
        VariableName displayTextNode = combo.getDisplayTextNode();
        return new DataModelItemsValue(valueNode, displayTextNode, this);
    }

    @Override
    public void setDataModelItemsValue(DataModelItemsValue value)
    {
        AtomImgComboboxSyntax combo = (AtomImgComboboxSyntax) getField();
        // A missing value, or a value with no values node, clears both nodes. If values are set
        // but display texts are null, the value node is set and the display-text node becomes
        // null.
        if ((value != null) && (value.getValues() != null))
        {
            combo.setValueNode(value.getValues());
            combo.setDisplayTextNode(value.getDisplayTexts());
        }
        else
        {
            combo.setValueNode(null);
            combo.setDisplayTextNode(null);
        }
    }
}
