/*
 * Moves a ruler guideline by a delta. Both the target and the original positions are fixed at
 * construction, so redo and undo just ask the ruler provider to move the guide to one of them.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineCommand;
import de.dorrevia.mtext.workbench.forms.model.Guideline;
import de.dorrevia.mtext.workbench.forms.parts.DesignerRulerProvider;

import java.util.Map;

public class MoveGuidelineCommand extends AbstractGuidelineCommand implements IGuidelineCommand
{
	private final int mPosition;
	private final int mOriginalPosition;

	public MoveGuidelineCommand(DesignerRulerProvider ruler, Guideline guideline, int positionDelta)
	{
		super(ruler, guideline);
		// For example, a guideline at 40 with delta 15 targets 55, and the original stays 40.
		mPosition = guideline.getPosition() + positionDelta;
		mOriginalPosition = mGuideline.getPosition();
	}

	@Override
  public void redo()
	{
		getRulerProvider().moveGuide(mGuideline, mPosition);
	}

	@Override
  public void undo()
	{
		getRulerProvider().moveGuide(mGuideline, mOriginalPosition);
	}

	/**
   * @see org.eclipse.gef.commands.Command#execute()
   */
  @Override
  public void execute()
  {
  	redo();
  }

  @Override
  public Guideline[] getGuidelines()
  {
	  return new Guideline[] { (Guideline) mGuideline };
  }

  @Override
  public void replaceGuidelines(Map<Guideline, Guideline> guidelines)
  {
  	// A guideline missing from the map is kept as it is.
  	Guideline value = guidelines.get(mGuideline);
  	if (value != null)
  	{
  		mGuideline = value;
  	}
  }
}
