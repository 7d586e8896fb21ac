package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * <p>
 * Definition of an atomar MTEXT img RADIOBUTTON syntax.
 * </p>
 */
public final class AtomImgRadioButtonSyntax extends AbstractImgSyntax
{
	/**
	 * The radio button value
	 */
	private String mValue;

	/**
	 * @param parent the parent		  	
	 * @param snippet the snippet		
	 * @param value the radio button value		  	
	 */
	public AtomImgRadioButtonSyntax(ISyntaxElement parent, ISourceSnippet snippet, String value)
	{
		// The tag ident is the class name followed by uniqueTagIdent(), so each radio button built
		// here gets its own tag string.
		super(parent, snippet, MTextCommand.IMG, "AtomImgRadioButtonSyntax" + uniqueTagIdent());
		mValue = value;
	}
	
	/**
	 * Dependent on the data content of this element generate the m-text line for composing the source
	 * snippet (this is the way back which is used for writing <code>SourceSnippet</code>s back to disk).
	 * 
	 * @return the generated line, or null if this element is empty
	 */
	String generateLine()
	{
		// An empty element produces no line at all, not a bare ".IMG RADIOBUTTON " prefix, so
		// callers must handle null.
		if(isEmpty())
			return null;

		StringBuffer result = new StringBuffer();
		result.append(".IMG RADIOBUTTON ");
		result.append(formatImgApposString(mValue));
		return result.toString();
	}

	/**
	 * @return the mValue
	 */
	public String getValue()
	{
		return mValue;
	}

	/**
	 * @param value
	 * @return true if the actual value is different to the passed value
	 */
	public boolean isValueChanged(String value)
	{
		// Null-safe comparison: null against null counts as unchanged, and null against a non-null
		// value counts as changed in either direction.
		if((mValue == null && value != null) || (mValue != null && !mValue.equals(value)))
			return true;
		return false;
	}

	/**
	 * @param value the mValue to set
	 */
	public void setValue(String value)
	{
		// Only a real change marks the element modified, rewrites the snippet and fires "value".
		// Listeners are notified last, after the snippet has been updated.
		if(isValueChanged(value))
		{
			mValue = value;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "value");
		}
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#isGlobalValue()
	 */
	boolean isGlobalValue()
	{
		return false;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#getPropertyValue(java.lang.String)
	 */
	@Override
	public Object getPropertyValue(String propertyName)
	{
		// "value" is the only exposed property; any other name yields null.
		if("value".equals(propertyName))
			return toObject(getValue());
		else
			return null;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#setPropertyValue(java.lang.String, java.lang.Object)
	 */
	@Override
	public void setPropertyValue(String propertyName, Object value)
	{
		if("value".equals(propertyName))
			setValue((String) value);
	}


	// property definitions
	
	/**
	 * The labels for the single property groups
	 */
	private final static String[] PROPERTY_NAMES = {"value"};
	/**
	 * One null category slot per property name; this length must stay in step with PROPERTY_NAMES
	 * and PROPERTY_CLASSES.
	 */
	private final static String[] PROPERTY_CATEGORIES = new String[1];
	private final static Class[] PROPERTY_CLASSES = { String.class };

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#getPropertyNames()
	 */
	public String[] getPropertyNames()
	{
		return PROPERTY_NAMES;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#getPropertyClasses()
	 */
	public Class[] getPropertyClasses()
	{
		return PROPERTY_CLASSES;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#getPropertyCategories()
	 */
	public String[] getPropertyCategories()
	{
		return PROPERTY_CATEGORIES;
	}

}
