/*
 * Shows a command as a small field label instead of as its raw content.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Command;
import de.dorrevia.mtext.editor.model.FontData;

public class CommandView extends AbstractCommandView {

    private final ViewFactory mFactory;

    CommandView(ViewFactory factory, Command command) {
        super(command, null);
        mFactory = factory;
    }

    @Override
    InfoTextView createViewDelegate() {
        // The label font is the command's own font with its face, size and colour replaced, so all
        // other attributes carry over.
        FontData font = mCommand.getFont().getModified("Arial", "Arial", "ARIAL", 9.0, 180, 0, Color.BLACK, null, 0, 4095, null, null);
        return new InfoTextView(mFactory, mFactory.getResourceString("ViewStringsFIELD_LABEL"), font);
    }
}
