package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ResponsiveSectionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ResponsiveSectionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SectionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SectionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;

import java.util.HashSet;
import java.util.Set;

/**
 * Style for Section elements with common, section and responsive-section property groups. It
 * extends AbstractSectionStyle, while its builder and factory use the AbstractStyle base types.
 */
public class SectionStyle extends AbstractSectionStyle<Section> implements CommonPropertyGroup, SectionPropertyGroup, ResponsiveSectionPropertyGroup {

    public static class BuilderFactory extends AbstractStyle.BuilderFactory<SectionStyle, SectionStyle.Builder, Section> {

        public SectionStyle.Builder builder() {
            return new SectionStyle.Builder();
        }

    }

    public static class Builder extends AbstractStyle.Builder<SectionStyle, SectionStyle.Builder, Section> {

        protected SectionStyle createInstance() {
            return new SectionStyle();
        }

        
        public SectionStyle.Builder setAdditionalCssClasses(String value) {
            getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
            return this;
        }
        
        public SectionStyle.Builder setPageLayouts(PageLayouts value) {
            getBuiltInstance().setProperty(SectionProperties.PAGE_LAYOUTS, value);
            return this;
        }
        
        /**
         * Per the getter's rule, -1 leaves the paging counter unadapted. Any other value restarts
         * the counter at that value. Integer is boxed, so null can also be passed.
         */
        public SectionStyle.Builder setPageNumberStart(Integer value) {
            getBuiltInstance().setProperty(SectionProperties.PAGE_NUMBER_START, value);
            return this;
        }
        
        public SectionStyle.Builder setPageSide(PageSide value) {
            getBuiltInstance().setProperty(SectionProperties.PAGE_SIDE, value);
            return this;
        }
        
        public SectionStyle.Builder setDuplexMode(DuplexMode value) {
            getBuiltInstance().setProperty(SectionProperties.DUPLEX_MODE, value);
            return this;
        }
        
        /**
         * Only true turns on the repetition of the last back page described on the getter. The
         * boxed Boolean also allows null.
         */
        public SectionStyle.Builder setEnforceLastBackPage(Boolean value) {
            getBuiltInstance().setProperty(SectionProperties.ENFORCE_LAST_BACK_PAGE, value);
            return this;
        }
        
        public SectionStyle.Builder setResponsiveLayoutRef(ResponsiveLayoutRef value) {
            getBuiltInstance().setProperty(ResponsiveSectionProperties.RESPONSIVE_LAYOUT_REF, value);
            return this;
        }
        
    }

    /**
     * Group names checked by supportsPropertyGroup and isPropertyGroupSupported. They must match
     * the simple names of the interfaces in the implements clause exactly. A null or unlisted id
     * gives false.
     */
    private static final Set<String> PROPERTY_GROUPS  = new HashSet<>();
    static {
        PROPERTY_GROUPS.add("CommonPropertyGroup");
        PROPERTY_GROUPS.add("SectionPropertyGroup");
        PROPERTY_GROUPS.add("ResponsiveSectionPropertyGroup");
    }

    /**
     * Static form of isPropertyGroupSupported, usable without a SectionStyle instance. It reads
     * the same set.
     */
    public static boolean supportsPropertyGroup(String groupId) {
        return PROPERTY_GROUPS.contains(groupId);
    }

    @Override
    public boolean isPropertyGroupSupported(String groupId) {
        return PROPERTY_GROUPS.contains(groupId);
    }

    /**
     * True only for Section and its subclasses. A null element gives false, because instanceof is
     * false for null.
     */
    @Override
    public <T extends ContentElement> boolean isFor(T contentElement) {
        return contentElement instanceof Section;
    }

    @Override
    public Iterable<Style<?>> getChildElementsStyles() {
        return super.getChildElementsStyles();
    }


    /**
     * List of additional CSS class names separated by a space character, e.g. "myclass other". During the HTML generation, each of these names
     * will be transformed to 'kwt-myclass' or 'kwt-other'.
     */
    @Override
    public String getAdditionalCssClasses() {
        return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
    }

    /**
     * List of matching page layouts, e.g. the content or a field/calculation can only be placed on page layout '2 - max_image'.
     */
    @Override
    public PageLayouts getPageLayouts() {
        return getProperty(SectionProperties.PAGE_LAYOUTS);
    }

    /**
     * If not -1, then the paging counter will be adapted to this new value.
     */
    @Override
    public Integer getPageNumberStart() {
        return getProperty(SectionProperties.PAGE_NUMBER_START);
    }

    /**
     * Value indicating if this section belong to the header (front) or footer (back) of a newspaper layout. Headers for example may include
     * cover pages, footers might have mailer pages.
     */
    @Override
    public PageSide getPageSide() {
        return getProperty(SectionProperties.PAGE_SIDE);
    }

    /**
     * This defines whether the section will change the paging counters by one or two steps.
     */
    @Override
    public DuplexMode getDuplexMode() {
        return getProperty(SectionProperties.DUPLEX_MODE);
    }

    /**
     * If set to true and the section would generate empty back pages, then the section will be updated and the last back page layout
     * will be repeated until all useless pages vanish. If all pages of a section are useless, then empty front/back pages may be
     * generated as well.
     */
    @Override
    public Boolean getEnforceLastBackPage() {
        return getProperty(SectionProperties.ENFORCE_LAST_BACK_PAGE);
    }

    /**
     * Reference to the layout description of the section-related paging areas. If not specified, then the default MTEXT layout will be used.
     */
    @Override
    public ResponsiveLayoutRef getResponsiveLayoutRef() {
        return getProperty(ResponsiveSectionProperties.RESPONSIVE_LAYOUT_REF);
    }

    /**
     * Returns a new, empty SectionStyle without copying this instance's properties.
     */
    protected SectionStyle createInstance() {
        return new SectionStyle();
    }

    /**
     * Private, so instances come only from the nested Builder and from createInstance.
     */
    private SectionStyle() {
    }

    public static final SectionStyle.BuilderFactory FACTORY = new SectionStyle.BuilderFactory();

    /**
     * Equivalent to FACTORY.builder(). Each call returns a separate Builder.
     */
    public static SectionStyle.Builder builder() {
        return new SectionStyle.Builder();
    }

}
