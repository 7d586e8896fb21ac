/*
 * Wraps a RootPart in the object tree with the common element properties, and leaves the decision
 * on which children fit to the parent object.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public class RootPartObject extends AbstractElementObject<RootPart> {

    public RootPartObject(RootPart rootPart, AbstractObject parent, ContentDesigner editor) {
        super(rootPart, parent, editor);
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
        return PropertyDescriptors.AbstractElementObjectPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public boolean canAcceptChild(AbstractObject child) {
        // A part without a parent accepts no children, instead of failing on the missing parent.
        if (getParent() == null) {
            return false;
        }
        return getParent().canAcceptChild(child);
    }
}
