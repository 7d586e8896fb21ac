/*
 * Shows a labelled marker for the start or end of an MLE protection range. The label resource is
 * chosen by whether the element is a start mark, and a visible mark is drawn in a fixed 11-point
 * black Arial instead of its own font.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.MleMarkStart;
import de.dorrevia.mtext.editor.model.ProtectionMark;

public class MleMarkView extends InvisibleView {
    public MleMarkView(ViewFactory factory, Element element) {
        // The element must be a ProtectionMark, or the cast fails when the view is built.
        super(element, createInfoText(factory, (ProtectionMark)element));
    }

    private static InfoTextView createInfoText(ViewFactory factory, ProtectionMark model) {
        String labelId = model instanceof MleMarkStart ? "ViewStringsMLE_START_LABEL" : "ViewStringsMLE_END_LABEL";
        String label = factory.getResourceString(labelId);
        FontData font = model.getFont();
        if (model.isVisible()) {
            font = font.getModified("Arial", "Arial", "ARIAL", 11D, 0, 0, Color.BLACK, null, 0, 4095, null, null);
        }

        return new InfoTextView(factory, label, font);
    }

    @Override
    public int breakCandidate() {
        // This value equals the one used by InlineImageView.
        return 320;
    }
}
