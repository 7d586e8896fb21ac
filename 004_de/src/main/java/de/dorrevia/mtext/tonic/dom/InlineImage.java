/*
 * Models an image placed in running text as one item of a Span. It adds no characters to resolved
 * text but counts as one position of length. Its Builder keeps the SpanItemParent itself and gives
 * the base builder no parent. Only when the instance is initialized does it resolve that parent's
 * span, set it as the image's parent and draw a span-item id from the parent. Adding the image and
 * reparenting it both go through the SpanItemParent in the same way. A static-URI copy carries
 * only the URI, inline data, type and style, and is attached to no parent.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.additional.ResourceKey;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.InlineImageStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * An inline image, an element that is placed in the middle of text.
 * <br><br>
 * An inline image implements the {@link SpanItem} interface to allow for the usage inside a
 * {@link Span} container.
 */
public class InlineImage
        extends AbstractImage<Span, InlineImage, InlineImageStyle, AbstractContainer>
        implements SpanItem,
        ResourceKey.ResourceKeyAware<AbstractImage.ImageResourceKey>
{
    /** Id in span when added. */
    protected int mSpanItemId;

    private InlineImage(Span parent)
    {
        super(parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public int length(AbstractPartInstance instance, Language language)
    {
        // The image fills exactly one position in the span, whatever the instance or language.
        return 1;
    }

    @SuppressWarnings("unused")
    @Override
    public String resolveText(AbstractPartInstance instance, Language language)
    {
        // Adds no characters to the resolved text, even though length reports 1 for it.
        return "";
    }

    /**
     * Create a new builder for an inline base image element.
     *
     * @param parent Parent element or null
     * @return The new builder
     */
    @SuppressWarnings("unused")
    public static Builder builder(SpanItemParent parent)
    {
        // Any SpanItemParent is kept as the parent; its span is resolved by the builder.
        return new Builder(parent);
    }

    /**
     * Builder for {@link InlineImage} elements.
     */
    public static class Builder
            extends AbstractImage.Builder<InlineImage, Builder, Span>
    {
        /**
         * Hides the inherited mParent of the same name. The base builder's copy stays null because
         * the constructor passes null to super.
         */
        protected SpanItemParent mParent;

        @SuppressWarnings("ConstantConditions")
        protected Builder(SpanItemParent parent)
        {
            // The base builder gets no parent. Resolving the SpanItemParent to its span is left to
            // setParent, initialize and addToParent below.
            super(null);
            mParent = parent;
        }

        @SuppressWarnings("unused")
        public void setParent(SpanItemParent parent, int childIndex)
        {
            mParent = parent;
            // Hands the base builder the parent's span together with the child index. addToParent
            // then reads that index back as mChildIndex.
            super.setParent(mParent.getSpan(), childIndex);
        }

        @Override
        protected void initialize(InlineImage builtInstance)
        {
            if (mParent != null)
            {
                // The parent and the span-item id are set before the base initialization runs.
                // Without a parent the image keeps a null parent and an id of 0.
                builtInstance.setParent(mParent.getSpan());
                builtInstance.mSpanItemId = mParent.nextSpanItemId();
            }
            super.initialize(builtInstance);
        }

        @Override
        public void addToParent(InlineImage builtInstance)
        {
            if (mParent != null)
            {
                // A negative index, such as -1, appends the image at the end; 0 or more inserts it
                // at that position.
                if (mChildIndex > -1)
                {
                    mParent.add(mChildIndex, builtInstance);
                }
                else
                {
                    mParent.add(builtInstance);
                }
            }
            else
            {
                // With no SpanItemParent, adding falls back to the base builder's behaviour.
                super.addToParent(builtInstance);
            }
        }

        @Override
        protected InlineImage createInstance()
        {
            // The parent stays null here and is attached later in initialize.
            return new InlineImage(null);
        }

        @SuppressWarnings("unused")
        @Override
        public Builder copyFrom(InlineImage instanceToCopy)
        {
            super.copyFrom(instanceToCopy);
            // The copy takes the source's span-item id as it is, rather than drawing a new one
            // from a parent.
            getBuiltInstance().mSpanItemId = instanceToCopy.mSpanItemId;
            return this;
        }
    }

    @SuppressWarnings("unused")
    public int getSpanItemId()
    {
        return mSpanItemId;
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData)
            throws DOMVisitorException
    {
        return visitor.visitInlineImageStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
            throws DOMVisitorException
    {
        return visitor.visitInlineImageEnd(this, currentResult);
    }

    @Override
    public Undelete<InlineImage> createUndelete()
    {
        return new UndeleteImpl(this, getParent());
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<InlineImageStyle> getStyleType()
    {
        return InlineImageStyle.class;
    }

    @Override
    protected InlineImageStyle createEmptyStyle()
    {
        return InlineImageStyle.builder().setElement(this).build();
    }

    @Override
    public void reparentSpanItem(SpanItemParent parent)
    {
        // A null parent leaves the image where it is and keeps its id.
        if (parent != null)
        {
            reparent(parent.getSpan());
            // Moving the image gives it the next id from its new parent, so its old id is not
            // reused there.
            mSpanItemId = parent.nextSpanItemId();
        }
    }

    @Override
    public boolean isTextItem()
    {
        return false;
    }

    @Override
    public Builder getBuilder(Span parent)
    {
        return builder(parent);
    }

    @SuppressWarnings("unused")
    @Override
    public InlineImage getStaticUriCopy()
    {
        // Built with a null parent, so the copy belongs to no span and keeps the default span-item
        // id of 0.
        Builder builder = InlineImage.builder(null);
        builder.setUri(getImageUri());
        builder.setInlineImageData(getInlineImageData());
        builder.setType(getType());
        builder.setStyle(getStyle());

        return builder.build();
    }

    @Override
    protected Builder createCopyBuilder(Span parent)
    {
        return builder(parent);
    }

    @Override
    public SpanItem cloneSpanItem(Span parent)
    {
        return (SpanItem)clone(parent);
    }

    private static class UndeleteImpl extends AbstractImage.UndeleteImpl<InlineImage, Builder>
    {
        public UndeleteImpl(InlineImage element, Span parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            return InlineImage.builder(null);
        }

        @Override
        protected void initializeBuilder(InlineImage element, Builder builder)
        {
            // Adds nothing to the base restore, so no span-item id is copied over here.
            super.initializeBuilder(element, builder);
        }
    }
}
