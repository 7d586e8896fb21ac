package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * DSC syntax implementation for STG/SET instructions
 */
public class AtomInitialFieldValueSyntax extends AbstractSetSyntax
{
	/**
	 * Create a syntax object based on {@link FieldValue}
	 * 
	 * @param parent
	 * @param snippet
	 * @param variableName
	 * @param value
	 */
	public AtomInitialFieldValueSyntax(ISyntaxElement parent, ISourceSnippet snippet, VariableName variableName, FieldValue value)
	{
		// from, length and expression are taken out of the FieldValue, so value must not be null.
		this(parent, snippet, variableName, value.getFrom(), value.getLength(), value.getExpression());
	}

	/**
	 * Create a syntax object 
	 * 
	 * @param parent
	 * @param snippet
	 * @param variableName
	 * @param from
	 * @param length
	 * @param expression
	 */
	public AtomInitialFieldValueSyntax(ISyntaxElement parent, ISourceSnippet snippet, VariableName variableName, String from, String length, String expression)
	{
		super(parent, snippet, MTextCommand.DSC, variableName, expression);
		// Initial field values are placed at the top of the snippet.
		setInsertAt(InsertionPoint.SNIPPET_TOP);
		mFrom = from;
		mLength = length;
	}
	
	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractTagSyntax#generateLine()
	 */
	String generateLine()
	{
		// The STG form needs both from and length. Otherwise the SET form is written and drops
		// whichever one is present. For example, from "2", length "5" and expression "REF(abc,05)"
		// give ".DSC STG <var>,2,5,REF(abc,05)".
		if (isSet(mFrom) && isSet(mLength))
		{
			StringBuffer line = new StringBuffer(".DSC STG ");
			line.append(getVariableName().toMTextString());
			line.append(",");
			line.append(mFrom);
			line.append(",");
			line.append(mLength);
			line.append(",");
			line.append(getExpression());
			return line.toString();
		}
		else
		{
			StringBuffer line = new StringBuffer(".DSC SET ");
			line.append(getVariableName().toMTextString());
			line.append(",");
			line.append(getExpression());
			return line.toString();
		}
	}

	public String getFrom()
	{
		return mFrom;
	}
	
	public Integer getFromValue()
	{
		try
		{
			// be aware of i18n labels
			if (mFrom.startsWith("%"))
			{
				InternationalLabel lbl = new InternationalLabel(mFrom);
				return Integer.decode(lbl.getDefaultValue());
			}
			else
			{
				return Integer.decode(mFrom);
			}
		}
		catch (NumberFormatException ex)
		{
			// no numeric value
			return null;
		}
	}

	public void setFrom(String value)
	{
		// Unlike the other syntax setters, this one fires no property change event.
		if (mFrom == null || !mFrom.equals(value))
		{
			 mFrom = value;
			 modified();
			 updateSnippet(true);
		}
	}

	public void setFrom(int value)
	{
		setFrom(Integer.toString(value));
	}

	public Integer getLengthValue()
	{
		try
		{
			return Integer.decode(mLength);
		}
		catch (NumberFormatException ex)
		{
			// no numeric value
			return null;
		}
	}

	public void setLength(String value)
	{
		if (mLength == null || !mLength.equals(value))
		{
			 mLength = value;
			 modified();
			 updateSnippet(true);
		}
	}

	public void setLength(int value)
	{
		setLength(Integer.toString(value));
	}

	public String getLength()
	{
		return mLength;
	}
	
	public FieldValue getValue()
	{
		return new FieldValue(getExpression(), mFrom, mLength);
	}
	
	/**
	 * Length, from and expression are set one after another, so the snippet may be rewritten up to
	 * three times.
	 */
	public void setValue(FieldValue value)
	{
		setLength(value.getLength());
		setFrom(value.getFrom());
		setExpression(value.getExpression());
	}

	/**
	 * Return the value of the named property.
	 * 
	 * If the entire value is available, it will be returned. E.g. "2,5,REF(abc,05)".
	 * If neither FROM nor LENGTH is set (a SET command), only the expression is returned,
	 * even if it contains commas, e.g. ""first,second","this,2,()"".
	 * Other properties will be delegated to the superclass.
	 */
	public Object getPropertyValue(String propertyName)
	{
		if ("fieldvalue".equals(propertyName))
		{
			if (mFrom == null && mLength == null)
			{
				return getExpression();
			}
			else
			{
				// Here an unset part is dropped. With from null, length "5" and expression "X" the
				// result is "5,X"; with from "2" and length null it is "2,,X".
				return  (mFrom == null ? "" : mFrom+",")
						+(mLength == null ? "" : mLength)+","+getExpression();
			}
		}
		return super.getPropertyValue(propertyName);
	}
	
	/**
	 * Set the entire value using the property "fieldvalue".
	 * <p>
	 * The value has to follow the pattern [[FROM,]LENGTH,]EXPRESSION.
	 * FROM and LENGTH are only split off if at least one of them is already set;
	 * otherwise the whole value is taken as the expression.
	 * The property is passed on to the superclass in any case.
	 */
	public void setPropertyValue(String propertyName, Object value)
	{
		if ("fieldvalue".equals(propertyName))
		{
			String s = value.toString();
			
			// Splitting happens only if from or length is already set. The first field always goes
			// to FROM and the second to LENGTH, and the rest, commas included, becomes the
			// expression. So "2,5,REF(abc,05)" gives "2", "5" and "REF(abc,05)".
			if (mFrom != null || mLength != null)
			{
				int pos = s.indexOf(',');
				if (pos>-1)
				{
					mFrom = s.substring(0,pos);
					s = s.substring(pos+1);
				}
				
				pos = s.indexOf(',');
				if (pos>-1)
				{
					mLength = s.substring(0,pos);
					s = s.substring(pos+1);
				}
			}
			setExpression(s);
		}
		// The superclass receives every property name, "fieldvalue" included.
		super.setPropertyValue(propertyName, value);
	}
	
	private String mFrom;
	private String mLength;
	
	private static final String PROPERTY_DEFAULT_VALUE = "fieldvalue";
}
