/*
 * Wraps a reference to a root part as a model object whose referenced resource type is a template;
 * the extra constructor flag is passed as false.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.dom.part.ref.RootPartRef;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

public class RootPartRefObject extends ModelObject<RootPartRef> {

    public RootPartRefObject(RootPartRef partRef, AbstractObject parent, ContentDesigner editor) {
        super(partRef, parent, editor, false);
    }

    @Override
    protected ResourceType getResourceType() {
        return ResourceType.TONIC_TEMPLATE;
    }
}
