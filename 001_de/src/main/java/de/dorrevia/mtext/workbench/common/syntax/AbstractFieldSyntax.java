/*
 * Lets a wrapped AbstractImgSyntax be edited as a dialog item. Position, row, column and field
 * type are all read from and written to that wrapped field by casting it to IImgFieldSyntax. Row
 * is the Y of the position and column is its X. The field type choices come from the nearest
 * ModelDialogSyntax ancestor. When a field is set, the selection lines are that field's lines.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogItem;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public abstract class AbstractFieldSyntax extends ComplexMTextSyntax implements IDialogItem
{
	/**
	 * The getters cast this value to IImgFieldSyntax, so it must implement that interface or they
	 * throw ClassCastException.
	 */
	private AbstractImgSyntax mField;

	public AbstractFieldSyntax(ISyntaxElement parent, ISourceSnippet snippet, AbstractImgSyntax field)
	{
		super(parent, snippet);
		transferSnippet(field);
		mField = field;
		setSortOrder(1);
	}

	public AbstractFieldSyntax(ISyntaxElement parent, ISourceCode sourceCode, AbstractImgSyntax field)
	{
		super(parent, sourceCode);
		transferSnippet(field);
		mField = field;
		setSortOrder(1);
	}

	@Override
	public void childAdded(ISyntaxElement command)
	{
		super.childAdded(command);
		// Every child added later goes through transferSnippet, just as the field does in the
		// constructors.
		transferSnippet(command);
	}

	public DialogUnitPoint getPosition()
	{
		return ((IImgFieldSyntax) mField).getPosition();
	}

	public void setPosition(DialogUnitPoint position)
	{
		((IImgFieldSyntax) mField).setPosition(position);
	}

	AbstractImgSyntax getField()
	{
		return mField;
	}

	void setField(AbstractImgSyntax field)
	{
		mField = field;
	}

	public DialogUnitValue getRow()
	{
		return getPosition().getY();
	}

	public void setRow(DialogUnitValue row)
	{
		// Keeps the current column. With column 5 and row 3, setRow(8) writes the point (5, 8).
		setPosition(new DialogUnitPoint(getColumn(), row));
	}

	public DialogUnitValue getColumn()
	{
		return getPosition().getX();
	}

	public void setColumn(DialogUnitValue column)
	{
		setPosition(new DialogUnitPoint(column, getRow()));
	}

	public boolean isVisible()
	{
		return true;
	}

	public void setControl(Object control)
	{}

	public String getDisplayLabel()
	{
		return getText();
	}

	/**
	 * Copies the column first, then the row, then the field type onto the target, and returns the
	 * target for chaining.
	 */
	protected AbstractFieldSyntax copyPropertyValues(AbstractFieldSyntax field)
	{
		field.setColumn(getColumn());
		field.setRow(getRow());
		field.setFieldType(getFieldType());
		return field;
	}

	public ModelDialogSyntax getModelDialogSyntax()
	{
		// The walk starts at the parent, so this element is never returned. It yields null when no
		// ancestor is a ModelDialogSyntax.
		ISyntaxElement item = getParent();
		// walk up the parents until the enclosing model dialog is reached
		while (item != null && !(item instanceof ModelDialogSyntax))
		{
			item = item.getParent();
		}
		return (ModelDialogSyntax) item;
	}

	public String[] getFieldTypes()
	{
		FieldTypeDefinition[] definitions = getModelDialogSyntax().getFieldTypes();
		String[] fieldTypes = new String[definitions.length];
		for (int i = 0; i < definitions.length; ++i)
		{
			fieldTypes[i] = definitions[i].getFieldName();
		}
		return fieldTypes;
	}

	public String getFieldType()
	{
		return ((IImgFieldSyntax) getField()).getFieldType();
	}

	public void setFieldType(String fieldType)
	{
		((IImgFieldSyntax) getField()).setFieldType(fieldType);
	}

	@Override
	public ISourceCodeLine[] getSelectionLines()
	{
		if (mField != null)
		{
			return mField.getLines();
		}
		return super.getSelectionLines();
	}

}
