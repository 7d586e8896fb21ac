/*
 * Top node of the editor's object tree: it wraps the document Root with no parent, accepts only
 * children whose element is a RootChild, and stores visibility overrides per part.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.RootChild;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

import java.util.HashMap;

public class RootObject extends AbstractElementObject<Root> {

    /**
     * Maps a part to a forced visibility state; for a part with no entry, getForcedVisible returns
     * null, meaning no override.
     */
    private final HashMap<AbstractPart, Boolean> mForcedVisible;

    public RootObject(Root root, ContentDesigner editor) {
        super(root, null, editor);
        this.mForcedVisible = new HashMap<>();
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
        return PropertyDescriptors.AbstractElementObjectPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public boolean canAcceptChild(AbstractObject child) {
        return child.getElement() instanceof RootChild;
    }

    public void setForcedVisible(AbstractPart part, Boolean forceState) {
        // Replaces any earlier state for the same part; storing null makes getForcedVisible return
        // null, the same as having no entry.
        mForcedVisible.put(part, forceState);
    }

    public void removeForcedVisible(AbstractPart part) {
        mForcedVisible.remove(part);
    }

    public Boolean getForcedVisible(AbstractPart part) {
        return mForcedVisible.get(part);
    }
}
