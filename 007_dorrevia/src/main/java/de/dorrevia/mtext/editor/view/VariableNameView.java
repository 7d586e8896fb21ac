package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.Variable;

/**
 * Shows the name of a variable instead of its value, while the editor shows variable names.
 */
public class VariableNameView extends InvisibleView {

    VariableNameView(ViewFactory factory, Variable variable, FontData font) {
        super(variable, new InfoTextView(factory, variable.getName().getName(), font));
    }

    @Override
    public String toString() {
        return "<vn>";
    }
}
