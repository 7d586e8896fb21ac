package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.HashMap;

public abstract class AbstractAtomFormFieldSyntax extends AtomMTextSyntax
{
	AbstractAtomFormFieldSyntax(ISyntaxElement parent, ISourceSnippet snippet, MTextCommand operationCode, Object tag)
	{
		super(parent, snippet, operationCode, tag);
	}
	
	/**
	 * Updates the syntax element and its source code representation,
	 * using the last form code line stored in the context.
	 * @param context shared context between different syntax elements
	 */
	public void update(HashMap context)
	{
		super.update(context);
		updateSourceCode(context, LAST_FORM_CODELINE);
	}
	/**
	 * Key into the shared update context. Every form field subclass reads this same entry, so
	 * changing it affects all of them.
	 */
	protected static final String LAST_FORM_CODELINE = "LAST.FORM.CODELINE";
}
