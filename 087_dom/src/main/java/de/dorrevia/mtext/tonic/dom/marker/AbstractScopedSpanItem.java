/*
 * Base for span items that hold a PageNumberScope, plus a per-part-instance map of text lengths.
 * The protected setScope replaces null with SECTION. The constructor taking a scope, the builder
 * and the undoable SCOPE_SETTER all call setScope, so the scope field is never null through these
 * paths. Public changes go through setSpanItemProperty, which returns an Operation.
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

    /**
     * Used whenever a scope is missing: in the no-arg constructor and whenever setScope receives
     * null.
     */
    public static final PageNumberScope DEFAULT_SCOPE = PageNumberScope.SECTION;

    protected PageNumberScope mScope;
    /**
     * Filled by updateTextLength, one entry per part instance.
     */
    protected Map<AbstractPartInstance, Integer> mTextLengthMap = new HashMap<AbstractPartInstance, Integer>();

    public PageNumberScope getScope() {
        return mScope;
    }

    protected AbstractScopedSpanItem() {
        mScope = DEFAULT_SCOPE;
    }

    protected AbstractScopedSpanItem(PageNumberScope scope) {
        // Routes through setScope so that a null argument becomes DEFAULT_SCOPE.
        setScope(scope);
    }

    protected void setScope(PageNumberScope scope) {
        mScope = (scope != null) ? scope : DEFAULT_SCOPE;
    }

    public Operation setScope(Span parent, PageNumberScope scope) {
        return setSpanItemProperty(parent, mScope, scope, SCOPE_SETTER);
    }

    /**
     * Stores the value as given; passing null records a null entry rather than removing it.
     */
    public void updateTextLength(Integer newTextLength, AbstractPartInstance abstractPartInstance) {
        mTextLengthMap.put(abstractPartInstance, newTextLength);
    }

    public static abstract class Builder<T extends AbstractScopedSpanItem, B extends Span.SpanItemBuilder>
            extends Span.SpanItemBuilder<T, B> {
        protected Builder(SpanItemParent parent) {
            super(parent);
        }

        /**
         * Returns the raw Builder type rather than B, so chaining after this call loses the
         * concrete builder type.
         */
        public Builder setScope(PageNumberScope scope) {
            getBuiltInstance().setScope(scope);
            return this;
        }

        public B copyFrom(T instanceToCopy) {
            super.copyFrom(instanceToCopy);
            setScope(instanceToCopy.mScope);
            return (B) this;
        }
    }

    /**
     * Delegates to setScope, so applying a null value through an operation also lands on
     * DEFAULT_SCOPE.
     */
    private static final AbstractElement.PropertySetter<AbstractScopedSpanItem, PageNumberScope> SCOPE_SETTER = new AbstractElement.PropertySetter<AbstractScopedSpanItem, PageNumberScope>() {
        public void setProperty(AbstractScopedSpanItem element, PageNumberScope value) {
            element.setScope(value);
        }

        public String getPropertyName() {
            return SCOPE_PROPERTY;
        }
    };

    public static final String SCOPE_PROPERTY = "PageNumber.Scope";
}
