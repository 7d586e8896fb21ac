/*
 * Abstract base for part selectors, which hold a constraint, a localized title and an optional
 * flag on top of the selector default they inherit as children themselves. Each property changes
 * through setProperty with a static PropertySetter, whose property name labels the resulting
 * Operation; the builder writes the fields directly, and undelete and copy go through the builder.
 * Selectors declare no data definitions, pass permission checks up to the enclosing part, and
 * register a StyleRefResolver context that resolves no style.
 */
package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.EmptyItemList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleRefResolverImpl;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleRefResolver;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;

public abstract class PartSelector<P extends Element, C extends Element, E extends PartSelector> extends PartSelectorChild<P, C, E> implements ContextSource {
    /**
     * These fields are null until set; mOptional being null is read as TRUE by getOptional.
     */
    protected PartSelectorConstraint mConstraint;
    protected Localizable mTitle;
    protected Boolean mOptional;

    protected PartSelector(P parent) {
        // Each selector starts with its own new child list.
        super(parent, new DefaultElementList<C>());
    }

    @Attribute
    public PartSelectorConstraint getConstraint() {
        return mConstraint;
    }

    @Attribute
    public Localizable getTitle() {
        return mTitle;
    }

    @Override
    public PartSelectorChildTitle getTitleForPartSelector(Language language) {
        // The title is resolved for the requested language and wrapped together with this
        // selector; with no title set the result is null rather than an empty wrapper.
        return mTitle == null ? null : new PartSelectorChildTitle(mTitle.getValue(language), this);
    }

    @Attribute
    public Boolean getOptional() {
        // An unset flag counts as optional. Callers that copy through this getter turn null into
        // an explicit TRUE.
        if (mOptional == null) {
            return Boolean.TRUE;
        }
        return mOptional;
    }

    @Override
    public ItemList<AbstractDataNodeDef> getDataDefinition() {
        // No data definitions, whatever part index is asked for in the overload below.
        return EmptyItemList.getInstance();
    }

    @Override
    public ItemList<AbstractDataNodeDef> getDataDefinition(int partIndex) {
        return EmptyItemList.getInstance();
    }

    @Override
    public boolean isAllowed(String roles[], PartOperation op, AbstractPart.Holder partWithInsertionPointRules) {
        // Permission comes from the nearest enclosing part; a selector with no enclosing part
        // allows every operation for every role.
        Part parentPart = ElementFinder.getParentPart(this);
        if (parentPart == null) {
            return true;
        }
        return parentPart.isAllowed(roles, op, partWithInsertionPointRules);
    }


    @Override
    public boolean isFreetextInsertionEnabled() {
        return true;
    }

    @Override
    public Boolean getFreetextInsertionBooleanValue() {
        return null;
    }

    public Operation setTitle(Localizable title) {
        // setProperty receives the old value, the new value and the setter that writes the field,
        // and returns the Operation describing the change.
        return setProperty(mTitle, title, TITLE_SETTER);
    }

    public static final String TITLE_PROPERTY = "PartSelector.Title";

    /**
     * Writes the field directly; property changes go through setProperty, which uses this setter
     * and its TITLE_PROPERTY name.
     */
    private static final AbstractElement.PropertySetter TITLE_SETTER = new AbstractElement.PropertySetter<PartSelector, Localizable>() {
        @Override
        public void setProperty(PartSelector element, Localizable value) {
            element.mTitle = value;
        }

        @Override
        public String getPropertyName() {
            return TITLE_PROPERTY;
        }
    };


    public Operation setConstraint(PartSelectorConstraint constraint) {
        // The null check guards against setProperty returning no operation.
        AbstractElement.SetPropertyOperation setPartSelectorConstraintOperation = setProperty(mConstraint, constraint, CONSTRAINT_SETTER);
        if (setPartSelectorConstraintOperation != null) {
            // Of the three selector properties, only a constraint change flags its operation with
            // setInstantiate(true); title and optional changes do not.
            setPartSelectorConstraintOperation.setInstantiate(true);
        }
        return setPartSelectorConstraintOperation;
    }

    public static final String CONSTRAINT_PROPERTY = "PartSelector.Constraint";

