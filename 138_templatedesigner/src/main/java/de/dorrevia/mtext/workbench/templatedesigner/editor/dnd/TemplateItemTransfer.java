package de.dorrevia.mtext.workbench.templatedesigner.editor.dnd;

import org.eclipse.gef.dnd.SimpleObjectTransfer;

/**
 * {@link org.eclipse.swt.dnd.Transfer} for template items (an array of designer objects) dragged
 * out of a template content tree. The dragged items are held by the single instance while the
 * drag runs, so they can be dropped within this workbench only.
 */
public class TemplateItemTransfer extends SimpleObjectTransfer {
    private static final TemplateItemTransfer INSTANCE = new TemplateItemTransfer();

    /** The name is unique for this run, so drags from another program are not taken. */
    private static final String TYPE_NAME = "TemplateItemTransfer" + System.currentTimeMillis() + ":" //$NON-NLS-1$ //$NON-NLS-2$
            + INSTANCE.hashCode();

    private static final int TYPE_ID = registerType(TYPE_NAME);

    private TemplateItemTransfer() {
    }

    public static TemplateItemTransfer getInstance() {
        return INSTANCE;
    }

    @Override
    protected int[] getTypeIds() {
        return new int[] { TYPE_ID };
    }

    @Override
    protected String[] getTypeNames() {
        return new String[] { TYPE_NAME };
    }
}
