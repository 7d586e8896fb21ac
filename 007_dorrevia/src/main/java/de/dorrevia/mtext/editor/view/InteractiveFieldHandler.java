/*
 * Defines how interactive form components map to Swing components: storing and looking them up,
 * creating them from a list, placing them with a scale factor, attaching them to a parent, and
 * passing copy, cut, paste or select-all to them.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;

import java.util.List;

import javax.swing.JComponent;

public interface InteractiveFieldHandler {
    void put(FormComponent p0, JComponent p1);
    boolean contains(FormComponent p0);
    JComponent get(FormComponent p0);
    void createSwingComponents(List<FormComponent> p0);
    Rectangle setComponentLocation(JComponent p0, int p1, int p2, int p3, int p4, double p5);
    void assignParent(JComponent p0);
    boolean forwardStandardUIAction(StandardUIAction action);

    public static enum StandardUIAction {
        COPY, CUT, PASTE, SELECT_ALL;
    }
}
