package de.dorrevia.mtext.workbench.templatedesigner.editor.dnd;

import de.dorrevia.mtext.workbench.common.dnd.RunLocalObjectTransfer;

/**
 * {@link org.eclipse.swt.dnd.Transfer} for template items (an array of designer objects) dragged
 * out of a template content tree. The dragged items are held by the single instance while the
 * drag runs, so they can be dropped within this workbench only.
 */
public class TemplateItemTransfer extends RunLocalObjectTransfer {
    private static final TemplateItemTransfer INSTANCE = new TemplateItemTransfer();

    private TemplateItemTransfer() {
        super("TemplateItemTransfer"); //$NON-NLS-1$
    }

    public static TemplateItemTransfer getInstance() {
        return INSTANCE;
    }
}
