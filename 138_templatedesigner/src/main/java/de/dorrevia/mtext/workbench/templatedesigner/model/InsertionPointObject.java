/*
 * Models an insertion point tag whose children live in the command block of its
 * InsertionPointSyntax rather than directly under the element. Adding and removing child syntax
 * both go through that block and do nothing when the element, the child or the block is null. The
 * starting line comes from the start tag's snippet, and copying transfers only the resource name.
 */
package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AtomIPStartSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BlockCommandSyntax;
import de.dorrevia.mtext.workbench.common.syntax.InsertionPointSyntax;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;

/**
 * Object model of insertion point tag.
 */
public class InsertionPointObject extends AbstractDesignerObject
{
	public InsertionPointObject(InsertionPointSyntax element)
	{
		super(element);
	}

	@Override
	public String generateDescription()
	{
		return Messages.getString("InsertionPointObjectDescription");
	}

	/**
	 * Starts with 'IP' of IP-Start-Tag
	 */
	@Override
	public ISourceCodeLine getStartingSourceLine()
	{
		AtomIPStartSyntax startSyntax = ((InsertionPointSyntax) getElement()).getStartSyntax();
		if (startSyntax != null)
		{
			ISourceSnippet snippet = startSyntax.getSnippet();
			// The line is looked up by the start tag within its snippet, so the object starts at
			// the IP tag itself rather than the snippet's first line.
			return snippet.get(startSyntax.getTag());
		}
		return null;
	}

	@Override
	public boolean canHaveChildren()
	{
		return true;
	}

	public void setResourceName(String resourceName)
	{
		((InsertionPointSyntax) getElement()).setResourceName(resourceName);
	}

	public String getResourceName()
	{
		return ((InsertionPointSyntax) getElement()).getResourceName();
	}

	@Override
	public void copyFrom(AbstractDesignerObject source)
	{
		if (source instanceof InsertionPointObject)
		{
			// The resource name is copied as it is, including null.
			this.setResourceName(((InsertionPointObject) source).getResourceName());
		}
	}

	@Override
	protected void addChildElement(ISyntaxElement child)
	{
		InsertionPointSyntax element = (InsertionPointSyntax) getElement();
		if (element != null && child != null)
		{
			BlockCommandSyntax block = element.getCommandBlock();

			if (block != null)
			{
				// The child joins the command block, not the insertion point element, and
				// fullUpdate refreshes it once it is attached.
				block.addChild(child);
				child.fullUpdate();
			}
		}
	}

	@Override
	protected void removeChildElement(ISyntaxElement child, boolean destroyElement)
	{
		InsertionPointSyntax element = (InsertionPointSyntax) getElement();
		if (element != null && child != null)
		{
			BlockCommandSyntax block = element.getCommandBlock();

			if (block != null)
			{
				boolean removed = block.remove(child, destroyElement);

				// Element is grandchild if it has a parent command.
				if (!removed && block.isInChildTree(child)) child.getParent().remove(child, destroyElement);

				// The block is refreshed whether the child was removed directly, from its own
				// parent, or not at all.
				block.fullUpdate();
			}
		}
	}
}
