package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.ModelStartMark;

import java.text.MessageFormat;

/**
 * View of a {@link ModelStartMark}.
 */
public class ModelStartView extends InvisibleView {

	private final ModelStartMark mModel;
	
	ModelStartView(ViewFactory factory, ModelStartMark model) {
		super(model, createInfoText(factory, model));
		mModel = model;
	}
	
	private static InfoTextView createInfoText(ViewFactory factory, ModelStartMark model) {
		// A label is built only in editor mode. Otherwise the delegate is null and the view stays
		// invisible.
		if (factory.isEditorMode()) {
			String modelName = model.getResolvedModelName();
			// Only the text after the first tab is shown. A name without a tab is used whole.
			int idx = modelName.indexOf('\t');
			if (idx > -1) {
				modelName = modelName.substring(idx + 1);
			}
			final String label = MessageFormat.format(factory.getResourceString("ViewStringsMODEL_LABEL"), modelName);
			FontData font = model.getFont();
			// The fixed label font applies only when the mark itself is visible.
			if (model.isVisible()) {
				// Show the model label in a fixed font.
				font = font.getModified("Arial", "Arial", "ARIAL", 10, 0, 0, Color.BLACK, null, 0, 4095, null, null);
			}
			return new InfoTextView(factory, label, font);
		} else {
			return null;
		}
	}
	
	/**
	 * @return String representation
	 */
	@Override
	public String toString() {
		return "<" + mModel.getResolvedModelName() + ">";
	}
	
	/**
	 * Returns true, if this view is currently visible
	 * @return Flag for visibility
	 */
	@Override
	public boolean isVisible() {
		if (super.isVisible()) {
			String name = mModel.getResolvedModelName();
			final int idx = name.indexOf('\t');
			// A name that ends in its first tab, or is empty, shows nothing. Example: "a\t" has
			// length 2 and tab index 1, so the view is invisible.
			if (name.length() > (idx + 1)) {
				return true;
			} else {
				// no information given after '\t'
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * @return Referenced model start mark.
	 */
	public ModelStartMark getModel() {
		return mModel;
	}
	
}
