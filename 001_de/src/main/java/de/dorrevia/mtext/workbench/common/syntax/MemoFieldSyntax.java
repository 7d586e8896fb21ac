/*
 * Models a dialog memo field whose line limit, variable-per-line flag and image attributes all
 * live in the wrapped AtomImgMemoSyntax. When variable-per-line applies (also when the flag is
 * unset), the field binds one variable per line. Its variable counts then equal the line limit,
 * and its target text shows a variable range instead of a single variable.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.IDialogMemo;
import de.dorrevia.mtext.editor.model.ImgEditFieldAttributes;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class MemoFieldSyntax extends AbstractEditFieldSyntax implements IDialogMemo
{
	/**
	 * Creates a detached field with no parent or source and a new memo atom bound to
	 * targetVariable.
	 */
	public MemoFieldSyntax(VariableName targetVariable)
	{
		this((ISyntaxElement)null, (ISourceCode)null, new AtomImgMemoSyntax(targetVariable));
	}

	public MemoFieldSyntax(ISyntaxElement parent, ISourceSnippet snippet, AtomImgMemoSyntax field)
	{
		super(parent, snippet, field);
	}
	
	public MemoFieldSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomImgMemoSyntax field)
	{
		super(parent, sourceCode, field);
	}
	
	public DialogFieldType getId()
	{
		return DialogFieldType.MEMOFIELD;
	}

	/**
	 * With the flag unset and a limit of 4 lines this is 4; with the flag explicitly false it is
	 * 1.
	 */
	public int getTargetVariableCount()
	{
		AtomImgMemoSyntax fld = (AtomImgMemoSyntax)getField();
		return isVariablePerLine() ? fld.getMaxLines() : 1;
	}

	public int getMaxLines()
	{
		AtomImgMemoSyntax fld = (AtomImgMemoSyntax)getField();
		return fld.getMaxLines();
	}

	public void setMaxLines(int value)
	{
		AtomImgMemoSyntax fld = (AtomImgMemoSyntax)getField();
		
		fld.setMaxLines(value);
	}

	public String getLine(int index)
	{
		// Only index 0 has text, the field's original text; any other index gives an empty string.
		return index == 0 ? getOriginalText() : "";
	}

	/**
	 * Copies the raw Boolean flag, so an unset value stays unset in the copy.
	 */
	protected MemoFieldSyntax copyPropertyValues(MemoFieldSyntax field)
	{
		field = (MemoFieldSyntax)super.copyPropertyValues(field);
		field.setMaxLines(getMaxLines());
		field.setVariablePerLine(getVariablePerLine());
		return field;
	}

	@Override
	public Object clone()
	{
		// Builds a fresh atom for the same target variable and then copies the remaining
		// properties onto it.
		MemoFieldSyntax result = new MemoFieldSyntax(getTargetVariable());
		result = copyPropertyValues(result);

		return result;
	}

	/**
	 * If the name's part after the first character is 5 and the limit is 3, the last variable
	 * number is 5+3-1=7, and the text becomes the first variable, " - ", then variable 7. A
	 * non-numeric remainder leaves the single-variable text.
	 */
	protected String getTargetVariableText()
	{
		VariableName targetVariable = getTargetVariable();
		if (targetVariable == null)
			return null;

		String result = targetVariable.toMTextString();
		if (isVariablePerLine() && getMaxLines() > 1)
		{
			try
			{
				int maxVariable = Integer.valueOf(targetVariable.getName().substring(1)).intValue() + getMaxLines() - 1;
				result = result + " - " + VariableName.newVariableName(maxVariable).toMTextString();
			}
			catch (NumberFormatException e)
			{
			}
		}
		
		return result;
	}

	/**
	 * Only an explicit FALSE turns this off; null counts as true.
	 */
	public boolean isVariablePerLine()
	{
		Boolean variablePerLine = getVariablePerLine();
		if (variablePerLine != null && !variablePerLine.booleanValue())
			return false;

		return true;
	}

	public Boolean getVariablePerLine()
	{
		AtomImgMemoSyntax fld = (AtomImgMemoSyntax)getField();
		Boolean variablePerLine = fld.getVariablePerLine();
		return variablePerLine;
	}

	public void setVariablePerLine(Boolean value)
	{
		AtomImgMemoSyntax fld = (AtomImgMemoSyntax)getField();
		fld.setVariablePerLine(value);
	}

	public int getVariableCount()
	{
		return isVariablePerLine() ? getMaxLines() : 1;
	}

	public ImgEditFieldAttributes getAttributes()
	{
		IImgAttributedFieldSyntax element = (IImgAttributedFieldSyntax)getField();
		return element.getAttributes();
	}

	public void setAttributes(ImgEditFieldAttributes attr)
	{
		IImgAttributedFieldSyntax element = (IImgAttributedFieldSyntax)getField();
		element.setAttributes(attr);
	}
}
