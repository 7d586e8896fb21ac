package de.dorrevia.mtext.workbench.markingdesigner.editor;

import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuideline;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineRulerProvider;
import de.dorrevia.mtext.workbench.common.editor.guidelines.GuidelineType;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.commands.AttachToGuidelineCommand;
import de.dorrevia.mtext.workbench.markingdesigner.model.commands.CreateGuidelineCommand;
import de.dorrevia.mtext.workbench.markingdesigner.model.commands.DeleteGuidelineCommand;

import org.eclipse.gef.commands.Command;

/**
 * RulerProvider for GEF
 * 
 * 
 */
public class MarkingDesignerRulerProvider extends AbstractGuidelineRulerProvider
{
	/**
	 * 
	 * RulerHolder class, holding only the orientation of the ruler
	 * 
	 */
	public class Ruler
	{
		/**
		 * The constructor is private, so only this provider can create a Ruler; the instance is
		 * returned by getRuler.
		 */
		private Ruler(boolean horizontal)
		{
			mHorizontal = horizontal;
		}

		private boolean mHorizontal;
	}

	private MarkingDesignerEditor mEditor;
	private Ruler mRuler;

	/**
	 * Constructor
	 * 
	 * @param editor
	 *            The parent editor
	 * @param horizontal
	 *            whether the ruler is horizontal
	 */
	public MarkingDesignerRulerProvider(MarkingDesignerEditor editor,
			boolean horizontal)
	{
		mEditor = editor;
		mRuler = new Ruler(horizontal);
	}

	/**
	 * Return the measure unit
	 */
	public int getUnit()
	{
		// GEF reads this as a RulerProvider unit constant; 1 matches
		// RulerProvider.UNIT_CENTIMETERS.
		return 1;
	}

	/**
	 * Return whether this is the horizontal or the vertical ruler
	 * 
	 * @return true if horizontal, false if vertical
	 */
	public boolean isHorizontal()
	{
		return mRuler.mHorizontal;
	}

	/**
	 * Return the MarkingDesignerEditor object
	 * 
	 * @return The MarkingDesignerEditor object
	 */
	public MarkingDesignerEditor getEditor()
	{
		return mEditor;
	}

	/**
	 * Return the ruler holding object, which is a {@link Ruler}
	 */
	public Object getRuler()
	{
		return mRuler;
	}

	/**
	 * Return GuidelineType.HORIZONTAL or GuidelineType.VERTICAL based on
	 * {@link #isHorizontal()}
	 * 
	 * @return GuidelineType.HORIZONTAL or GuidelineType.VERTICAL based on
	 *         {@link #isHorizontal()}
	 */
	@Override
	public GuidelineType getGuidelineType()
	{
		// Guidelines follow the ruler's orientation, so a horizontal ruler yields horizontal
		// guidelines.
		GuidelineType type = GuidelineType.VERTICAL;
		if (mRuler.mHorizontal)
		{
			type = GuidelineType.HORIZONTAL;
		}
		return type;
	}

	/**
	 * Return the position of the specified guide. If the Object guide is not
	 * well specified a cast exception should happen.
	 */
	public int getGuidePosition(Object guide)
	{
		// Any object that is not a Guideline throws ClassCastException here.
		return ((Guideline) guide).getPosition();
	}

	/**
	 * Return the position of all defined guidelines in this ruler
	 */
	public int[] getGuidePositions()
	{
		// Result index i holds the position of getGuide(i), so positions keep the order of
		// mGuides.
		int[] result = new int[mGuides.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = getGuide(i).getPosition();
		}
		return result;
	}

	/**
	 * Create a Command for creating a guideline at the given position {@ link
	 * CreateGuidelineCommand}
	 */
	public Command getCreateGuideCommand(int position)
	{
		return new CreateGuidelineCommand(this, position);
	}

	/**
	 * Create a Command for deleting the specified guideline at the given guide.
	 * If the guide object is not well defined, a cast exception should happen.
	 * {@ link DeleteGuidelineCommand}
	 */
	public Command getDeleteGuideCommand(Object guide)
	{
		return new DeleteGuidelineCommand(this, (Guideline) guide);
	}

	/**
	 * Create a Command for moving the specified guideline at the given guide
	 * object by the given position delta. If the guide object is not well
	 * defined, a cast exception should happen.
	 */
	public Command getMoveGuideCommand(Object guideObject, int positionDelta)
	{
		Guideline guide = (Guideline) guideObject;
		// Each guide builds its own move command, so how a move is applied depends on the guide.
		return guide.createMoveGuideCommand(this, positionDelta);
	}

	/**
	 * Create a Command for attaching the given DesignerObject to the Guideline
	 * at the given position, if it is not attached yet {@ link
	 * AttachToGuidelineCommand}
	 */
	public Command getAttachGuideCommand(int guidePosition,
			AbstractDesignerObject modelObject)
	{
		// Uses the first guide at exactly this position that the object is not yet attached to.
		// Returns null if no guide sits there or the object is already attached to every guide at
		// that position.
		int cnt = mGuides.size();
		for (int i = 0; i < cnt; i++)
		{
			AbstractGuideline g = (AbstractGuideline) mGuides.get(i);
			if (g.getPosition() == guidePosition && !g.isAttached(modelObject))
			{
				return new AttachToGuidelineCommand(this, modelObject, g);
			}
		}
		return null;
	}

}
