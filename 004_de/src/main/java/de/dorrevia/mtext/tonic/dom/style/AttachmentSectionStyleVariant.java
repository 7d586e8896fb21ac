/*
 * Defines a variant of an attachment section style that carries only the stretch and attachment
 * property keys and reads them through getProperty, as the parent style does. Variants are built
 * through the nested Builder, which takes the parent AttachmentSectionStyle when it is
 * constructed. Both the static builder(parent) method and FACTORY pass that parent on, so every
 * builder is bound to one parent style.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AttachmentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AttachmentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

/**
 * Implements just two of the parent style's six group interfaces, so this class offers no getters
 * or setters for common, section, responsive or region properties on a variant.
 */
public class AttachmentSectionStyleVariant extends AbstractStyleVariant<AttachmentSection, AttachmentSectionStyle> implements StretchPropertyGroup, AttachmentPropertyGroup {
    /**
     * Reads the same WIDTH key as the parent style's getWidth, but through this variant object.
     */
    public UnitValue getWidth() {
        return getProperty(StretchProperties.WIDTH);
    }

    public UnitValue getHeight() {
        return getProperty(StretchProperties.HEIGHT);
    }

    public Boolean getFillContainerWidth() {
        return getProperty(StretchProperties.FILL_CONTAINER_WIDTH);
    }

    public Boolean getFillContainerHeight() {
        return getProperty(StretchProperties.FILL_CONTAINER_HEIGHT);
    }

    public Stretch getStretch() {
        return getProperty(StretchProperties.STRETCH);
    }

    public AlignmentInParent getVerticalAlignment() {
        return getProperty(StretchProperties.VERTICAL_ALIGNMENT);
    }

    public AlignmentInParent getHorizontalAlignment() {
        return getProperty(StretchProperties.HORIZONTAL_ALIGNMENT);
    }

    /**
     * The one attachment-group key a variant can carry.
     */
    public Boolean getOriginalPageSizes() {
        return getProperty(AttachmentProperties.ORIGINAL_PAGE_SIZES);
    }

    /**
     * Gives base-class code a fresh, empty variant through the private constructor.
     */
    protected AttachmentSectionStyleVariant createInstance() {
        return new AttachmentSectionStyleVariant();
    }

    /**
     * Private, so new variants come only from createInstance and the nested Builder.
     */
    private AttachmentSectionStyleVariant() {
    }

    /**
     * Fluent builder whose setters each write one key and return this, matching the parent
     * builder's stretch and attachment setters key for key.
     */
    public static class Builder extends AbstractStyleVariant.Builder<AttachmentSectionStyleVariant, Builder, AttachmentSection, AttachmentSectionStyle> {
        /**
         * Package-private, so code outside this package reaches a Builder only through
         * builder(parent) or FACTORY. The parent is handed straight to the base builder.
         */
        Builder(AttachmentSectionStyle parent) {
            super(parent);
        }

        protected AttachmentSectionStyleVariant createInstance() {
            return new AttachmentSectionStyleVariant();
        }

        public Builder setWidth(UnitValue value) {
            getBuiltInstance().setProperty(StretchProperties.WIDTH, value);
            return this;
        }

        public Builder setHeight(UnitValue value) {
            getBuiltInstance().setProperty(StretchProperties.HEIGHT, value);
            return this;
        }

        public Builder setFillContainerWidth(Boolean value) {
            getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_WIDTH, value);
            return this;
        }

        public Builder setFillContainerHeight(Boolean value) {
            getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_HEIGHT, value);
            return this;
        }

        public Builder setStretch(Stretch value) {
            getBuiltInstance().setProperty(StretchProperties.STRETCH, value);
            return this;
        }

        public Builder setVerticalAlignment(AlignmentInParent value) {
            getBuiltInstance().setProperty(StretchProperties.VERTICAL_ALIGNMENT, value);
            return this;
        }

        public Builder setHorizontalAlignment(AlignmentInParent value) {
            getBuiltInstance().setProperty(StretchProperties.HORIZONTAL_ALIGNMENT, value);
            return this;
        }

        /**
         * Sets the same attachment key that getOriginalPageSizes reads back.
         */
        public Builder setOriginalPageSizes(Boolean value) {
            getBuiltInstance().setProperty(AttachmentProperties.ORIGINAL_PAGE_SIZES, value);
            return this;
        }

    }

    /**
     * Unlike the style factory, whose builder() takes no argument, this factory needs the parent
     * style on every call.
     */
    public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<AttachmentSectionStyleVariant, Builder, AttachmentSection, AttachmentSectionStyle> {
        public Builder builder(AttachmentSectionStyle parent) {
            return new Builder(parent);
        }

    }

    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * Each call returns a new Builder bound to the given parent.
     */
    public static Builder builder(AttachmentSectionStyle parent) {
        return new Builder(parent);
    }
}
