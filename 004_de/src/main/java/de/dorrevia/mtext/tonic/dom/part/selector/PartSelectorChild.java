/*
 * Base for everything that can sit under a part selector: a part that carries a selector default,
 * where MANDATORY marks the child as required. Subclasses supply a title for a given language. The
 * selector default changes through setProperty with a static setter and an instantiate flag, while
 * the builder, copy and undelete paths write or copy the field directly. PartSelector extends this
 * type and reads the defaults of its children in hasMandatoryChild.
 */
package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

public abstract class PartSelectorChild<P extends Element, C extends Element, E extends PartSelectorChild> extends AbstractPart<P, C, E> {
    /**
     * Null means no default has been chosen.
     */
    protected PartSelectorDefault mSelectorDefault;

    protected PartSelectorChild(P parent, DefaultElementList<C> children) {
        super(parent, children);
    }

    @Attribute
    public PartSelectorDefault getSelectorDefault() {
        return mSelectorDefault;
    }

    public boolean isMandatory() {
        // True only for MANDATORY; null or any other default gives false.
        if (mSelectorDefault != null && PartSelectorDefault.MANDATORY.equals(mSelectorDefault)) {
            return true;
        }
        return false;
    }

    /**
     * Returns a title paired with its owner, or null; PartSelector returns null when it has no
     * title.
     */
    public abstract PartSelectorChildTitle getTitleForPartSelector(Language language);

    public Operation setSelectorDefault(PartSelectorDefault selectorDefault) {
        AbstractElement.SetPropertyOperation operation = setProperty(mSelectorDefault, selectorDefault, SELECTOR_DEFAULT_SETTER);
        // Flags the change operation for instantiation, the same treatment PartSelector gives
        // constraint changes.
        operation.setInstantiate(true);
        return operation;
    }

    public static final String SELECTOR_DEFAULT_PROPERTY = "PartSelectorChild.SelectorDefault";

    /**
     * Assigns the field directly; setProperty uses it together with SELECTOR_DEFAULT_PROPERTY to
     * name the change.
     */
    private static final AbstractElement.PropertySetter SELECTOR_DEFAULT_SETTER = new AbstractElement.PropertySetter<PartSelectorChild, PartSelectorDefault>() {
        @Override
        public void setProperty(PartSelectorChild element, PartSelectorDefault value) {
            element.mSelectorDefault = value;
        }

        @Override
        public String getPropertyName() {
            return SELECTOR_DEFAULT_PROPERTY;
        }
    };


    /**
     * Inner class pairing a display title with the element it labels; both fields are final and
     * set once in the constructor.
     */
    public class PartSelectorChildTitle {
        private final String mTitle;
        private final PartSelectorChild mPartSelectorChild;

        public PartSelectorChildTitle(String title, PartSelectorChild partSelectorChild) {
            mTitle = title;
            mPartSelectorChild = partSelectorChild;
        }

        public String getTitle() {
            return mTitle;
        }

        public PartSelectorChild getPartSelectorChild() {
            return mPartSelectorChild;
        }
    }

    /**
     * Extends the base part undelete by copying the selector default into the builder after the
     * base state.
     */
    public static abstract class PartSelectorChildUndeleteImpl<T extends PartSelectorChild, B extends Builder> extends AbstractPartUndeleteImpl<T, B> {
        protected PartSelectorChildUndeleteImpl(T element, Element parent) {
            super(element, parent);
        }

        @Override
        protected void initializeBuilder(T element, B builder) {
            super.initializeBuilder(element, builder);

            builder.setSelectorDefault(element.getSelectorDefault());
        }
    }

    public static abstract class Builder<T extends PartSelectorChild, B extends Builder, P extends Element> extends AbstractPart.Builder<T, B, P> {

        protected Builder(P parent) {
            super(parent);
        }

        public B setElement(T element) {
            // Copies the base part state first, then the selector default read from the source
            // element.
            return (B)super.setElement(element).setSelectorDefault(element.getSelectorDefault());
        }

        public Builder setSelectorDefault(PartSelectorDefault partSelectorDefault) {
            // Direct assignment on the instance being built, with no Operation produced.
            getBuiltInstance().mSelectorDefault = partSelectorDefault;
            return this;
        }

        public B copyFrom(T instanceToCopy) {
            super.copyFrom(instanceToCopy);

            // A null source value leaves the built instance's selector default unchanged.
            if (instanceToCopy.mSelectorDefault != null) {
                getBuiltInstance().mSelectorDefault = instanceToCopy.mSelectorDefault;
            }

            return (B) this;
        }
    }
}
