/*
 * Defines the style of an attachment section as a typed view over generic property storage. Each
 * property getter reads one key, taken from one of six property-group constant classes, through
 * getProperty. The nested Builder writes the same keys through setProperty on the instance it is
 * building. Instances come only from the private constructor, which is reached through
 * createInstance or through a Builder from the static builder() or the shared FACTORY. One static
 * set of group names backs both group-support checks, so code holding only a group id string can
 * ask whether this style kind accepts that group.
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

/**
 * Holds the style properties of a {@link de.dorrevia.mtext.tonic.dom.AttachmentSection}.
 */
public class AttachmentSectionStyle extends AbstractSectionStyle<AttachmentSection>
        implements CommonPropertyGroup, SectionPropertyGroup, ResponsiveSectionPropertyGroup, StretchPropertyGroup,
        RegionPropertyGroup, AttachmentPropertyGroup {
    /**
     * Names of the property groups this style accepts, one for each group interface the class
     * implements. The set is filled once in the static block and only read afterwards, so a new
     * group interface also needs its name added here, or both support checks will report it as
     * unsupported.
     */
    private static final Set<String> PROPERTY_GROUPS = new HashSet<>();

    static {
        PROPERTY_GROUPS.add("CommonPropertyGroup");
        PROPERTY_GROUPS.add("SectionPropertyGroup");
        PROPERTY_GROUPS.add("ResponsiveSectionPropertyGroup");
        PROPERTY_GROUPS.add("StretchPropertyGroup");
        PROPERTY_GROUPS.add("RegionPropertyGroup");
        PROPERTY_GROUPS.add("AttachmentPropertyGroup");
    }

    /**
     * Matching is an exact, case-sensitive HashSet lookup, so "RegionPropertyGroup" gives true
     * while "regionPropertyGroup" or a null id gives false.
     */
    public static boolean supportsPropertyGroup(String groupId) {
        return PROPERTY_GROUPS.contains(groupId);
    }

    /**
     * Instance form of the same lookup for callers that hold a style object; because the set is
     * static, it gives the same answer for every instance.
     */
    public boolean isPropertyGroupSupported(String groupId) {
        return PROPERTY_GROUPS.contains(groupId);
    }

    /**
     * Accepts the element only when it is an AttachmentSection or a subclass of one, and
     * instanceof makes a null argument yield false instead of throwing.
     */
    public <T extends ContentElement> boolean isFor(T contentElement) {
        return contentElement instanceof AttachmentSection;
    }

    public Iterable<Style<?>> getChildElementsStyles() {
        return super.getChildElementsStyles();
    }

    /**
     * Delegates to the base class and exposes the result typed as this style's variant class, so
     * callers get the variant getters without casting.
     */
    public Iterable<AttachmentSectionStyleVariant> getVariants() {
        return super.getVariants();
    }

    /**
     * Like every property getter here, it returns what getProperty yields for the key, and the
     * key's constant class names the group it belongs to, here the common group.
     */
    public String getAdditionalCssClasses() {
        return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
    }

    public PageLayouts getPageLayouts() {
        return getProperty(SectionProperties.PAGE_LAYOUTS);
    }

    /**
     * Boxed return types such as Integer and Boolean let these getters hand back null, so callers
     * should not unbox the result blindly.
     */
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

    public String getRegionRef() {
        return getProperty(RegionProperties.REGION_REF);
    }

    public Region getRegion() {
        return getProperty(RegionProperties.REGION);
    }

    /**
     * Reads the single key of the attachment group, which the variant class also offers.
     */
    public Boolean getOriginalPageSizes() {
        return getProperty(AttachmentProperties.ORIGINAL_PAGE_SIZES);
    }

    /**
     * Lets base-class code obtain a fresh, empty instance of this exact type through the private
     * constructor.
     */
    protected AttachmentSectionStyle createInstance() {
        return new AttachmentSectionStyle();
    }

    /**
     * Private, so instances come only from createInstance and the nested Builder, which can call
     * it because it is a member of this class.
     */
    private AttachmentSectionStyle() {
    }

    /**
     * Fluent builder in which every setter stores one value under the same key the matching getter
     * reads and then returns this. For example,
     * builder().setPageNumberStart(1).setDuplexMode(mode) fills two section-group keys on one
     * instance.
     */
    public static class Builder extends AbstractStyle.Builder<AttachmentSectionStyle, Builder, AttachmentSection> {
        protected AttachmentSectionStyle createInstance() {
            return new AttachmentSectionStyle();
        }

        public Builder setAdditionalCssClasses(String value) {
            getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
            return this;
        }

        public Builder setPageLayouts(PageLayouts value) {
            getBuiltInstance().setProperty(SectionProperties.PAGE_LAYOUTS, value);
            return this;
        }

        /**
         * Takes boxed values, so null can be passed; what happens then depends on the inherited
         * setProperty.
         */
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

        public Builder setOriginalPageSizes(Boolean value) {
            getBuiltInstance().setProperty(AttachmentProperties.ORIGINAL_PAGE_SIZES, value);
            return this;
        }

    }

    /**
     * Factory form of the static builder() method for code that receives a factory object instead
     * of naming the class.
     */
    public static class BuilderFactory extends AbstractStyle.BuilderFactory<AttachmentSectionStyle, Builder, AttachmentSection> {
        public Builder builder() {
            return new Builder();
        }

    }

    /**
     * Each call returns a new Builder, so separate builds never share a builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Shared factory instance whose builder() also returns a new Builder on each call.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();
}