    private static final AbstractElement.PropertySetter CONSTRAINT_SETTER = new AbstractElement.PropertySetter<PartSelector, PartSelectorConstraint>() {
        @Override
        public void setProperty(PartSelector element, PartSelectorConstraint value) {
            element.mConstraint = value;
        }

        @Override
        public String getPropertyName() {
            return CONSTRAINT_PROPERTY;
        }
    };

    public Operation setOptional(Boolean optional) {
        return setProperty(mOptional, optional, OPTIONAL_SETTER);
    }

    public static final String OPTIONAL_PROPERTY = "PartSelector.Optional";

    private static final AbstractElement.PropertySetter OPTIONAL_SETTER = new AbstractElement.PropertySetter<PartSelector, Boolean>() {
        @Override
        public void setProperty(PartSelector element, Boolean value) {
            element.mOptional = value;
        }

        @Override
        public String getPropertyName() {
            return OPTIONAL_PROPERTY;
        }
    };


    /**
     * Checks direct children only, not grandchildren. Children that are not PartSelectorChild are
     * skipped, and the scan stops at the first MANDATORY default: for children with defaults
     * [null, MANDATORY] it returns true at the second; an empty selector gives false.
     */
    public boolean hasMandatoryChild() {
        for (C partSelectorChild : getChildren()) {
            if (partSelectorChild instanceof PartSelectorChild) {
                PartSelectorDefault selectorDefault = ((PartSelectorChild) partSelectorChild).getSelectorDefault();
                if (selectorDefault != null && PartSelectorDefault.MANDATORY.equals(selectorDefault)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Runs after the base initializer has copied the selector default, then adds the three
     * selector fields.
     */
    protected static abstract class PartSelectorUndeleteImpl<T extends PartSelector, B extends Builder> extends PartSelectorChildUndeleteImpl<T, B> {
        protected PartSelectorUndeleteImpl(T element, Element parent) {
            super(element, parent);
        }

        @Override
        protected void initializeBuilder(T element, B builder) {
            super.initializeBuilder(element, builder);

            builder.setConstraint(element.getConstraint());
            builder.setTitle(element.getTitle());
            // getOptional reports an unset flag as TRUE, so a restored selector has TRUE stored
            // explicitly.
            builder.setOptional(element.getOptional());
        }
    }

    public static abstract class Builder<T extends PartSelector, B extends Builder, P extends Element> extends PartSelectorChild.Builder<T, B, P> {

        protected Builder(P parent) {
            super(parent);
        }

        public B setElement(T element) {
            // Copies constraint, title and optional through their getters after the child-level
            // fields; as in undelete, an unset optional becomes TRUE.
            return (B)super.setElement(element).setConstraint(element.getConstraint()).setTitle(element.getTitle()).setOptional(element.getOptional());
        }

        public Builder setConstraint(PartSelectorConstraint constraint) {
            // Writes straight into the instance under construction, with no Operation and no undo
            // record.
            getBuiltInstance().mConstraint = constraint;
            return this;
        }

        public Builder setTitle(Localizable title) {
            getBuiltInstance().mTitle = title;
            return this;
        }

        public Builder setOptional(Boolean optional) {
            getBuiltInstance().mOptional = optional;
            return this;
        }

        /**
         * Only non-null source fields overwrite the target, so a null constraint, title or
         * optional leaves the built instance's value in place; unlike setElement, a null optional
         * stays null.
         */
        public B copyFrom(T instanceToCopy) {
            super.copyFrom(instanceToCopy);

            if (instanceToCopy.mConstraint != null) {
                getBuiltInstance().mConstraint = instanceToCopy.mConstraint;
            }

            if (instanceToCopy.mTitle != null) {
                getBuiltInstance().mTitle = instanceToCopy.mTitle;
            }

            if (instanceToCopy.mOptional != null) {
                getBuiltInstance().mOptional = instanceToCopy.mOptional;
            }

            return (B) this;
        }
    }

    @Override
    public ContextSource.Entry[] getContexts() {
        // One entry, with a fresh resolver on every call.
        return new ContextSource.Entry[] {new ContextSource.Entry<>(StyleRefResolver.class, new StyleReferenceResolver())};
    }


    /**
     * Non-static inner class, so each resolver belongs to the selector that created it.
     */
    private class StyleReferenceResolver extends AbstractStyleRefResolverImpl {

        @Override
        public <CE extends ContentElement> Style<CE> resolveStyleReference(String name, Class styleType) {
            // No styles are supported in part selectors
            return null;
        }
    }

}
