/*
 * Scores each source command as form content, returning 1 to accept it and 0 to reject it. Because
 * mInTextFrame is carried from one call to the next, commands must be fed in source order. A model
 * type of FORM scores 2, and any other type scores 0.
 */
package de.dorrevia.mtext.workbench.forms.editors;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceContentDescriber;

public class MGrafContentDescriber extends MTextSourceContentDescriber {
    /**
     * Starts false and is changed only by idents 57 and 135.
     */
    private boolean mInTextFrame = false;

    public MGrafContentDescriber() { }

    @Override
    protected int validateCommand(final MTextCommand command, final String text) {
        String t = text == null ? "" : text.toLowerCase();

        switch (command.getIdent()) {
        case 23:
        case 39:
            return 1;

        case -1:
            // Text outside of a TextFrame -> invalid
            return mInTextFrame || t.trim().length() == 0 ? 1 : 0;

        case 64:
            // The match is on the lowercased text, so ".OCL BAR" is accepted; other ident-64 lines
            // fall through to the frame check.
            if (t.startsWith(".ocl bar")) {
                return 1;
            }
            break;

        case 57:
            // For example, ".MOV 1cm 2cm" sets the flag, while a bare ".mov" clears it.
            mInTextFrame = !t.trim().equals(".mov");
            return 1;

        // Ignore contents of TEXT_FRAME
        case 135:
            mInTextFrame = !t.trim().equals(".textframe end");
            return 1;

        default:
            break;
        }
        return mInTextFrame ? 1 : 0;
    }

    @Override
    protected int validateModelType(final MTextModelType modelType) {
        return MTextModelType.FORM.equals(modelType) ? 2 : 0;
    }
}
