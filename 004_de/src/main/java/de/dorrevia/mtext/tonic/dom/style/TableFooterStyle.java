/*
 * Defines the style applied to table footer elements. A Builder, obtained from the static
 * builder() or from FACTORY, creates an empty TableFooterStyle and stores each value under a key
 * from CommonProperties or BackgroundBorderProperties; each getter reads the same key back. A
 * static set lists the two property group ids the class supports, and both the static and the
 * instance support checks consult it. Variants and child styles come from the superclass.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;

import java.util.HashSet;
import java.util.Set;

/**
 * Style definition which can be applied to TableFooter content elements.
 */
public class TableFooterStyle extends AbstractTableFooterStyle implements CommonPropertyGroup, BackgroundBorderPropertyGroup {
    /**
     * Factory form of the static builder() method, so generic code holding only an
     * AbstractStyle.BuilderFactory can start a TableFooterStyle build.
     */
    public static class BuilderFactory extends AbstractStyle.BuilderFactory<TableFooterStyle, Builder, TableFooter> {
        public BuilderFactory() {
        }

        /**
         * Each call returns a new Builder, so separate builds never share a style instance.
         */
        public TableFooterStyle.Builder builder() {
            return new TableFooterStyle.Builder();
        }
    }

    /**
     * Setters write straight into the instance returned by getBuiltInstance(), so a value is
     * stored as soon as it is set; setting the same property twice keeps the later value.
     */
    public static class Builder extends AbstractStyle.Builder<TableFooterStyle, Builder, TableFooter> {
        /**
         * Supplies the empty instance the inherited builder fills; as a nested class it may call
         * the private constructor.
         */
        protected TableFooterStyle createInstance() {
            return new TableFooterStyle();
        }

        /**
         * The only setter from the common group; the others here write background and border keys,
         * matching the two group ids registered in the static block.
         */
        public TableFooterStyle.Builder setAdditionalCssClasses(String setValue) {
            this.getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, setValue);
            return this;
        }

        public TableFooterStyle.Builder setBackgroundColor(Color setValue) {
            this.getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, setValue);
            return this;
        }

        public TableFooterStyle.Builder setMargin(Indents setValue) {
            this.getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, setValue);
            return this;
        }

        public TableFooterStyle.Builder setPadding(Indents setValue) {
            this.getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, setValue);
            return this;
        }

        public TableFooterStyle.Builder setBorder(Borders setValue) {
            this.getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, setValue);
            return this;
        }

        public TableFooterStyle.Builder setSpaceBefore(Spacing setValue) {
            this.getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, setValue);
            return this;
        }

        public TableFooterStyle.Builder setSpaceAfter(Spacing setValue) {
            this.getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, setValue);
            return this;
        }

        /**
         * Each setter returns this builder, so calls can be chained.
         */
        public TableFooterStyle.Builder setBackgroundThroughSpacing(BackgroundThroughSpacing setValue) {
            this.getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, setValue);
            return this;
        }
    }

    /**
     * Holds the group ids this style accepts; filled once in the static block and never changed
     * afterwards by this class.
     */
    private static final Set<String> PROPERTY_GROUPS = new HashSet();
    /**
     * Assigned in the static block only after PROPERTY_GROUPS has been filled.
     */
    public static final BuilderFactory FACTORY;

    /**
     * Exact, case-sensitive lookup: "BackgroundBorderPropertyGroup" gives true, while
     * "backgroundBorderPropertyGroup" or null gives false.
     */
    public static boolean supportsPropertyGroup(String groupId) {
        return PROPERTY_GROUPS.contains(groupId);
    }

    /**
     * Instance form of the same lookup; the answer never depends on this object's state.
     */
    public boolean isPropertyGroupSupported(String propertyGroupId) {
        return PROPERTY_GROUPS.contains(propertyGroupId);
    }

    /**
     * Matches by runtime type only; a null element gives false, because instanceof is false for
     * null.
     */
    public <T extends ContentElement> boolean isFor(T element) {
        return element instanceof TableFooter;
    }

    public Iterable<Style<?>> getChildElementsStyles() {
        return super.getChildElementsStyles();
    }

    /**
     * Returns the superclass's variants typed as TableFooterStyleVariant.
     */
    public Iterable<TableFooterStyleVariant> getVariants() {
        return super.getVariants();
    }

    /**
     * Reads the value under the same key its Builder setter writes, so a property that was never
     * set comes back as whatever getProperty yields for a missing key.
     */
    public String getAdditionalCssClasses() {
        return this.getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
    }

    public Color getBackgroundColor() {
        return this.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
    }

    public Indents getMargin() {
        return this.getProperty(BackgroundBorderProperties.MARGIN);
    }

    public Indents getPadding() {
        return this.getProperty(BackgroundBorderProperties.PADDING);
    }

    public Borders getBorder() {
        return this.getProperty(BackgroundBorderProperties.BORDER);
    }

    public Spacing getSpaceBefore() {
        return this.getProperty(BackgroundBorderProperties.SPACE_BEFORE);
    }

    public Spacing getSpaceAfter() {
        return this.getProperty(BackgroundBorderProperties.SPACE_AFTER);
    }

    public BackgroundThroughSpacing getBackgroundThroughSpacing() {
        return this.getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
    }

    /**
     * Gives the superclass a fresh, empty instance of this exact type.
     */
    protected TableFooterStyle createInstance() {
        return new TableFooterStyle();
    }

    /**
     * Private, so instances come only from this class's own code, such as the Builder or
     * createInstance.
     */
    private TableFooterStyle() {
    }

    public static TableFooterStyle.Builder builder() {
        return new TableFooterStyle.Builder();
    }

    static {
        // The strings must match the ids callers pass to the support checks; a group left out here
        // makes both checks report it as unsupported.
        PROPERTY_GROUPS.add("CommonPropertyGroup");
        PROPERTY_GROUPS.add("BackgroundBorderPropertyGroup");
        FACTORY = new BuilderFactory();
    }
}
