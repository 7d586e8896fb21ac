/*
 * Shows a label with a model's name at the point where that model starts. Outside editor mode no
 * delegate is made, so the mark stays invisible. The name shown is the text after the first tab in
 * the resolved model name.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.ModelStartMark;

import java.text.MessageFormat;

public class ModelStartView extends InvisibleView {
    final private ModelStartMark mModel;
    
    ModelStartView(ViewFactory factory, ModelStartMark model) {
        super(model, createInfoText(factory, model));
        mModel = model;
    }

    private static InfoTextView createInfoText(ViewFactory factory, ModelStartMark model) {
    	if (factory.isEditorMode()) {
	        String modelName = model.getResolvedModelName();
	        int idx = modelName.indexOf('\t');
	        if (idx > -1) {
	            // Only the part after the first tab is kept; "a\tb" becomes "b", and a name
	            // without a tab is shown whole.
	            modelName = modelName.substring(idx + 1);
	        }
	        String label = MessageFormat.format(factory.getResourceString("ViewStringsMODEL_LABEL"), modelName);
	        FontData font = model.getFont();
	        if (model.isVisible()) {
	            // A visible mark is drawn in a fixed 10-point black Arial, one point smaller than
	            // MLE marks.
	            font = font.getModified("Arial", "Arial", "ARIAL", 10D, 0, 0, Color.BLACK, null, 0, 4095, null, null);
	        }
	
	        return new InfoTextView(factory, label, font);
    	}
    	return null;
    }

    @Override
    public String toString() {
        return "<" + mModel.getResolvedModelName() + ">";
    }

    @Override
    public boolean isVisible() {
    	if (super.isVisible()) {
    		String name = mModel.getResolvedModelName(); 
            int idx = name.indexOf('\t');
            // Visible only if text follows the first tab: "a\tb" gives idx 1 and length 3 > 2,
            // which is visible; "a\t" gives 2 > 2, which is not; a name with no tab has idx -1 and
            // needs length > 0.
            return name.length() > idx + 1;
    	}
        return false;
    }

    public ModelStartMark getModel() {
        return mModel;
    }
}
