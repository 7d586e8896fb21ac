/*
 * Models the START/END form of a .BOT command line with a single boolean flag. generateLine picks
 * the keyword from the flag. setStart commits only real changes through modified,
 * updateSnippet(true) and firePropertyChangeEvent. The property methods expose the flag as
 * "start", typed as primitive boolean.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomBotInlineSyntax extends AtomMTextSyntax
{
	//
	// -- Internal Fields --------------------------------------------------------
	//
	private boolean mStart;

	//
	// -- Construction --------------------------------------------------------
	//
	public AtomBotInlineSyntax(ISyntaxElement parent, ISourceSnippet sourceSnippet, boolean start)
	{
		super(parent, sourceSnippet, MTextCommand.BOT, "AtomBotInlineSyntax" + uniqueTagIdent());
		mStart = start;
	}

	@Override
	String generateLine()
	{
		if (isEmpty())
			return null;

		// true gives ".BOT START" and false gives ".BOT END"; the BOT command constant is shared
		// with the other .BOT elements.
		StringBuffer result = new StringBuffer();
		result.append(".BOT");
		result.append(" ");
		result.append(mStart? "START": "END");
		return result.toString();
	}

	/**
	 * @return true, if start
	 */
	public boolean isStart()
	{
		return mStart;
	}

	public boolean isStartChanged(boolean start)
	{
		// XOR is true exactly when the flags differ: true^false is true, and true^true is false.
		return (mStart ^ start);
	}

	/**
	 * @param start to set
	 */
	public void setStart(boolean start)
	{
		if (isStartChanged(start))
		{
			mStart = start;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "start");
		}
	}

	//
	// -- Overrides --------------------------------
	//
	@Override
	boolean isGlobalValue()
	{
		return false;
	}

	@Override
	public Object getPropertyValue(String name)
	{
		if (PROP_START.equals(name))
			return toObject(isStart());
		return null;
	}

	@Override
	public void setPropertyValue(String name, Object value)
	{
		// booleanValue converts the generic value to a primitive before it reaches setStart, so
		// the change check works on plain flags.
		if (PROP_START.equals(name))
			setStart(booleanValue(value));
	}

	//
	// -- Static fields -------------------------
	//
	private static final String PROP_START = "start";

	private static final String[] PROPERTY_NAMES = new String[] 
		{
			PROP_START, 
		};

	private static final String[] PROPERTY_CATEGORIES = new String[1];

	/**
	 * Boolean.TYPE is the primitive boolean class, which matches the return type of isStart rather
	 * than java.lang.Boolean.
	 */
	private static final Class<?>[] PROPERTY_CLASSES = new Class[] 
		{
			Boolean.TYPE,
		};

	@Override
	public String[] getPropertyNames()
	{
		return PROPERTY_NAMES;
	}

	@Override
	public Class<?>[] getPropertyClasses()
	{
		return PROPERTY_CLASSES;
	}

	@Override
	public String[] getPropertyCategories()
	{
		return PROPERTY_CATEGORIES;
	}
}
