package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Deprecated condition syntax.
 */
public class DeprecatedConditionSyntax extends AbstractConditionSyntax
{

	/** Conditions. */
	private final ArrayList<AtomConditionSyntax> mConditions = new ArrayList<AtomConditionSyntax>();

	/**
	 * Constructor.
	 *
	 * @param element Parent element.
	 * @param snippet Source code snippet.
	 * @param condition Condition.
	 */
	public DeprecatedConditionSyntax(ISyntaxElement element,
        ISourceSnippet snippet, AtomConditionSyntax condition)
	{
        super(element, snippet);
        // Merges the condition's snippet into this element's snippet and makes the condition a
        // child.
        transferSnippet(condition);
	}

	/**
	 * Constructor.
     *
	 * @param element Parent element.
	 * @param sourceCode Source code.
	 * @param condition Condition.
	 */
	public DeprecatedConditionSyntax(ISyntaxElement element,
        ISourceCode sourceCode, AtomConditionSyntax condition)
	{
        super(element, sourceCode);
        transferSnippet(condition);
	}

	@Override
	public void childAdded(ISyntaxElement command)
	{
        super.childAdded(command);
        // mConditions holds only atom condition children, in the order they were added. Other
        // child types are ignored.
        if (command instanceof AtomConditionSyntax)
        	mConditions.add((AtomConditionSyntax)command);
	}

	@Override
	protected void childRemoved(ISyntaxElement command)
	{
        super.childRemoved(command);
        if (command instanceof AtomConditionSyntax)
        	mConditions.remove(command);
	}

	/**
	 * Returns defined condition as an array.
	 * 
	 * @return Condition.
	 */
	public ConditionParameters[] getCondition()
	{
		// Builds a new array on each call. It is empty when there are no condition children.
		ArrayList<ConditionParameters> result = new ArrayList<ConditionParameters>();  
		for (Iterator<AtomConditionSyntax> iter = mConditions.iterator(); iter.hasNext();)
		{
			AtomConditionSyntax value = iter.next();
			result.add(value.getParameters());
		}
		return result.toArray(new ConditionParameters[result.size()]);
	}
}
