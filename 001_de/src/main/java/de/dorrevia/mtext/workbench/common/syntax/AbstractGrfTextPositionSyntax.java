/*
 * Declares position, size and an int rotation for subclasses to supply. The constructors only pass
 * the parent, snippet, command and optional tag on to AbstractGrfSyntax, which uses the command
 * itself as the tag when none is given.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public abstract class AbstractGrfTextPositionSyntax extends AbstractGrfSyntax
{
	public AbstractGrfTextPositionSyntax(ISyntaxElement parent,
			ISourceSnippet snippet, MGrafCommand grafCommand)
	{
		super(parent, snippet, grafCommand);
	}

	public AbstractGrfTextPositionSyntax(ISyntaxElement parent,
			ISourceSnippet snippet, MGrafCommand grafCommand, Object tag)
	{
		super(parent, snippet, grafCommand, tag);
	}

	public abstract Point getPosition();

	public abstract void setPosition(Point position);

	public abstract Point getSize();

	public abstract void setSize(Point size);

	public abstract int getRotation();

	public abstract void setRotation(int rotation);

}
