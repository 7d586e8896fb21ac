package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.additional.ResourceKey;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotatedElement;
import de.dorrevia.mtext.tonic.dom.annotations.Annotations;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.EmptyListElement;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * An image.
 */
public class Image
        extends AbstractImage<ContainerElement, Image, ImageStyle, AbstractContainer>
        implements ContainerChild<ContainerElement, EmptyListElement>,
        ResourceKey.ResourceKeyAware<AbstractImage.ImageResourceKey>,
        AnnotatedElement<ContainerElement, EmptyListElement>
{
    /** Hyperlink script. */
    private Script mHyperlink;

    /** Optional annotations. */
    private Annotations mAnnotations;

    /** Property name to set a (script) hyperlink. */
    @SuppressWarnings("WeakerAccess")
    public static final String HYPERLINK_PROPERTY = "Image.Hyperlink";

    /**
     * Creates an image with no parent element.
     */
    private Image()
    {
        this(null);
    }

    @SuppressWarnings("ConstantConditions")
    protected Image(ContainerElement parent)
    {
        super(parent);
    }

    /**
     * Create builder for this element
     *
     * @param parent Parent for the new element or null
     * @return The builder
     */
    @SuppressWarnings("WeakerAccess")
    public static Builder builder(ContainerElement parent)
    {
        return new Builder(parent);
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData)
            throws DOMVisitorException
    {
        return visitor.visitImageStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
            throws DOMVisitorException
    {
        return visitor.visitImageEnd(this, currentResult);
    }

    @Override
    protected ImageStyle createEmptyStyle()
    {
        return ImageStyle.builder().setElement(this).build();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<ImageStyle> getStyleType()
    {
        return ImageStyle.class;
    }

    /**
     * Return a hyperlink for the image.
     *
     * @return Hyperlink or null
     * @see #getHyperlinkScript()
     */
    @SuppressWarnings("unused")
    public String getHyperlink()
    {
        // A missing script yields null rather than an empty string.
        return mHyperlink == null ? null : mHyperlink.getScript();
    }

    /**
     * Return a hyperlink script for the image.
     *
     * @return Hyperlink script or null
     * @see #getHyperlink()
     */
    public Script getHyperlinkScript()
    {
        return mHyperlink;
    }

    @Override
    public Annotations getAnnotations()
    {
        return mAnnotations;
    }

    @Override
    public Annotations ensureAnnotations()
    {
        if (mAnnotations == null)
        {
            // Annotations are created lazily on first request, so getAnnotations() may still
            // return null while ensureAnnotations() never does.
            mAnnotations = new Annotations.Builder().build();
        }
        return mAnnotations;
    }

    /**
     * Property setter for the hyperlink.
     */
    private static final AbstractElement.PropertySetter HYPERLINK_SETTER = new AbstractElement.PropertySetter<Image,
            Script>()
    {
        @Override
        public void setProperty(Image element, Script value)
        {
            // Writes the field directly, without creating an operation. Other code is meant to
            // reach it through the operation returned by setHyperlink(Script).
            element.mHyperlink = value;
        }

        @Override
        public String getPropertyName()
        {
            return HYPERLINK_PROPERTY;
        }
    };

    /**
     * Set a hyperlink for the image.
     *
     * @param hyperlink Hyperlink script
     * @return The set property operation
     */
    @SuppressWarnings("unused")
    public Operation setHyperlink(Script hyperlink)
    {
        // Does not assign mHyperlink here. The current script is handed to the operation as the
        // previous value, and HYPERLINK_SETTER performs the actual assignment.
        return new AbstractElement.SetPropertyOperation<>(new TreePosition(this), mHyperlink, hyperlink,
                HYPERLINK_SETTER);
    }

    @Override
    public Image.Builder getBuilder(ContainerElement parent)
    {
        return Image.builder(parent);
    }

    /**
     * Builder for {@link Image} elements.
     */
    public static class Builder
            extends AbstractImage.Builder<Image, Image.Builder,
            ContainerElement>
    {
        protected Builder(ContainerElement parent)
        {
            super(parent);
        }

        @Override
        protected Image createInstance()
        {
            // The builder's parent must be a ContainerElement, or null, for this cast to succeed.
            return new Image((ContainerElement) mParent);
        }

        /**
         * Set a hyperlink script for the image.
         *
         * @param hyperlink Hyperlink script as string
         * @return This
         * @see Image#getHyperlink()
         * @see #setHyperlinkScript(Script)
         */
        @SuppressWarnings("unused")
        public Builder setHyperlink(String hyperlink)
        {
            // The string is wrapped with Script.fromString. Use setHyperlinkScript to pass a
            // Script that already exists.
            getBuiltInstance().mHyperlink = Script.fromString(hyperlink);
            return this;
        }

        /**
         * Set a hyperlink script for the image.
         *
         * @param hyperlink Hyperlink script
         * @return This
         * @see Image#getHyperlink()
         * @see #setHyperlink(String)
         */
        public Builder setHyperlinkScript(Script hyperlink)
        {
            getBuiltInstance().mHyperlink = hyperlink;
            return this;
        }

        /**
         * Set the optional annotations.
         *
         * @param annotations Annotations for the image
         * @return This
         */
        @SuppressWarnings("unused")
        public Builder setAnnotations(Annotations annotations)
        {
            getBuiltInstance().mAnnotations = annotations;
            return this;
        }

        /**
         * Copy over data from an image.
         *
         * @param instanceToCopy The image to copy.
         * @return This
         */
        @SuppressWarnings("unused")
        public Builder copyFrom(Image instanceToCopy)
        {
            super.copyFrom(instanceToCopy);

            // The hyperlink Script is shared by reference, but annotations are cloned so the copy
            // can change them independently. Null annotations stay null on the copy.
            setHyperlinkScript(instanceToCopy.mHyperlink);
            if (instanceToCopy.mAnnotations != null)
            {
                setAnnotations(instanceToCopy.mAnnotations.cloneAnnotations());
            }

            return this;
        }
    }

    private static class UndeleteImpl extends AbstractImage.UndeleteImpl<Image, Builder>
    {
        public UndeleteImpl(Image element, ContainerElement parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            // The builder starts without a parent. The parent is the one passed to the
            // UndeleteImpl constructor.
            return Image.builder(null);
        }

        @Override
        protected void initializeBuilder(Image element, Builder builder)
        {
            super.initializeBuilder(element, builder);

            // Restores the image-specific state on top of the base image state. Annotations are
            // cloned again so the restored element does not share them with the deleted one.
            builder.setHyperlinkScript(element.getHyperlinkScript());
            if (element.mAnnotations != null)
            {
                builder.setAnnotations(element.mAnnotations.cloneAnnotations());
            }
        }
    }

    @Override
    public Undelete<Image> createUndelete()
    {
        // Assumes the current parent is a ContainerElement, or null.
        return new UndeleteImpl(this, (ContainerElement) getParent());
    }

    @SuppressWarnings("unused")
    @Override
    public Image getStaticUriCopy()
    {
        // The copy keeps only URI, inline data, type and style. Hyperlink and annotations are not
        // carried over, and the copy has no parent.
        Builder builder = Image.builder(null);
        builder.setUri(getImageUri());
        builder.setInlineImageData(getInlineImageData());
        builder.setType(getType());
        builder.setStyle(getStyle());

        return builder.build();
    }

    @Override
    protected Builder createCopyBuilder(ContainerElement parent)
    {
        return builder(parent);
    }
}
