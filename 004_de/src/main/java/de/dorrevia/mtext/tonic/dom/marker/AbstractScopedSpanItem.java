/*
 * Gives a span item a page-number scope and records a text length for each part instance. Every
 * route that assigns the scope, whether the builder, a constructor or an undoable property change,
 * goes through the protected setScope, so a null scope becomes SECTION. The builder's copyFrom
 * carries the scope over after the base class copy.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.dom.AbstractSpanItem;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Undeletable;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractScopedSpanItem<T extends AbstractScopedSpanItem> extends AbstractSpanItem implements Undeletable<T> {
    public static abstract class Builder<T extends AbstractScopedSpanItem, B extends Span.SpanItemBuilder> extends Span.SpanItemBuilder<T, B> {
        protected Builder(SpanItemParent parent) {
            super(parent);
        }

        /**
         * Returns the raw Builder rather than B, so a chained call after it loses the concrete
         * builder type.
         */
        public Builder setScope(PageNumberScope scope) {
            ((AbstractScopedSpanItem)getBuiltInstance()).setScope(scope);
            return this;
        }

        @Override
        public B copyFrom(T instanceToCopy) {
            super.copyFrom(instanceToCopy);
            // Copies the source's stored scope through setScope, so a null there arrives as
            // SECTION.
            setScope(instanceToCopy.mScope);
            return (B)this;
        }
    }

    /**
     * SECTION is used by the no-argument constructor and whenever setScope receives null.
     */
    public static final PageNumberScope DEFAULT_SCOPE = PageNumberScope.SECTION;

    protected PageNumberScope mScope;
    /**
     * Each part instance maps to its own length; a later update for the same instance overwrites
     * the earlier one.
     */
    protected Map<AbstractPartInstance, Integer> mTextLengthMap = new HashMap<AbstractPartInstance, Integer>();

    public PageNumberScope getScope() {
        return mScope;
    }

    /**
     * Protected constructor
     */
    protected AbstractScopedSpanItem() {
        mScope = DEFAULT_SCOPE;
    }

    protected AbstractScopedSpanItem(PageNumberScope scope) {
        setScope(scope);
    }

    /**
     * For example, setScope(null) leaves mScope at SECTION, while setScope(PAGE-like value) stores
     * that value unchanged.
     */
    protected void setScope(PageNumberScope scope) {
        mScope = scope != null ? scope : DEFAULT_SCOPE;
    }

    /**
     * The old value handed to setSpanItemProperty is the current mScope; the new one is applied
     * through SCOPE_SETTER, so a null here also ends up as SECTION.
     */
    public Operation setScope(Span parent, PageNumberScope scope) {
        return setSpanItemProperty(parent, mScope, scope, SCOPE_SETTER);
    }

    public void updateTextLength(Integer newTextLength, AbstractPartInstance abstractPartInstance) {
        // A null length is stored as given rather than removing the entry.
        mTextLengthMap.put(abstractPartInstance, newTextLength);
    }

    public static final String SCOPE_PROPERTY = "PageNumber.Scope";

    private final static AbstractElement.PropertySetter<AbstractScopedSpanItem, PageNumberScope> SCOPE_SETTER = new AbstractElement.PropertySetter<AbstractScopedSpanItem, PageNumberScope>() {
        @Override
        public void setProperty(AbstractScopedSpanItem element, PageNumberScope value) {
            // Routes through setScope instead of writing the field, which keeps the
            // null-to-default rule for property changes.
            element.setScope(value);
        }

        @Override
        public String getPropertyName() {
            return SCOPE_PROPERTY;
        }
    };
}
