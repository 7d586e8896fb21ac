/*
 * Keeps this element's source line placed and current in its snippet. update reads the last line
 * recorded in a shared context map and inserts after it, or at the snippet top if none is
 * recorded. It then stores its own line under IMG, so the next element in the pass follows it.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

import java.util.HashMap;

public abstract class AbstractImgSyntax extends AtomMTextSyntax
{

	public AbstractImgSyntax(ISyntaxElement parent, ISourceSnippet snippet)
	{
		this(parent, snippet, MTextCommand.IMG);
	}

	public AbstractImgSyntax(ISyntaxElement parent, ISourceSnippet snippet, Object tag)
	{
		super(parent, snippet, MTextCommand.IMG, tag);
	}

	AbstractImgSyntax(ISyntaxElement parent, ISourceSnippet snippet, MTextCommand operationCode, Object tag)
	{
		super(parent, snippet, operationCode, tag);
	}

	@Override
	boolean updateSnippet(boolean fullUpdateAllowed)
	{
		if (!isLoading())
		{
			// After a known line, the normal update is used. Otherwise the tag must already be
			// present; if it is missing and a source exists, a full update runs only when allowed.
			// The method returns false while loading or when there is no snippet.
			if (InsertionPoint.AFTER_SOURCE_LINE.equals(getInsertAt()))
			{
				return super.updateSnippet(fullUpdateAllowed);
			} else
			{
				ISourceSnippet snippet = getSnippet();
				if (snippet != null)
				{
					if (snippet.find(getTag()) != null)
					{
						return super.updateSnippet(fullUpdateAllowed);
					} else if (snippet.getSource() != null)
					{
						if (fullUpdateAllowed)
						{
							fullUpdate();
							return true;
						} else
						{
							return super.updateSnippet(fullUpdateAllowed);
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public void update(HashMap context)
	{
		// set insertion point after last IMG or MAX line
		Object lastImg = context.get(MTextCommand.IMG);
		if (lastImg == null)
		{
			lastImg = context.get(MTextCommand.MAX);
		}
		if (lastImg != null)
		{
			setInsertAt(InsertionPoint.AFTER_SOURCE_LINE);
			setInsertionTag(lastImg);
		} else
		{
			setInsertAt(InsertionPoint.SNIPPET_TOP);
		}
		updateSnippet(false);
		// getSnippet() must be non-null here, or find throws.
		ISourceSnippet snippet = getSnippet();
		ISourceCodeLine line = snippet.find(getTag());
		context.put(MTextCommand.IMG, line);
	}

	String formatFieldType(String fieldType)
	{
		if (isSet(fieldType))
		{
			return " fieldType=" + formatApposString(fieldType);
		}
		return "";
	}
}
