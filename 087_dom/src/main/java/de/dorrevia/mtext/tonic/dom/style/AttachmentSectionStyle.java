/*
 * Describes the style of an attachment section as a set of typed properties. Each getter reads one
 * key through getProperty, and each Builder setter writes that same key through setProperty on the
 * instance being built. The six property groups this style takes part in are kept by name in a
 * static set, which answers both the static and the instance check for group support. The
 * constructor is private, so new styles come only from the nested Builder (reached by builder() or
 * FACTORY) or from createInstance. Variants of this style are typed as
 * AttachmentSectionStyleVariant.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AttachmentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AttachmentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ResponsiveSectionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ResponsiveSectionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SectionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SectionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.util.HashSet;
import java.util.Set;

public class AttachmentSectionStyle extends AbstractSectionStyle<AttachmentSection> implements CommonPropertyGroup,
        SectionPropertyGroup, ResponsiveSectionPropertyGroup, StretchPropertyGroup, RegionPropertyGroup,
        AttachmentPropertyGroup {
    /**
     * Names of the supported property groups, matched as exact strings, with one entry for each of
     * the six group interfaces the class implements.
     */
    private static final Set<String> PROPERTY_GROUPS;

    static {
        // Filled once when the class loads and never changed by the shown code, so both lookup
        // methods always see the same six names.
        PROPERTY_GROUPS = new HashSet<>();
        PROPERTY_GROUPS.add("CommonPropertyGroup");
        PROPERTY_GROUPS.add("SectionPropertyGroup");
        PROPERTY_GROUPS.add("ResponsiveSectionPropertyGroup");
        PROPERTY_GROUPS.add("StretchPropertyGroup");
        PROPERTY_GROUPS.add("RegionPropertyGroup");
        PROPERTY_GROUPS.add("AttachmentPropertyGroup");
    }

    /**
     * Lets a caller test a group without an instance. Matching is exact and case-sensitive:
     * "StretchPropertyGroup" gives true, while "stretchPropertyGroup", null or a group not in the
     * set give false.
     */
    public static boolean supportsPropertyGroup(String groupId) {
        return PROPERTY_GROUPS.contains(groupId);
    }

    /**
     * Instance form of supportsPropertyGroup, reading the same set, so the two always agree.
     */
    @Override
    public boolean isPropertyGroupSupported(String groupId) {
        return PROPERTY_GROUPS.contains(groupId);
    }

    /**
     * Decides by runtime type only: any AttachmentSection, subclasses included, matches, while
     * null and every other ContentElement do not.
     */
    @Override
    public <T extends ContentElement> boolean isFor(T contentElement) {
        return contentElement instanceof AttachmentSection;
    }

    @Override
    public Iterable<Style<?>> getChildElementsStyles() {
        return super.getChildElementsStyles();
    }

    /**
     * Declares the element type as AttachmentSectionStyleVariant, and the value itself comes from
     * the superclass unchanged.
     */
    @Override
    public Iterable<AttachmentSectionStyleVariant> getVariants() {
        return super.getVariants();
    }

    /**
     * Each getter below returns the value stored under one property key, typed by that key, and
     * none of them computes or converts anything itself.
     */
    public String getAdditionalCssClasses() {
        return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
    }

    public PageLayouts getPageLayouts() {
        return getProperty(SectionProperties.PAGE_LAYOUTS);
    }

    public Integer getPageNumberStart() {
        return getProperty(SectionProperties.PAGE_NUMBER_START);
    }

    public PageSide getPageSide() {
        return getProperty(SectionProperties.PAGE_SIDE);
    }

    public DuplexMode getDuplexMode() {
        return getProperty(SectionProperties.DUPLEX_MODE);
    }

    public Boolean getEnforceLastBackPage() {
        return getProperty(SectionProperties.ENFORCE_LAST_BACK_PAGE);
    }

    public ResponsiveLayoutRef getResponsiveLayoutRef() {
        return getProperty(ResponsiveSectionProperties.RESPONSIVE_LAYOUT_REF);
    }

    /**
     * Stretch-group getters. The variant class exposes the same seven keys, reading them through
     * its own getProperty.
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
     * The region reference string and the Region value sit under two separate keys, and neither
     * getter falls back to the other.
     */
    public String getRegionRef() {
        return getProperty(RegionProperties.REGION_REF);
    }

    public Region getRegion() {
        return getProperty(RegionProperties.REGION);
    }

    /**
     * The only attachment-specific property, which is also exposed on the variant.
     */
    public Boolean getOriginalPageSizes() {
        return getProperty(AttachmentProperties.ORIGINAL_PAGE_SIZES);
    }

    /**
     * Supplies a new instance of this exact type to the superclass. The Builder has its own
     * createInstance that does the same.
     */
    @Override
    protected AttachmentSectionStyle createInstance() {
        return new AttachmentSectionStyle();
    }

    /**
     * Factory form of builder(). Each call returns a fresh Builder, so builders are not shared
     * between callers.
     */
    public static class BuilderFactory extends
            AbstractStyle.BuilderFactory<AttachmentSectionStyle, Builder, AttachmentSection> {
        @Override
        public Builder builder() {
            return new Builder();
        }
    }

    /**
     * Private, so code outside this class must go through builder(), FACTORY or createInstance.
     */
    private AttachmentSectionStyle() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * One shared factory, which holds no fields of its own.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * Fills one AttachmentSectionStyle reached through getBuiltInstance. The setters only write
     * properties and return this Builder, so calls chain, and repeating a setter calls setProperty
     * again with the later value.
     */
    public static class Builder extends
            AbstractStyle.Builder<AttachmentSectionStyle, Builder, AttachmentSection> {
        protected AttachmentSectionStyle createInstance() {
            return new AttachmentSectionStyle();
        }

        /**
         * Every setter writes its argument under the key the matching getter reads, then returns
         * this Builder. No setter checks its argument, so null is passed to setProperty as given.
         */
        public Builder setAdditionalCssClasses(String value) {
            getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
            return this;
        }

        public Builder setPageLayouts(PageLayouts value) {
            getBuiltInstance().setProperty(SectionProperties.PAGE_LAYOUTS, value);
            return this;
        }

        public Builder setPageNumberStart(Integer value) {
            getBuiltInstance().setProperty(SectionProperties.PAGE_NUMBER_START, value);
            return this;
        }

        public Builder setPageSide(PageSide value) {
            getBuiltInstance().setProperty(SectionProperties.PAGE_SIDE, value);
            return this;
        }

        public Builder setDuplexMode(DuplexMode value) {
            getBuiltInstance().setProperty(SectionProperties.DUPLEX_MODE, value);
            return this;
        }

        public Builder setEnforceLastBackPage(Boolean value) {
            getBuiltInstance().setProperty(SectionProperties.ENFORCE_LAST_BACK_PAGE, value);
            return this;
        }

        public Builder setResponsiveLayoutRef(ResponsiveLayoutRef value) {
            getBuiltInstance().setProperty(ResponsiveSectionProperties.RESPONSIVE_LAYOUT_REF, value);
            return this;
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

        public Builder setRegionRef(String value) {
            getBuiltInstance().setProperty(RegionProperties.REGION_REF, value);
            return this;
        }

        public Builder setRegion(Region value) {
            getBuiltInstance().setProperty(RegionProperties.REGION, value);
            return this;
        }

        /**
         * Like the other setters, this touches only the style being built, not any of its
         * variants.
         */
        public Builder setOriginalPageSizes(Boolean value) {
            getBuiltInstance().setProperty(AttachmentProperties.ORIGINAL_PAGE_SIZES, value);
            return this;
        }
    }
}
