package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * <p>
 * Definition of an atomar MTEXT JS syntax.
 * </p>
 */
public final class AtomJSSyntax extends AtomMTextSyntax
{
	/**
	 * The resource name of the included script
	 */
	private String mScriptResourceName;

	/**
	 * The provider variable of the script
	 */
	private VariableName mProvider;

	/**
	 * @param parent the parent		  	
	 * @param snippet the snippet		
	 * @param scriptResourceName the resource name of the script
	 * @param provider the provider variable
	 */
	public AtomJSSyntax(ISyntaxElement parent, ISourceSnippet snippet, String scriptResourceName, VariableName provider)
	{
		// The script element uses MTextCommand.JS, and its tag is the class name followed by
		// uniqueTagIdent().
		super(parent, snippet, MTextCommand.JS, "AtomJSSyntax" + uniqueTagIdent());
		mScriptResourceName = scriptResourceName;
		mProvider = provider;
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
		result.append(".JS ");
		// The line has the form ".JS <resource> AS <provider>". The provider is appended as an
		// object, i.e. through its toString(), so a null provider is written as the text "null".
		result.append(formatResourceName(mScriptResourceName));
		result.append(" AS ");
		result.append(mProvider);
		return result.toString();
	}

	/**
	 * @return the mScriptResourceName
	 */
	public String getScriptResourceName()
	{
		return mScriptResourceName;
	}

	/**
	 * @param scriptResourceName
	 * @return true if the actual value is different to the passed value
	 */
	public boolean isScriptResourceNameChanged(String scriptResourceName)
	{
		// Null-safe comparison: null against null counts as unchanged, and null against a non-null
		// name counts as changed.
		if((mScriptResourceName == null && scriptResourceName != null)
				|| (mScriptResourceName != null && !mScriptResourceName.equals(scriptResourceName)))
			return true;
		return false;
	}

	/**
	 * @param scriptResourceName the mScriptResourceName to set
	 */
	public void setScriptResourceName(String scriptResourceName)
	{
		if(isScriptResourceNameChanged(scriptResourceName))
		{
			mScriptResourceName = scriptResourceName;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "scriptResourceName");
		}
	}

	/**
	 * @return the provider
	 */
	public VariableName getProvider()
	{
		return mProvider;
	}

	/**
	 * @param provider
	 * @return true if the actual value is different to the passed value
	 */
	public boolean isProviderChanged(VariableName provider)
	{
		// This relies on VariableName.equals; null against null counts as unchanged.
		if((mProvider == null && provider != null) || (mProvider != null && !mProvider.equals(provider)))
			return true;
		return false;
	}

	/**
	 * @param provider the provider to set
	 */
	public void setProvider(VariableName provider)
	{
		// The provider is replaced only on a real change; then the element is marked modified, the
		// snippet regenerated and "provider" fired.
		if(isProviderChanged(provider))
		{
			mProvider = provider;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "provider");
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
		// Only scriptResourceName and provider are exposed; any other name yields null.
		if("scriptResourceName".equals(propertyName))
			return toObject(getScriptResourceName());
		else
			if("provider".equals(propertyName))
				return toObject(getProvider());
			else
				return null;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#setPropertyValue(java.lang.String, java.lang.Object)
	 */
	@Override
	public void setPropertyValue(String propertyName, Object value)
	{
		if("scriptResourceName".equals(propertyName))
			setScriptResourceName((String) value);
		// A value that is not a VariableName throws ClassCastException, while null clears the
		// provider.
		if("provider".equals(propertyName))
			setProvider((VariableName) value);
	}

	// property definitions
	
	/**
	 * The labels for the single property groups
	 */
	private final static String[] PROPERTY_NAMES = {"scriptResourceName", "provider"};
	private final static String[] PROPERTY_CATEGORIES = new String[2];
	/**
	 * The classes line up index by index with PROPERTY_NAMES; both are object types, so either
	 * value may be null.
	 */
	private final static Class[] PROPERTY_CLASSES = {String.class, VariableName.class};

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
