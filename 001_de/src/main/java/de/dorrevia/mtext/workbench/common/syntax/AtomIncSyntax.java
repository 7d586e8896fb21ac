package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * <p>
 * Definition of an atomar MTEXT INC syntax.
 * </p>
 */
public final class AtomIncSyntax extends AtomMTextSyntax
{
	/**
	 * The name of the document to be included
	 */
	private String mDocumentName;

	/**
	 * The resolve parameter of the INC command
	 */
	private Boolean mResolve;

	/**
	 * @param parent the parent		  	
	 * @param snippet the snippet		
	 * @param documentName the name of the document to be included
	 * @param resolve the resolve parameter
	 */
	public AtomIncSyntax(ISyntaxElement parent, ISourceSnippet snippet, String documentName, Boolean resolve)
	{
		// The include element uses MTextCommand.INC, whereas the image elements all use
		// MTextCommand.IMG.
		super(parent, snippet, MTextCommand.INC, "AtomIncSyntax" + uniqueTagIdent());
		mDocumentName = documentName;
		mResolve = resolve;
	}
	
	/**
	 * Dependent on the data content of this element generate the m-text line for composing the source
	 * snippet (this is the way back which is used for writing <code>SourceSnippet</code>s back to disk).
	 * 
	 * @return the generated line, or null if this element is empty
	 */
	String generateLine()
	{
		if(isEmpty())
			return null;

		StringBuffer result = new StringBuffer();
		result.append(".INC ");
		result.append(formatApposString(mDocumentName));
		// resolve is a tri-state Boolean. When isSet rejects it, the parameter is left out
		// entirely; otherwise it is written as " resolve=true" or " resolve=false".
		result.append(isSet(mResolve) ? (" resolve=" + mResolve) : "");
		return result.toString();
	}

	/**
	 * @return the documentName
	 */
	public String getDocumentName()
	{
		return mDocumentName;
	}

	/**
	 * @param documentName
	 * @return true if the actual value is different to the passed value
	 */
	public boolean isDocumentNameChanged(String documentName)
	{
		if((mDocumentName == null && documentName != null)
				|| (mDocumentName != null && !mDocumentName.equals(documentName)))
			return true;
		return false;
	}

	/**
	 * @param documentName the documentName to set
	 */
	public void setDocumentName(String documentName)
	{
		if(isDocumentNameChanged(documentName))
		{
			mDocumentName = documentName;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "documentName");
		}
	}

	/**
	 * @return the resolve
	 */
	public Boolean getResolve()
	{
		return mResolve;
	}

	/**
	 * @param resolve
	 * @return true if the actual value is different to the passed value
	 */
	public boolean isResolveChanged(Boolean resolve)
	{
		// Boolean.equals compares values, so two distinct Boolean objects holding the same value
		// count as unchanged.
		if((mResolve == null && resolve != null) || (mResolve != null && !mResolve.equals(resolve)))
			return true;
		return false;
	}

	/**
	 * @param resolve the mResolve to set
	 */
	public void setResolve(Boolean resolve)
	{
		if(isResolveChanged(resolve))
		{
			mResolve = resolve;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "resolve");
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
		if("documentName".equals(propertyName))
			return toObject(getDocumentName());
		else
			if("resolve".equals(propertyName))
				return toObject(getResolve());
			else
				return null;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#setPropertyValue(java.lang.String, java.lang.Object)
	 */
	@Override
	public void setPropertyValue(String propertyName, Object value)
	{
		if("documentName".equals(propertyName))
			setDocumentName((String) value);
		// The value is cast to Boolean. Passing null clears resolve, and the parameter then
		// disappears from the generated line.
		if("resolve".equals(propertyName))
			setResolve((Boolean) value);
	}


	// property definitions
	
	/**
	 * The labels for the single property groups
	 */
	private final static String[] PROPERTY_NAMES = {"documentName", "resolve"};
	private final static String[] PROPERTY_CATEGORIES = new String[2];
	/**
	 * Boolean.class rather than Boolean.TYPE, since resolve may be null.
	 */
	private final static Class[] PROPERTY_CLASSES = { String.class, Boolean.class };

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
