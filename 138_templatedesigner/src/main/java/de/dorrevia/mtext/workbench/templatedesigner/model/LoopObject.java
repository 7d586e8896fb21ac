/*
 * Adapts a foreach syntax element as a data provider designer node: the alias is the loop variable
 * and the data provider is the provider name, both held on the element's loop syntax. The getters
 * turn a missing name into an empty string, so the description never shows null.
 */
package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.workbench.common.syntax.AtomForeachSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ForeachSyntax;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;

/**
 * Model object of {@link ForeachSyntax}
 */
public class LoopObject extends AbstractDataProviderDesignerObject
{
	public LoopObject(ForeachSyntax element)
	{
		super(element);
	}

	@Override
	public String generateDescription()
	{
		return Messages.format("LoopObjectDescription", this.getDataProvider());
	}

	@Override
	public String getAlias()
	{
		VariableName loopVariable = ((ForeachSyntax) getElement()).getLoopSyntax().getLoopVariable();
		return loopVariable == null ? "" : loopVariable.getName();
	}

	/**
	 * An empty or null value clears the loop variable instead of storing an empty name.
	 */
	@Override
	public void setAlias(String value)
	{
		((ForeachSyntax) getElement()).getLoopSyntax().setLoopVariable(
				StringUtilities.isEmpty(value) ? null : VariableName.newDataProviderName(value));
	}

	@Override
	public String getDataProvider()
	{
		VariableName provider = ((ForeachSyntax) getElement()).getLoopSyntax().getProvider();
		return provider == null ? "" : provider.getName();
	}

	/**
	 * Unlike setAlias, no empty check is made here; the value goes straight to
	 * VariableName.newDataProviderName.
	 */
	@Override
	public void setDataProvider(String value)
	{
		((ForeachSyntax) getElement()).getLoopSyntax().setProvider(VariableName.newDataProviderName(value));
	}

	@Override
	public ISourceCodeLine getStartingSourceLine()
	{
		// Returns the snippet line chosen by the foreach tag, or null when the element has no loop
		// syntax.
		AtomForeachSyntax loopSyntax = ((ForeachSyntax) getElement()).getLoopSyntax();
		if (loopSyntax != null)
		{
			ISourceSnippet snippet = loopSyntax.getSnippet();
			return snippet.get(loopSyntax.getTag());
		}
		return null;
	}
}
