/*
 * Holds the style settings of an inline push button as typed values stored under key constants.
 * Each getter reads one key through the inherited getProperty, and each Builder setter writes one
 * key into the instance returned by getBuiltInstance. The keys come from four groups: background
 * and border, stretch, PDF push button and HTML events, matching the four interfaces implemented.
 * Outside code cannot call the constructor, so new instances come only from the two createInstance
 * overrides. Builders are obtained from the static builder method or from FACTORY.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HTMLEventsProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HTMLEventsPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFPushButtonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFPushButtonPropertyGroup;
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

// CHECKSTYLE:OFF
public class InlinePushButtonStyleVariant
        extends AbstractStyleVariant<InlinePushButton, InlinePushButtonStyle>
        implements BackgroundBorderPropertyGroup, StretchPropertyGroup, PDFPushButtonPropertyGroup,
        HTMLEventsPropertyGroup {
    // CHECKSTYLE:ON
    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * Each getter passes its key straight to getProperty, so the result for a key that was never
     * set depends entirely on the inherited lookup.
     */
    public Color getBackgroundColor() {
        return getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
    }

    public Indents getMargin() {
        return getProperty(BackgroundBorderProperties.MARGIN);
    }

    public Indents getPadding() {
        return getProperty(BackgroundBorderProperties.PADDING);
    }

    public Borders getBorder() {
        return getProperty(BackgroundBorderProperties.BORDER);
    }

    public Spacing getSpaceBefore() {
        return getProperty(BackgroundBorderProperties.SPACE_BEFORE);
    }

    public Spacing getSpaceAfter() {
        return getProperty(BackgroundBorderProperties.SPACE_AFTER);
    }

    public BackgroundThroughSpacing getBackgroundThroughSpacing() {
        return getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
    }

    /**
     * Keys from StretchProperties, a different key set from the background and border group above,
     * which is why both groups can coexist in one variant.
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
     * These three colors use keys from PDFPushButtonProperties and back the
     * PDFPushButtonPropertyGroup interface.
     */
    public Color getActiveColor() {
        return getProperty(PDFPushButtonProperties.ACTIVE_COLOR);
    }

    public Color getActiveBorderColor() {
        return getProperty(PDFPushButtonProperties.ACTIVE_BORDER_COLOR);
    }

    public Color getActiveBackgroundColor() {
        return getProperty(PDFPushButtonProperties.ACTIVE_BACKGROUND_COLOR);
    }

    /**
     * HTMLEvents is used unqualified, so it resolves to the type of that name in this class's own
     * package.
     */
    public HTMLEvents getHTMLEvents() {
        return getProperty(HTMLEventsProperties.HTMLEVENTS);
    }

    /**
     * Because the constructor is private, this override is the way the generic base code obtains a
     * new, empty variant of this exact type.
     */
    @Override
    protected InlinePushButtonStyleVariant createInstance() {
        return new InlinePushButtonStyleVariant();
    }

    /**
     * The constructor is package-private, so code outside this package gets a Builder only through
     * the static builder method or FACTORY; the parent style is handed to the base builder
     * unchanged.
     */
    public static class Builder
            extends
            AbstractStyleVariant.Builder<InlinePushButtonStyleVariant, Builder, InlinePushButton, InlinePushButtonStyle> {
        Builder(InlinePushButtonStyle parent) {
            super(parent);
        }

        /**
         * Supplies the empty instance that the base builder then fills through getBuiltInstance;
         * it mirrors the outer createInstance.
         */
        @Override
        protected InlinePushButtonStyleVariant createInstance() {
            return new InlinePushButtonStyleVariant();
        }

        /**
         * Every setter follows one pattern: write a single key on the instance being built and
         * return this, so calls chain, as in builder(parent).setWidth(w).setHeight(h). A null
         * param is passed on to setProperty unchanged, so its effect is decided there.
         */
        public Builder setBackgroundColor(Color param) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, param);
            return this;
        }

        public Builder setMargin(Indents param) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, param);
            return this;
        }

        public Builder setPadding(Indents param) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, param);
            return this;
        }

        public Builder setBorder(Borders param) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, param);
            return this;
        }

        public Builder setSpaceBefore(Spacing param) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, param);
            return this;
        }

        public Builder setSpaceAfter(Spacing param) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, param);
            return this;
        }

        /**
         * Same behaviour as the other setters; the call is only split across two lines.
         */
        public Builder setBackgroundThroughSpacing(BackgroundThroughSpacing param) {
            // CHECKSTYLE:OFF
            getBuiltInstance()
                    .setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, param);
            // CHECKSTYLE:ON
            return this;
        }

        /**
         * Stretch setters write the same StretchProperties keys that the outer getters read, so a
         * value set here is returned by the matching getter.
         */
        public Builder setWidth(UnitValue param) {
            getBuiltInstance().setProperty(StretchProperties.WIDTH, param);
            return this;
        }

        public Builder setHeight(UnitValue param) {
            getBuiltInstance().setProperty(StretchProperties.HEIGHT, param);
            return this;
        }

        public Builder setFillContainerWidth(Boolean param) {
            getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_WIDTH, param);
            return this;
        }

        public Builder setFillContainerHeight(Boolean param) {
            getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_HEIGHT, param);
            return this;
        }

        public Builder setStretch(Stretch param) {
            getBuiltInstance().setProperty(StretchProperties.STRETCH, param);
            return this;
        }

        public Builder setVerticalAlignment(AlignmentInParent param) {
            getBuiltInstance().setProperty(StretchProperties.VERTICAL_ALIGNMENT, param);
            return this;
        }

        public Builder setHorizontalAlignment(AlignmentInParent param) {
            getBuiltInstance().setProperty(StretchProperties.HORIZONTAL_ALIGNMENT, param);
            return this;
        }

        /**
         * Setters for the PDFPushButtonProperties active-state colors, read back through
         * getActiveColor, getActiveBorderColor and getActiveBackgroundColor.
         */
        public Builder setActiveColor(Color param) {
            getBuiltInstance().setProperty(PDFPushButtonProperties.ACTIVE_COLOR, param);
            return this;
        }

        public Builder setActiveBorderColor(Color param) {
            getBuiltInstance().setProperty(PDFPushButtonProperties.ACTIVE_BORDER_COLOR, param);
            return this;
        }

        public Builder setActiveBackgroundColor(Color param) {
            // CHECKSTYLE:OFF
            getBuiltInstance().setProperty(PDFPushButtonProperties.ACTIVE_BACKGROUND_COLOR,
                    param);
            // CHECKSTYLE:ON
            return this;
        }

        /**
         * Stores the HTMLEvents object under the single HTMLEVENTS key.
         */
        public Builder setHTMLEvents(HTMLEvents param) {
            getBuiltInstance().setProperty(HTMLEventsProperties.HTMLEVENTS, param);
            return this;
        }

    }

    /**
     * Lets code typed only against the generic base factory create builders of this concrete
     * variant type.
     */
    public static class BuilderFactory
            extends
            AbstractStyleVariant.BuilderFactory<InlinePushButtonStyleVariant, Builder, InlinePushButton, InlinePushButtonStyle> {
        @Override
        public Builder builder(InlinePushButtonStyle parent) {
            return new Builder(parent);
        }
    }

    /**
     * Does the same as FACTORY.builder(parent), offered as a static entry point.
     */
    public static Builder builder(InlinePushButtonStyle parent) {
        return new Builder(parent);
    }

    /**
     * Kept private so instances come only from the createInstance overrides, via the builders.
     */
    private InlinePushButtonStyleVariant() {
        // private constructor
    }

}
