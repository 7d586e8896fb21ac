package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.IDialogDateField;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Date field item.
 */
public class DateEditFieldSyntax extends EditFieldSyntax implements IDialogDateField
{

	/**
	 * Default pattern for both the format and the checkings of fields created without source.
	 */
	private static final String DD_MM_YYYY = "dd.MM.yyyy";

	/**
	 * Constructor.
	 *
	 * @param targetVariable Target variable (used if field isn't loaded from source).
	 */
	public DateEditFieldSyntax(VariableName targetVariable)
	{
		// Only this constructor sets the defaults. The source-code constructor leaves checkings
		// and format as they are.
		this(null, null, new AtomImgDateSyntax(targetVariable));
		// Checkings and format get the same pattern, so they agree.
		setCheckings(new VariableValueCheckings(DD_MM_YYYY));
		setFormat(DD_MM_YYYY);
	}

	/**
	 * Constructor.
	 *
	 * @param element Parent element.
	 * @param sourceCode Source code.
	 * @param field Date field syntax.
	 */
	public DateEditFieldSyntax(ISyntaxElement element, ISourceCode sourceCode, 
		AtomImgDateSyntax field)
	{
        super(element, sourceCode, field);
	}

	public String getFormat()
	{
		return ((AtomImgDateSyntax) getField()).getFormat();
	}

	/*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.model.IDialogDateField#setFormat(java.lang.String)
	 */
	public void setFormat(String value)
	{
		((AtomImgDateSyntax) getField()).setFormat(value);
	}

	@Override
	public DialogFieldType getId()
	{
		return DialogFieldType.DATEFIELD;
	}

	/**
	 * Copies all properties of an item to the target object.
	 * 
	 * @param field	Target item.
	 * @return Transferred item.
	 */
	protected DateEditFieldSyntax copyPropertyValues(DateEditFieldSyntax field)
	{
		field = (DateEditFieldSyntax)super.copyPropertyValues(field);
		field.setFormat(getFormat());
		return field;
	}
	
    /*
     * (non-Javadoc)
     * @see de.dorrevia.mtext.util.source.SyntaxElement#clone()
     */
    public Object clone()
    {
    	// Built through the source-code constructor, so no default checkings or format are
    	// applied. copyPropertyValues supplies the format.
    	DateEditFieldSyntax result = new DateEditFieldSyntax(null, null,
			new AtomImgDateSyntax(getTargetVariable()));
    	result = copyPropertyValues(result);
    	return result;
    }
}
