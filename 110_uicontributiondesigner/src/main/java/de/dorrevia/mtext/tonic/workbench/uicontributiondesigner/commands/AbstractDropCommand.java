/*
 * Base class for drop commands. A compound command can shift their insert positions through
 * updateIndexes. It also locates a model in the edit part tree by counting parts in depth-first
 * pre-order.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart;

public abstract class AbstractDropCommand extends AbstractTonicCommand
{
	public AbstractDropCommand()
	{
	}

	public AbstractDropCommand(String name)
	{
		super(name);
	}

	/**
	 * indexChange is the number of commands the enclosing compound command ran before this one.
	 */
	public abstract void updateIndexes(int indexChange);

	protected int findIndex(AbstractPart parent, BasicModel targetModel)
	{
		return findIndex(parent, targetModel, new FindIndexManager());
	}

	/**
	 * Each visited AbstractPart below the root adds one, and the root counts as 0. For a root with
	 * children A (which has child A1) and B, the results are A=1, A1=2 and B=3. If the model is
	 * not found, the result is the total number of descendants.
	 */
	private int findIndex(AbstractPart parent, BasicModel targetModel, FindIndexManager manager)
	{
		if (targetModel.equals(parent.getModel()))
		{
			manager.mModelFound = true;
			return manager.mIndex;
		}

		for (Object child : parent.getChildren())
		{
			if (child instanceof AbstractPart)
			{
				manager.mIndex++;
				findIndex((AbstractPart) child, targetModel, manager);
				if (manager.mModelFound)
				{
					return manager.mIndex;
				}
			}
		}
		return manager.mIndex;
	}

	/**
	 * One counter and one found flag shared by the whole recursion, so counting continues across
	 * sibling subtrees.
	 */
	private class FindIndexManager
	{
		private int mIndex = 0;
		private boolean mModelFound = false;
	}
}
