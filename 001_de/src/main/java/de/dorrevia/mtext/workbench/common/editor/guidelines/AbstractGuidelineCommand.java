/*
 * Base GEF command for guideline edits that holds the ruler provider and the guideline for
 * subclasses; it adds no execute behavior of its own.
 */
package de.dorrevia.mtext.workbench.common.editor.guidelines;

import org.eclipse.gef.commands.Command;

public class AbstractGuidelineCommand extends Command
{
    protected final AbstractGuidelineRulerProvider mRulerProvider;
    protected AbstractGuideline mGuideline;
    
    public AbstractGuidelineCommand(AbstractGuidelineRulerProvider rulerProvider,
    	AbstractGuideline guideline) 
    {
    	mRulerProvider = rulerProvider;
        mGuideline = guideline;
    }

	protected AbstractGuidelineRulerProvider getRulerProvider()
	{
		return mRulerProvider;
	}
}
