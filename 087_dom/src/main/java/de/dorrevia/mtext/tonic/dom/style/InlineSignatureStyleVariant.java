/*
 * Holds a variant of an inline-signature style that carries two property groups, background/border
 * and stretch, and exposes each property as a typed getter keyed by a constant from
 * BackgroundBorderProperties or StretchProperties. Instances are built only through the nested
 * Builder, obtained from the static builder method or from FACTORY, both of which take the parent
 * InlineSignatureStyle. Each Builder setter writes its value under the same constant that the
 * matching getter reads, so a getter and its setter must keep sharing one key. Property storage
 * and the built instance come from the inherited base classes, which these members call into.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

/**
 * Variant of {@link InlineSignatureStyle}.
 */
public class InlineSignatureStyleVariant
        extends AbstractStyleVariant<InlineSignature, InlineSignatureStyle>
        implements BackgroundBorderPropertyGroup, StretchPropertyGroup {

    /**
     * Background-and-border getters: each returns what the inherited getProperty gives for its
     * BackgroundBorderProperties key, which is the same key the Builder's setter with the matching
     * name writes.
     */
    @Override
    public Color getBackgroundColor() {
        return getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
    }

    @Override
    public Indents getMargin() {
        return getProperty(BackgroundBorderProperties.MARGIN);
    }

    @Override
    public Indents getPadding() {
        return getProperty(BackgroundBorderProperties.PADDING);
    }

    @Override
    public Borders getBorder() {
        return getProperty(BackgroundBorderProperties.BORDER);
    }

    @Override
    public Spacing getSpaceBefore() {
        return getProperty(BackgroundBorderProperties.SPACE_BEFORE);
    }

    @Override
    public Spacing getSpaceAfter() {
        return getProperty(BackgroundBorderProperties.SPACE_AFTER);
    }

    @Override
    public BackgroundThroughSpacing getBackgroundThroughSpacing() {
        return getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
    }

    /**
     * From here on the getters read StretchProperties keys; width and height are typed as
     * UnitValue and the two fill-container flags as boxed Boolean.
     */
    @Override
    public UnitValue getWidth() {
        return getProperty(StretchProperties.WIDTH);
    }

    @Override
    public UnitValue getHeight() {
        return getProperty(StretchProperties.HEIGHT);
    }

    /**
     * The return type is a boxed Boolean, which admits null as well as true and false, so callers
     * that unbox it must allow for that.
     */
    @Override
    public Boolean getFillContainerWidth() {
        return getProperty(StretchProperties.FILL_CONTAINER_WIDTH);
    }

    @Override
    public Boolean getFillContainerHeight() {
        return getProperty(StretchProperties.FILL_CONTAINER_HEIGHT);
    }

    @Override
    public Stretch getStretch() {
        return getProperty(StretchProperties.STRETCH);
    }

    /**
     * Vertical and horizontal alignment share the AlignmentInParent type but are stored under
     * separate keys, so setting one leaves the other as it was.
     */
    @Override
    public AlignmentInParent getVerticalAlignment() {
        return getProperty(StretchProperties.VERTICAL_ALIGNMENT);
    }

    @Override
    public AlignmentInParent getHorizontalAlignment() {
        return getProperty(StretchProperties.HORIZONTAL_ALIGNMENT);
    }

    /**
     * Returns a fresh, empty variant of this concrete type for the inherited base logic.
     */
    @Override
    protected InlineSignatureStyleVariant createInstance() {
        return new InlineSignatureStyleVariant();
    }

    /**
     * The constructor is private, so code outside this class and its nested classes must go
     * through builder(parent) or FACTORY.
     */
    private InlineSignatureStyleVariant() {
    }

    /**
     * This is the static entry point and does the same as FACTORY.builder(parent); each call
     * returns a new Builder bound to the given parent.
     */
    public static Builder builder(InlineSignatureStyle parent) {
        return new Builder(parent);
    }

    /**
     * This is the factory form of builder(parent), for generic code that knows only the
     * AbstractStyleVariant.BuilderFactory type.
     */
    public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<InlineSignatureStyleVariant, Builder, InlineSignature, InlineSignatureStyle> {
        @Override
        public Builder builder(InlineSignatureStyle parent) {
            return new Builder(parent);
        }
    }

    /**
     * A single shared factory, which holds no fields, so one instance can serve all callers.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * A fluent builder: each setter stores its value in the instance from getBuiltInstance and
     * returns this, so calls chain, for example builder(parent).setWidth(w).setStretch(s).
     */
    public static class Builder extends AbstractStyleVariant.Builder<InlineSignatureStyleVariant, Builder, InlineSignature, InlineSignatureStyle> {

        /**
         * The constructor is package-private, so outside the package a Builder is reached only
         * through builder(parent) or FACTORY; the parent is handed to the base builder unchanged.
         */
        Builder(InlineSignatureStyle parent) {
            super(parent);
        }

        /**
         * Creates the new, empty variant that the setters below fill through getBuiltInstance.
         */
        @Override
        protected InlineSignatureStyleVariant createInstance() {
            return new InlineSignatureStyleVariant();
        }

        /**
         * Background/border setters; a null value is passed straight to setProperty, so what null
         * means is decided there.
         */
        public Builder setBackgroundColor(Color value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
            return this;
        }

        public Builder setMargin(Indents value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
            return this;
        }

        public Builder setPadding(Indents value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
            return this;
        }

        public Builder setBorder(Borders value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
            return this;
        }

        public Builder setSpaceBefore(Spacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
            return this;
        }

        public Builder setSpaceAfter(Spacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
            return this;
        }

        public Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
            return this;
        }

        /**
         * Stretch setters, each writing the StretchProperties key that the getter of the same name
         * reads.
         */
        public Builder setWidth(UnitValue value) {
            getBuiltInstance().setProperty(StretchProperties.WIDTH, value);
            return this;
        }

        public Builder setHeight(UnitValue value) {
            getBuiltInstance().setProperty(StretchProperties.HEIGHT, value);
            return this;
        }

        /**
         * Takes a boxed Boolean, so callers can pass null as well as true or false.
         */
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
    }
}
