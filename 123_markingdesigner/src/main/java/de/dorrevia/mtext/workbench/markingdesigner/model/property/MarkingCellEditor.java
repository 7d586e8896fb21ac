/*
 * Cell editor for picking a marking. Its dialog asks the configuration handler to select a marking
 * wrapper, starting from the one currently shown, and returns that wrapper's property source,
 * while the label shows a marking name. Incoming values may be a MarkingWrapper, a
 * MarkingPropertySource or anything else.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MarkingCellEditor extends DeletableDialogCellEditor {

    /**
     * May be null, in which case openDialogBox returns null without asking for a selection.
     */
    MomsConfigurationHandler mHandler;
    
    public MarkingCellEditor(MomsConfigurationHandler handler, Composite parent, int style) {
        super(parent, style);
        mHandler = handler;
    }

    public MarkingCellEditor(MomsConfigurationHandler handler, Composite parent) {
        super(parent);
        mHandler = handler;
    }

    protected Object openDialogBox(Control cellEditorWindow) {
        // The current value is unwrapped to a MarkingWrapper; for any other type null is passed to
        // the handler as the starting selection.
        MarkingWrapper markingWrapper = null; 
        if (getValue() instanceof MarkingWrapper)
            markingWrapper = (MarkingWrapper)getValue();
        else if (getValue() instanceof MarkingPropertySource)
            markingWrapper = ((MarkingPropertySource)getValue()).getMarkingWrapper();
        if (mHandler != null) {
            MarkingWrapper selectedMarkingWrapper = mHandler.selectMarkingWrapper(markingWrapper);
            // The handler's result is dereferenced directly, so selectMarkingWrapper must return a
            // wrapper.
            return selectedMarkingWrapper.getPropertySource();
        }
        return null;
    }

    protected void updateContents(Object value) {
        // Nothing can be shown until the base class has created its default label.
        if (getDefaultLabel() == null) return;

        String text = "";//$NON-NLS-1$

        if (value != null ) {
            if (value instanceof MarkingWrapper)
                text = ((MarkingWrapper)value).getName();
            else if (value instanceof MarkingPropertySource)
                text = ((MarkingPropertySource)value).getMarkingWrapper().getMarking().getName();
            else 
                text = value.toString();
        }
        getDefaultLabel().setText(text);
    }
}
