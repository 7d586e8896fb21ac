/*
 * Defines the style for inline label containers, storing values under keys from six property
 * groups and reading them back through getters with matching names. A Builder from builder() or
 * FACTORY fills a fresh instance one key per setter and returns itself for chaining. Unlike the
 * inline image variant builder, it takes no parent style. PROPERTY_GROUPS names the same six
 * groups the class implements. supportsPropertyGroup answers membership statically, and
 * isPropertyGroupSupported answers it per instance. isFor accepts only InlineLabelContainer
 * elements. getChildElementsStyles and getVariants hand back whatever the superclass holds.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.InlineLabelPosition;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.InlineLabelContainerProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.InlineLabelContainerPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.VerticalAlignmentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.VerticalAlignmentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;

import java.util.HashSet;
import java.util.Set;

/** Style for {@link InlineLabelContainer}. */
public class InlineLabelContainerStyle
        extends AbstractStyle<InlineLabelContainer>
        implements CommonPropertyGroup, InlineLabelContainerPropertyGroup, BackgroundBorderPropertyGroup, AccessibilityPropertyGroup,
        OverflowPropertyGroup, VerticalAlignmentPropertyGroup {

    /**
     * Keeps no state and returns a new parentless Builder each time. It is exposed once as FACTORY
     * for code that only knows AbstractStyle.BuilderFactory.
     */
    public static class BuilderFactory
            extends AbstractStyle.BuilderFactory<InlineLabelContainerStyle, Builder, InlineLabelContainer> {
        @Override
        public Builder builder() {
            return new Builder();
        }
    }

    /**
     * Fluent builder. Each setter writes exactly one property key on the instance from
     * getBuiltInstance and returns this builder, so a chain such as
     * builder().setPosition(p).setRole(r) fills two keys on one style.
     */
    public static class Builder
            extends AbstractStyle.Builder<InlineLabelContainerStyle, Builder, InlineLabelContainer> {

        @Override
        protected InlineLabelContainerStyle createInstance() {
            return new InlineLabelContainerStyle();
        }

        /**
         * The class string is stored exactly as given, with no splitting or validation here.
         */
        public Builder setAdditionalCssClasses(String value) {
            getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
            return this;
        }

        /**
         * The position key is the only member of the InlineLabelContainerProperties group that
         * this style uses.
         */
        public Builder setPosition(InlineLabelPosition value) {
            getBuiltInstance().setProperty(InlineLabelContainerProperties.POSITION, value);
            return this;
        }

        /**
         * The seven background and border setters use the same BackgroundBorderProperties keys as
         * InlineImageStyleVariant, so a value means the same key in both.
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
         * The role key comes from AccessibilityProperties, shared with the image variant.
         */
        public Builder setRole(RoleType value) {
            getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
            return this;
        }

        /**
         * Height here is an OverflowProperties key holding an ElementSize. It is not the
         * StretchProperties height holding a UnitValue that the image variant uses, so the two
         * cannot be read through each other's getters.
         */
        public Builder setHeight(ElementSize value) {
            getBuiltInstance().setProperty(OverflowProperties.HEIGHT, value);
            return this;
        }

        /**
         * Vertical and horizontal overflow use separate enum-like types, so one cannot be passed
         * where the other is expected.
         */
        public Builder setVerticalOverflow(VerticalOverflow value) {
            getBuiltInstance().setProperty(OverflowProperties.VERTICAL_OVERFLOW, value);
            return this;
        }

        public Builder setHorizontalOverflow(HorizontalOverflow value) {
            getBuiltInstance().setProperty(OverflowProperties.HORIZONTAL_OVERFLOW, value);
            return this;
        }

        /**
         * Content rotation also sits in the overflow group, next to height and the two overflow
         * settings.
         */
        public Builder setContentRotation(Rotation value) {
            getBuiltInstance().setProperty(OverflowProperties.CONTENT_ROTATION, value);
            return this;
        }

        /**
         * Uses the Alignment type under VerticalAlignmentProperties, whereas the image variant's
         * vertical alignment is an AlignmentInParent under StretchProperties.
         */
        public Builder setVerticalAlignment(Alignment value) {
            getBuiltInstance().setProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT, value);
            return this;
        }
    }

    /**
     * Group ids are the simple names of the implemented interfaces, written as plain strings.
     * Renaming or adding a group interface does not update this set, so it must be edited by hand
     * to stay in step.
     */
    private final static Set<String> PROPERTY_GROUPS;

    static {
        // Filled once when the class is initialised, before FACTORY further down, and never
        // changed afterwards.
        PROPERTY_GROUPS = new HashSet<>();
        PROPERTY_GROUPS.add("CommonPropertyGroup");
        PROPERTY_GROUPS.add("InlineLabelContainerPropertyGroup");
        PROPERTY_GROUPS.add("BackgroundBorderPropertyGroup");
        PROPERTY_GROUPS.add("AccessibilityPropertyGroup");
        PROPERTY_GROUPS.add("OverflowPropertyGroup");
        PROPERTY_GROUPS.add("VerticalAlignmentPropertyGroup");
    }

    /**
     * Exact, case-sensitive lookup. For example, "OverflowPropertyGroup" gives true and
     * "StretchPropertyGroup" gives false. A null id gives false because null is never added to the
     * HashSet.
     */
    public static boolean supportsPropertyGroup(String id) {
        return PROPERTY_GROUPS.contains(id);
    }

    /**
     * Gives the same answer as supportsPropertyGroup, through the instance so callers holding only
     * a Style can ask.
     */
    @Override
    public boolean isPropertyGroupSupported(String id) {
        return PROPERTY_GROUPS.contains(id);
    }

    /**
     * Matches by type alone, so subclasses of InlineLabelContainer are accepted too, and a null
     * argument gives false.
     */
    @Override
    public <T extends ContentElement> boolean isFor(T contentElement) {
        return contentElement instanceof InlineLabelContainer;
    }

    /**
     * Returns the inherited result unchanged.
     */
    @Override
    public Iterable<Style<?>> getChildElementsStyles() {
        return super.getChildElementsStyles();
    }

    /**
     * Re-declared with InlineLabelContainerStyleVariant as the element type, returning the
     * inherited result unchanged.
     */
    @Override
    public Iterable<InlineLabelContainerStyleVariant> getVariants() {
        return super.getVariants();
    }

    /**
     * Each getter reads the key its builder setter writes. An unset key yields whatever
     * getProperty returns, since no default is added here.
     */
    @Override
    public String getAdditionalCssClasses() {
        return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
    }

    @Override
    public InlineLabelPosition getPosition() {
        return getProperty(InlineLabelContainerProperties.POSITION);
    }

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

    @Override
    public RoleType getRole() {
        return getProperty(AccessibilityProperties.ROLE);
    }

    /**
     * Reads the overflow-group height, which holds an ElementSize. This is not the stretch-group
     * height used by image variants.
     */
    @Override
    public ElementSize getHeight() {
        return getProperty(OverflowProperties.HEIGHT);
    }

    @Override
    public VerticalOverflow getVerticalOverflow() {
        return getProperty(OverflowProperties.VERTICAL_OVERFLOW);
    }

    @Override
    public HorizontalOverflow getHorizontalOverflow() {
        return getProperty(OverflowProperties.HORIZONTAL_OVERFLOW);
    }

    @Override
    public Rotation getContentRotation() {
        return getProperty(OverflowProperties.CONTENT_ROTATION);
    }

    /**
     * Returns the Alignment stored by setVerticalAlignment from the VerticalAlignmentProperties
     * group.
     */
    @Override
    public Alignment getVerticalAlignment() {
        return getProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT);
    }

    /**
     * Returns a new, empty style of this exact type, matching Builder.createInstance, so the
     * superclass can obtain a concrete instance without naming this class.
     */
    @Override
    protected InlineLabelContainerStyle createInstance() {
        return new InlineLabelContainerStyle();
    }

    /**
     * One shared factory is enough, because BuilderFactory keeps no state.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * Private, so styles are created only through the Builder or createInstance.
     */
    private InlineLabelContainerStyle() {
    }

    /**
     * Does the same as FACTORY.builder(): it returns a new Builder over a fresh empty style.
     */
    public static Builder builder() {
        return new Builder();
    }
}
