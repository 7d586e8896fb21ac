/*
 * Keeps a setting line in its snippet in step with its values. If the tag's line exists but no
 * line is generated now, or the reverse, the whole snippet is rebuilt. Otherwise later elements of
 * the same class and tag in the tree update first. The normal snippet update runs only if none of
 * them reports a change.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.LeafSyntaxElement;

public abstract class AbstractGrfGlobalSettingSyntax extends AbstractGrfSyntax
{
	public AbstractGrfGlobalSettingSyntax(ISyntaxElement parent,
			ISourceSnippet snippet, MGrafCommand grafCommand)
	{
		super(parent, snippet, grafCommand);
	}

	public AbstractGrfGlobalSettingSyntax(ISyntaxElement parent,
			ISourceSnippet snippet, MGrafCommand grafCommand, Object tag)
	{
		super(parent, snippet, grafCommand, tag);
	}

	/**
	 * Carries across the recursive walk whether this element has been reached, so only elements
	 * after it in depth-first order are updated.
	 */
	private static class UpdateSiblingsState
	{
		private boolean mPassedThis;

		boolean isPassedThis()
		{
			return mPassedThis;
		}

		void setPassedThis(boolean passedThis)
		{
			mPassedThis = passedThis;
		}
	}

	private boolean updateSiblings(ISyntaxElement root,
			UpdateSiblingsState state)
	{
		boolean result;
		if (root == this)
		{
			state.setPassedThis(true);
		} else
		{
			if (state.isPassedThis()
					&& this.getClass().equals(root.getClass())
					&& this.getTag().equals(((LeafSyntaxElement) root).getTag()))
			{
				final AbstractGrfGlobalSettingSyntax atom = (AbstractGrfGlobalSettingSyntax) root;
				// Passing false for the sibling flag stops that element from starting its own tree
				// walk. The first element that reports a change ends the whole walk.
				result = atom.updateSnippet(true, false);
				if (result)
				{
					return true;
				}
			}
		}
		for (int i = 0; i < root.getChildCount(); ++i)
		{
			result = updateSiblings(root.getChild(i), state);
			if (result)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	boolean updateSnippet(boolean fullUpdateAllowed)
	{
		return updateSnippet(fullUpdateAllowed, true);
	}

	boolean updateSnippet(boolean fullUpdateAllowed, boolean updateSiblings)
	{
		if (!isLoading() && fullUpdateAllowed && !isFullUpdate())
		{
			ISourceSnippet snippet = getSnippet();
			if (snippet != null)
			{
				final String line = generateLine();
				final boolean exists = snippet.find(getTag()) != null;
				final boolean remains = line != null;
				// Example: a line is now generated but the tag is not in the snippet. Then exists
				// is false and remains is true, so fullUpdate runs, provided the snippet has a
				// source.
				if (exists != remains && snippet.getSource() != null)
				{
					fullUpdate();
					return true;
				}
			}
			if (updateSiblings && updateSiblings(getRoot(), new UpdateSiblingsState()))
			{
				return true;
			}
		}
		return super.updateSnippet(fullUpdateAllowed);
	}

}
