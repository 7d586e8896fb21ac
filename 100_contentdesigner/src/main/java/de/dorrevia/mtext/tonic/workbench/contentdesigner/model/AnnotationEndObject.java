/*
 * Structure tree node for the end marker of an annotation. It pairs the AnnotationEnd with the
 * annotated element it belongs to and differs from its base only by offering the annotation-end
 * property descriptors.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.annotations.AnnotatedElement;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationEnd;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public class AnnotationEndObject<A extends AnnotatedElement> extends AnnotationObject<AnnotationEnd, A> {

    /**
     * Protected, so instances are created only from this package or from subclasses.
     */
    protected AnnotationEndObject(AnnotationEnd annotationEnd, A annotatedElement, AbstractObject parent, ContentDesigner editor) {
        super(annotationEnd, annotatedElement, parent, editor);
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
        return PropertyDescriptors.AnnotationEndPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }
}
