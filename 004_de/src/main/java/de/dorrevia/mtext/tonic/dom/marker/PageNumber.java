/*
 * Defines a scoped span item holding a page number whose position is never null and falls back to
 * CURRENT. The position is set directly through the builder or constructor, or as an undoable
 * Operation on a parent span through a shared property setter. Length comes from a map keyed by
 * part instance with a default of 1, text resolves to empty, and cloning and undelete carry over
 * both position and scope.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

/**
 * holder for pagenumbers
 */
public class PageNumber extends AbstractScopedSpanItem<PageNumber>
{
    public static class Builder extends AbstractScopedSpanItem.Builder<PageNumber, Builder>
    {
        protected Builder(SpanItemParent parent) {
            super(parent);
        }

        public Builder setPosition(PageNumberPosition position) {
            getBuiltInstance().setPosition(position);
            return this;
        }

        @Override
        protected PageNumber createInstance() {
            return new PageNumber();
        }

        /**
         * Copies the inherited state first and then the position, so a clone keeps its source's
         * position rather than the default set by the private constructor.
         */
        @Override
        public Builder copyFrom(PageNumber instanceToCopy) {
            super.copyFrom(instanceToCopy);
            setPosition(instanceToCopy.mPosition);
            return this;
        }
    }

    public static final PageNumberPosition DEFAULT_POSITION = PageNumberPosition.CURRENT;

    private PageNumberPosition mPosition;

    /**
     * Used by the builder; it starts at DEFAULT_POSITION so a built item has a position even if
     * setPosition is never called.
     */
    private PageNumber() {
        mPosition = DEFAULT_POSITION;
    }

    public PageNumber(PageNumberPosition position, PageNumberScope scope) {
        super(scope);
        setPosition(position);
    }

    public PageNumberPosition getPosition() {
        return mPosition;
    }

    private void setPosition(PageNumberPosition position) {
        // Maps null to DEFAULT_POSITION, so passing null through the constructor, the builder or
        // POSITION_SETTER resets the position to CURRENT.
        mPosition = position != null ? position : DEFAULT_POSITION;
    }

    /**
     * Passes the current position as the old value and POSITION_SETTER as the way to apply a
     * value, and returns the resulting Operation.
     */
    public Operation setPosition(Span parent, PageNumberPosition position) {
        return setSpanItemProperty(parent, mPosition, position, POSITION_SETTER);
    }

    @Override
    public SpanItem cloneSpanItem(Span parent) {
        return builder(parent).copyFrom(this).build();
    }

    /**
     * Routes through the private setPosition, so the null fallback also applies when an operation
     * sets the value; its property name is the same text as POSITION_PROPERTY.
     */
    private static final AbstractElement.PropertySetter<PageNumber, PageNumberPosition> POSITION_SETTER = new AbstractElement.PropertySetter<PageNumber, PageNumberPosition>() {
        @Override
        public void setProperty(PageNumber element, PageNumberPosition value) {
            element.setPosition(value);
        }

        @Override
        public String getPropertyName() {
            return "PageNumber.Position";
        }
    };

    @Override
    public int length(AbstractPartInstance partInstance, Language language) {
        Integer textlength = mTextLengthMap.get(partInstance);
        if (textlength != null) {
            return textlength;
        }
        return 1;
    }

    @Override
    public String resolveText(AbstractPartInstance partInstance, Language language) {
        return "";
    }

    @Override
    public Undelete<PageNumber> createUndelete() {
        return new Undelete<PageNumber>() {
            @Override
            public PageNumber create(Element dom) {
                return new PageNumber(mPosition, mScope);
            }
        };
    }

    public static final String POSITION_PROPERTY = "PageNumber.Position";

    public static Builder builder(SpanItemParent parent) {
        return new Builder(parent);
    }

    @Override
    public Builder getBulder(SpanItemParent parent) {
        return PageNumber.builder(parent);
    }
}
