/*
 * Wraps an annotated element of type A as a content designer tree object below a parent and
 * designer. The wrapped element is fixed at construction and is exposed only through its getter.
 * The object reports the generic object property set and refuses editing.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.annotations.AnnotatedElement;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public abstract class AbstractAnnotationObject<A extends AnnotatedElement> extends AbstractObject {

    private A mAnnotatedElement;

    protected AbstractAnnotationObject(final A pAnnotatedElement, final AbstractObject pParent, final ContentDesigner pDesigner) {
        super(pParent, pDesigner);
        mAnnotatedElement = pAnnotatedElement;
    }

    /**
     * @return annotated element
     */
    public A getAnnotatedElement() {
        return mAnnotatedElement;
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
        // Returns the shared descriptor set used for plain objects rather than one built for the
        // annotated element.
        return PropertyDescriptors.AbstractObjectPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public boolean canBeEdited() {
        // Always false, so annotation objects are read-only in the designer.
        return false;
    }
}
