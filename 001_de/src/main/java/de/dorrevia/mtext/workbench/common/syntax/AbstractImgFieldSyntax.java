/*
 * Stores a dialog-unit position and regenerates its snippet only when the position actually
 * changes.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public abstract class AbstractImgFieldSyntax extends AbstractImgSyntax implements IImgFieldSyntax
{
	private DialogUnitPoint mPosition;

	public AbstractImgFieldSyntax()
	{
		// With no arguments it starts without a parent or snippet, at position (0, 0).
		this(null, null, new DialogUnitPoint(DialogUnitValue.ZERO, DialogUnitValue.ZERO));
	}

	AbstractImgFieldSyntax(ISyntaxElement parent, ISourceSnippet snippet, DialogUnitPoint position)
	{
		super(parent, snippet);
		mPosition = position;
	}

	public DialogUnitPoint getPosition()
	{
		return mPosition;
	}

	public void setPosition(DialogUnitPoint position)
	{
		// An equal position skips updateSnippet entirely.
		if (mPosition == null || !mPosition.equals(position))
		{
			mPosition = position;
			updateSnippet(true);
		}
	}
}
