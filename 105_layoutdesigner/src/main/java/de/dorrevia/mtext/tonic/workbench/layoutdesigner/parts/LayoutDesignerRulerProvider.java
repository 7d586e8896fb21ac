/*
 * Adapts a LayoutDesignerRuler and the inherited guide list to GEF's ruler-provider contract. It
 * converts between screen pixels and model millimetres through LayoutDesignerXYPolicy's static
 * conversions. Guide positions are kept in model units and converted to screen values when read.
 * Create, move and attach requests arrive in screen coordinates and are converted to model units
 * before the guideline commands are built. Unit changes go to the ruler first and are then pushed
 * to the registered RulerChangeListeners.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.AttachToGuidelineCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.CreateGuidelineCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.DeleteGuidelineCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.LayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuideline;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineRulerProvider;
import de.dorrevia.mtext.workbench.common.editor.guidelines.GuidelineType;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.rulers.RulerChangeListener;

public class LayoutDesignerRulerProvider extends AbstractGuidelineRulerProvider
{
	/**
	 * Supplies the unit and the orientation that decides the guideline type.
	 */
	final LayoutDesignerRuler mRuler;
	private LayoutDesignerGraphicalEditor mEditor;
	
	public LayoutDesignerRulerProvider(LayoutDesignerGraphicalEditor editor, LayoutDesignerRuler ruler) 
	{
		mEditor = editor;
		mRuler = ruler;
	}
	
	public Object getRuler()
	{
		return mRuler;
	}
	
	public int getUnit()
	{
		return mRuler.getUnit();
	}
	
	public void setUnit(int newUnit) 
	{
		mRuler.setUnit(newUnit);
		// The ruler is updated before the listeners are notified, so a listener that calls getUnit
		// already sees the new unit.
		fireUnitsChanged(newUnit);
	}
	
	public int getGuidePosition(Object guide)
	{
		// The int cast truncates the converted screen value rather than rounding it.
		return (int)LayoutDesignerXYPolicy.modelToScreen(((Guideline)guide).getPosition());
	}

	/** überschrieben; liefert die Positionen in Bildschirmkoordinaten */
	public int[] getGuidePositions()
	{
		int[] result = new int[mGuides.size()];

		for (int i=0; i < result.length; i++) 
		{
			// Index i in the result matches guide i in the inherited list.
			result[i] = (int)LayoutDesignerXYPolicy.modelToScreen(getGuide(i).getPosition());
		}

		return result;
	}

	/** überschrieben; übergebene Koordinaten sind Bildschirmkoordinaten! */
	public Command getCreateGuideCommand(int position) 
	{
		// Koordinaten in mm umrechnen
		position = (int)LayoutDesignerXYPolicy.screenToModel(position);
		// The cast truncates the converted value, so a converted 12.7 mm becomes a guide at 12.
		return new CreateGuidelineCommand(this, position);
	}

	public Command getDeleteGuideCommand(Object guide) 
	{
		return new DeleteGuidelineCommand(this, (Guideline) guide);		
	}

	/** überschrieben; übergebene Koordinaten sind Bildschirmkoordinaten! */
	public Command getMoveGuideCommand(Object guideObject, int positionDelta) 
	{
		Guideline guide = (Guideline)guideObject;
		// Koordinaten in mm umrechnen
		positionDelta = (int)LayoutDesignerXYPolicy.screenToModel(positionDelta);
		return guide.createMoveGuideCommand(this, positionDelta);
	}

	public Command getAttachGuideCommand(int guidePosition, RegionModel modelObject) 
	{
		// Returns the first guide whose model position equals the rounded position and that is not
		// yet attached to the region, or null if there is none; the XY policy adds the command
		// only when it is not null.
		int cnt = mGuides.size();

		// Übergebene Koordinaten sind in Pixel!
		guidePosition = (int)Math.round(LayoutDesignerXYPolicy.screenToModel(guidePosition));

		for (int i=0; i < cnt; i++) 
		{
			AbstractGuideline g = (AbstractGuideline)mGuides.get(i);

			// Exact int comparison, so the pixel position must round to the guide's stored
			// millimetre value: a converted 12.7 matches a guide at 13, not one at 12.
			if ((g.getPosition() == guidePosition) && !g.isAttached(modelObject)) 
			{
				return new AttachToGuidelineCommand(this, modelObject, g);
			}
		}

		return null;
	}
		
	public LayoutDesignerGraphicalEditor getEditor()
	{
		return mEditor;
	}
	
	/** liefert das PageLayoutModel */
	public PageLayoutModel getModel()
	{
		// Null when the contents are not a PageLayoutPart, including when no contents are set yet.
		if (mEditor.getContents() instanceof PageLayoutPart)
		{
			PageLayoutPart editorPart = (PageLayoutPart)mEditor.getContents();
			return (PageLayoutModel)editorPart.getModel();
		}
		
		return null;
	}

	/** überschrieben */
	public GuidelineType getGuidelineType()
	{
		// Defaults to vertical; a horizontal ruler carries horizontal guidelines.
		GuidelineType type = GuidelineType.VERTICAL;
		
		if (mRuler.isHorizontal())
		{
			type = GuidelineType.HORIZONTAL;
		}
		
		return type;
	}
	
	/**
	 * Informs any listeners that the unit has changed.
	 */
	private void fireUnitsChanged(int newUnit) 
	{
		// The listener count is read once before notifying.
		int cnt = listeners.size();
		for (int i = 0; i < cnt; i++) 
		{
			RulerChangeListener l = (RulerChangeListener)listeners.get(i);
			l.notifyUnitsChanged(newUnit);
		}
	}
	
}
