/*
 * Base for structure tree nodes that wrap a SpanItem. Such nodes have no ID, reject every child
 * and cannot be extracted to a model. getSpan finds the Span the item belongs to by walking up the
 * parent chain.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public abstract class AbstractSpanItemObject<E extends SpanItem> extends AbstractObject {
    protected E mElement;

    public AbstractSpanItemObject(E element, AbstractObject parent, ContentDesigner editor) {
        super(parent, editor);
        this.mElement = element;
    }

    @Override
    protected String getObjectName() {
        // The message key is the element's runtime class name plus ".Label"; for an element of
        // class Foo the key is "Foo.Label".
        String key = mElement.getClass().getSimpleName() + ".Label";
        return Messages.getString(key);
    }

    @Override
    protected String getId() {
        return null;
    }

    @Override
    protected Operation modifyId(String value) {
        return null;
    }

    @Override
    public E getElement() {
        return mElement;
    }

    /**
     * Starts at the direct parent and returns the element of the nearest ancestor that wraps a
     * Span, or null when the chain ends without one.
     */
    public Span getSpan() {
        AbstractObject parent = mParent;
        while (parent != null) {
            Object element = parent.getElement();
            if (element instanceof Span) {
                return (Span) element;
            }
            parent = parent.getParent();
        }
        return null;
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
        return PropertyDescriptors.AbstractObjectPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public boolean canExtractToModel() {
        return false;
    }

    @Override
    public boolean canAcceptChild(AbstractObject child) {
        // is not allowed on span item object
        return false;
    }

    @Override
    public AbstractSpanItemObject clone() {
        // The element is replaced by cloneSpanItem(null), so the clone does not keep the
        // original's element instance.
        AbstractSpanItemObject clone = (AbstractSpanItemObject) super.clone();
        clone.mElement = mElement.cloneSpanItem(null);
        return clone;
    }
}
