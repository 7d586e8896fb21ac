package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogListbox;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * This class describes a listbox in the MText document
 */
public class ListboxFieldSyntax extends AbstractListFieldSyntax implements IDialogListbox
{
	/**
	 * Detached listbox bound to the given target variable; clone() builds on this.
	 */
	public ListboxFieldSyntax(VariableName targetVariable)
	{
		this((ISyntaxElement)null,(ISourceCode)null,new AtomImgListboxSyntax(targetVariable));
	}

	public ListboxFieldSyntax(ISyntaxElement parent, ISourceSnippet snippet, AtomImgListboxSyntax field)
	{
		super(parent, snippet, field, false);
	}

	public ListboxFieldSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomImgListboxSyntax field)
	{
        super(parent, sourceCode, field, false);
	}

    /**
     * Returns the assigned height
     * 
     * @return the assigned height
     */
    public DialogUnitValue getHeight()
    {
    	// Height is the y part of the field's size, and width the x part.
    	return ((AtomImgListboxSyntax)getField()).getSize().getY();
    }
    
    /**
     * Returns the assigned width
     * 
     * @return the assigned width
     */
    public DialogUnitValue getWidth()
    {
    	return ((AtomImgListboxSyntax)getField()).getSize().getX();
    }
    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.IDialogElement#getId()
     */
    public DialogFieldType getId()
    {
        return DialogFieldType.LISTBOX;
    }

	/**
	 * No preparation 
	 */
	public void prepare()
	{
	}

	/**
	 * @see de.dorrevia.mtext.editor.model.IDialogListbox#isSorted()
	 */
	public boolean isSorted()
	{
		return ((AtomImgListboxSyntax)getField()).isSorted();
	}

	/**
	 * @see de.dorrevia.mtext.editor.model.IDialogListbox#setSorted(boolean)
	 */
	public void setSorted(boolean sorted)
	{
		((AtomImgListboxSyntax)getField()).setSorted(sorted);
	}

	/**
	 * @see de.dorrevia.mtext.editor.model.IDialogListbox#getDataSource()
	 */
	public String getDataSource()
	{
		AtomImgListboxSyntax listbox = (AtomImgListboxSyntax)getField();
		return listbox.getDataSource();
	}

	/**
	 * @see de.dorrevia.mtext.editor.model.IDialogListbox#setDataSource(java.lang.String)
	 */
	public void setDataSource(String dataSource)
	{
		AtomImgListboxSyntax listbox = (AtomImgListboxSyntax)getField();
		listbox.setDataSource(dataSource);
	}

	/**
	 * Resets the data source to an empty string
	 */
	public void clearDataSource()
	{
		AtomImgListboxSyntax listbox = (AtomImgListboxSyntax)getField();
		// Clearing stores an empty string, not null.
		listbox.setDataSource("");
	}

    /**
     * Copies all Property values to another instance. The other instance will not be attached to the script!
     * 
     * @param field to be copied
     * @return the newly created instance that was passed
     */
    protected ListboxFieldSyntax copyPropertyValues(ListboxFieldSyntax field)
    {
        field = (ListboxFieldSyntax) super.copyPropertyValues(field);
        field.setDataSource(getDataSource());
        field.setSorted(isSorted());
        return field;
    }

    /**
     * Creates a deep copy of the field with all internal state. Note that the field will not be attached to any snippet.
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractFieldSyntax#clone()
     */
    @Override
    public Object clone()
    {
        // The copy keeps the target variable and then takes the other properties; it is not
        // attached to any snippet.
        ListboxFieldSyntax result = new ListboxFieldSyntax(getTargetVariable());
        result = copyPropertyValues(result);
        return result;
    }

    /**
     * {@inheritDoc}
     * 
     * @see de.dorrevia.mtext.workbench.common.syntax.IFieldElement#getText()
     */
    public String getText()
    {
    	// The text is the default value text, while the display label uses the original text.
    	return getDefaultValueText();
    }

	/**
     * @see de.dorrevia.mtext.workbench.common.contentassist.fieldsyntax.IDialogFieldSyntax#getDisplayLabel()
     */
    @Override    
    public String getDisplayLabel()
    {
        return getOriginalText();
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractListFieldSyntax#getDataModelItemsValue()
     */
    @Override
    public DataModelItemsValue getDataModelItemsValue()
    {
        AtomImgListboxSyntax list = (AtomImgListboxSyntax)getField();
        VariableName valueNode = list.getValueNode();
        VariableName displayTextNode = list.getDisplayTextNode();
        // Wraps the current value and display text nodes together with this field.
        return new DataModelItemsValue(valueNode, displayTextNode, this);
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractListFieldSyntax#setDataModelItemsValue(de.dorrevia.mtext.workbench.common.syntax.DataModelItemsValue)
     */
    @Override
    public void setDataModelItemsValue(DataModelItemsValue value)
    {
        AtomImgListboxSyntax list = (AtomImgListboxSyntax)getField();
        // A null value, or one without values, clears both nodes. Otherwise the display text node
        // is taken as given, null included.
        if (value == null || value.getValues() == null)
        {
            list.setValueNode(null);
            list.setDisplayTextNode(null);
        }
        else
        {
            list.setValueNode(value.getValues());
            list.setDisplayTextNode(value.getDisplayTexts());
        }
    }
}
