package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuideline;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineRulerProvider;
import de.dorrevia.mtext.workbench.common.editor.guidelines.GuidelineType;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.Guideline;
import de.dorrevia.mtext.workbench.forms.model.command.AttachToGuidelineCommand;
import de.dorrevia.mtext.workbench.forms.model.command.CreateGuidelineCommand;
import de.dorrevia.mtext.workbench.forms.model.command.DeleteGuidelineCommand;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.rulers.RulerChangeListener;

/**
 * RulerProvider for the forms designer.<br>
 * This is an adapted design-time version of {@link org.eclipse.gef.examples.logicdesigner.parts.LogicRulerProvider}
 * This implementation makes the step from a single-guideline to a multi-guideline version. 
 * See {@link DesignerXYLayoutPolicy} as well.
 *
 */
public class DesignerRulerProvider extends AbstractGuidelineRulerProvider {
	/**
	 * The ruler is fixed at construction and also decides the guideline orientation.
	 */
	final DesignerRuler mRuler;
    private FormsDesignerGraphicalEditor mEditor;
		
	/**
	 * Constructs this ruler provider and initializes the ruler.
	 */
	public DesignerRulerProvider(FormsDesignerGraphicalEditor editor, DesignerRuler ruler) {
		mEditor = editor;
		mRuler = ruler;
	}

	/**
	 * @see RulerProvider#getRuler()
	 */
	public Object getRuler() {
		return mRuler;
	}

	/**
	 * Returns the units used in this ruler.
	 * 
	 * @return The units of this ruler.
	 */
	public int getUnit() {
		return mRuler.getUnit();
	}

	/**
	 * Sets the units to be used by this ruler.
	 * This calls the ruler method and notifies
	 * all listeners of the units change. 
	 * 
	 * @param newUnit The new units for this ruler.
	 */
	public void setUnit(int newUnit) {
		mRuler.setUnit(newUnit);
		fireUnitsChanged(newUnit);
	}

	/**
	 * Returns the position of the ruler guide in screen coordinates.
	 * 
	 * @param guide The guide.
	 */
	public int getGuidePosition(Object guide) {
		// The cast truncates the converted screen position toward zero.
		return (int)DesignerXYLayoutPolicy.modelToScreen(((Guideline)guide).getPosition());
	}
	
	/**
	 * @see RulerProvider#getGuidePositions()
	 */
	public int[] getGuidePositions() {
		int[] result = new int[mGuides.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = (int)DesignerXYLayoutPolicy.modelToScreen(getGuide(i).getPosition());
		return result;
	}
	
	/**
	 * @see RulerProvider#getCreateGuideCommand(int)
	 */
	public Command getCreateGuideCommand(int position) {
		// Screen position must be converted to model position.
		position = (int)DesignerXYLayoutPolicy.screenToModel(position);
		return new CreateGuidelineCommand(this, position);
	}

	/**
	 * @see RulerProvider#getDeleteGuideCommand(Object)
	 */
	public Command getDeleteGuideCommand(Object guide) {
		return new DeleteGuidelineCommand(this, (Guideline)guide); 
	}

	/**
	 * @see RulerProvider#getMoveGuideCommand(Object, int)
	 */
	public Command getMoveGuideCommand(Object guideObject, int positionDelta) {
		Guideline guide = (Guideline)guideObject;
		// Convert the screen based delta to model delta
		positionDelta = (int)DesignerXYLayoutPolicy.screenToModel(positionDelta);
		return guide.createMoveGuideCommand(this, positionDelta);
	}

	/**
	 * Returns a command for attaching a DesignerObject to a guideline. Called when
	 * a diagram object is moved close to a guideline.
	 * @param guidePosition The position of the guideline to attach to.
	 * @param modelObject The object to be attached to the guideline.
	 * @return A command for making this attachment.
	 */
	public Command getAttachGuideCommand(int guidePosition, DesignerObject modelObject) {
		int cnt = mGuides.size();
		// Rounded here, while creation truncates. A guideline matches only when its model position
		// is exactly equal. The first matching guideline this object is not yet attached to wins;
		// null means none qualifies.
		guidePosition = (int)Math.round(DesignerXYLayoutPolicy.screenToModel(guidePosition));
		for (int i = 0; i < cnt; i++) {
			AbstractGuideline g = (AbstractGuideline)mGuides.get(i);
			if (g.getPosition() == guidePosition) {
				if (!g.isAttached(modelObject)) {
					return new AttachToGuidelineCommand(this, modelObject, g);
				}
			}
		}
		return null;
	}
	/**
	 * Notifies all listeners that the ruler units have changed.
	 * 
	 * @param newUnit The new units.
	 */
	private void fireUnitsChanged(int newUnit) {
		// listeners is inherited state; each listener is notified once, in registration order.
		int cnt = listeners.size();
		for (int i = 0; i < cnt; i++) {
			RulerChangeListener l = (RulerChangeListener)listeners.get(i);
			l.notifyUnitsChanged(newUnit);
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * Returns the forms designer editor.
	 *
	 * @return The forms designer editor.
	 */
	public FormsDesignerGraphicalEditor getEditor() {
		return mEditor;
	}
	
	public DesignerObjectRoot getModel() {
		// Returns null unless the editor contents are a DesignerContentEditorPart.
		if (mEditor.getContents() instanceof DesignerContentEditorPart) {
			return (DesignerObjectRoot) ((DesignerContentEditorPart) mEditor.getContents()).getModel();
		}
		return null;
	}

	/**
	 * Returns the type of guidelines this ruler provider has.
	 * @see AbstractGuidelineRulerProvider#getGuidelineType().
	 *
	 * @return {@link GuidelineType#HORIZONTAL} if the ruler is horizontal.
	 * {@link GuidelineType#VERTICAL} if the ruler is vertical.
	 */
	public GuidelineType getGuidelineType() {
		// Defaults to vertical; only a horizontal ruler yields horizontal guidelines.
		GuidelineType type = GuidelineType.VERTICAL;
		if (mRuler.isHorizontal()) {
			type = GuidelineType.HORIZONTAL;
		}
		return type;
	}
	//-------------------------------------------------------------------------
}
