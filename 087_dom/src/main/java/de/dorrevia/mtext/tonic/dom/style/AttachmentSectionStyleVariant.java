/*
 * Describes one variant of an attachment section style that carries only the stretch and
 * attachment properties, a subset of the parent style's groups. Getters read a key with
 * getProperty, and the nested Builder writes the same key with setProperty on the variant being
 * built. Every builder is tied to a parent AttachmentSectionStyle, which is handed to the Builder
 * constructor and passed on to the superclass builder.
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

public class AttachmentSectionStyleVariant extends
        AbstractStyleVariant<AttachmentSection, AttachmentSectionStyle> implements StretchPropertyGroup,
        AttachmentPropertyGroup {
    /**
     * Reads this variant's value for each key through getProperty. The shown code makes no link to
     * the same key on the parent style.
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
     * The attachment-group property, the only one here outside the stretch group.
     */
    public Boolean getOriginalPageSizes() {
        return getProperty(AttachmentProperties.ORIGINAL_PAGE_SIZES);
    }

    /**
     * Supplies a new variant of this exact type to the superclass.
     */
    @Override
    protected AttachmentSectionStyleVariant createInstance() {
        return new AttachmentSectionStyleVariant();
    }

    /**
     * Creates a fresh Builder bound to the given parent on each call.
     */
    public static class BuilderFactory
            extends
            AbstractStyleVariant.BuilderFactory<AttachmentSectionStyleVariant, Builder, AttachmentSection, AttachmentSectionStyle> {
        @Override
        public Builder builder(AttachmentSectionStyle parent) {
            return new Builder(parent);
        }
    }

    /**
     * Private, so variants are created only inside this class, by createInstance or by the
     * Builder.
     */
    private AttachmentSectionStyleVariant() {
    }

    /**
     * Static entry point. Outside this package, this method or FACTORY is how callers get a
     * Builder, because the Builder constructor is package-private.
     */
    public static Builder builder(AttachmentSectionStyle parent) {
        return new Builder(parent);
    }

    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * Builds one variant for the parent style given at construction. Each setter returns this
     * Builder so that calls can be chained.
     */
    public static class Builder
            extends
            AbstractStyleVariant.Builder<AttachmentSectionStyleVariant, Builder, AttachmentSection, AttachmentSectionStyle> {
        /**
         * Package-private, and it passes the parent straight to the superclass builder.
         */
        Builder(AttachmentSectionStyle parent) {
            super(parent);
        }

        protected AttachmentSectionStyleVariant createInstance() {
            return new AttachmentSectionStyleVariant();
        }

        /**
         * Each setter writes under the key its getter reads and returns this Builder. Arguments
         * reach setProperty without any checks.
         */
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
         * Sets the one attachment property on the variant only, leaving the parent style's value
         * as it is.
         */
        public Builder setOriginalPageSizes(Boolean value) {
            getBuiltInstance().setProperty(AttachmentProperties.ORIGINAL_PAGE_SIZES, value);
            return this;
        }
    }
}
