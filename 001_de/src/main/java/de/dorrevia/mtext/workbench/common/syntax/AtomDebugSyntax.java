/*
 * Represents a .DEBUG line carrying an optional message level and a message string. generateLine
 * writes '.DEBUG ', then the level followed by a comma only when a level is set, then the message
 * through ifSet. Each of the two fields has a getter, a null-aware change test and a setter that
 * updates state only on a real change, and the property interface maps the keys 'level' and
 * 'message' onto those setters.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.api.scripting.IDebugger;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax .DEBUG level,message
 */

public final class AtomDebugSyntax extends AtomMTextSyntax
{
	private IDebugger.MessageLevel mLevel;

	private String mMessage;

	public AtomDebugSyntax(ISyntaxElement parent, ISourceSnippet snippet, IDebugger.MessageLevel level, String message)
	{
		super(parent, snippet, MTextCommand.DEBUG, "AtomDebugSyntax" + uniqueTagIdent());

		mLevel = level;
		mMessage = message;
	}

	@Override
	String generateLine()
	{
		if (isEmpty())
			return null;

		StringBuffer result = new StringBuffer();
		result.append(".DEBUG ");
		// With a null level neither the level nor its comma is written, so the message part
		// follows '.DEBUG ' directly.
		result.append((mLevel != null) ? (mLevel + ",") : "");
		result.append(ifSet(mMessage));

		return result.toString();
	}

	public IDebugger.MessageLevel getLevel()
	{
		return mLevel;
	}

	public boolean isLevelChanged(IDebugger.MessageLevel level)
	{
		// Null-aware inequality: two nulls count as unchanged, null against a level counts as
		// changed, otherwise equals decides.
		if (mLevel == null && level != null || mLevel != null && !mLevel.equals(level))
			return true;

		return false;
	}

	public void setLevel(IDebugger.MessageLevel level)
	{
		if (isLevelChanged(level))
		{
			// The field is assigned before modified, updateSnippet and the event, so whatever
			// those calls and the listeners read sees the new level.
			mLevel = level;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "level");
		}
	}

	public String getMessage()
	{
		return mMessage;
	}

	public boolean isMessageChanged(String message)
	{
		if (mMessage == null && message != null || mMessage != null && !mMessage.equals(message))
			return true;

		return false;
	}

	public void setMessage(String message)
	{
		if (isMessageChanged(message))
		{
			mMessage = message;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "message");
		}
	}

	@Override
	boolean isGlobalValue()
	{
		return false;
	}

	@Override
	public Object getPropertyValue(String propertyName)
	{
		if ("level".equals(propertyName))
			return toObject(getLevel());

		if ("message".equals(propertyName))
			return toObject(getMessage());

		return null;
	}

	@Override
	public void setPropertyValue(String propertyName, Object value)
	{
		// The casts throw ClassCastException for a value of another type; the two checks are
		// independent, but a name matches at most one.
		if ("level".equals(propertyName))
			setLevel((IDebugger.MessageLevel) value);

		if ("message".equals(propertyName))
			setMessage((String) value);
	}

	private static final String[] PROPERTY_NAMES = new String[] { "level", "message" };

	private static final String[] PROPERTY_CATEGORIES = new String[2];

	private static final Class[] PROPERTY_CLASSES = new Class[] { IDebugger.MessageLevel.class, String.class };

	@Override
	public String[] getPropertyNames()
	{
		return PROPERTY_NAMES;
	}

	@Override
	public Class[] getPropertyClasses()
	{
		return PROPERTY_CLASSES;
	}

	@Override
	public String[] getPropertyCategories()
	{
		return PROPERTY_CATEGORIES;
	}
}
