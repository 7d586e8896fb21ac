package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;

import java.util.HashSet;
import java.util.Set;

/**
 * Style for Row elements that combines the common, background/border, page-break border and
 * content-flow property groups. Instances are built only through Builder, because the constructor
 * is private.
 */
public class RowStyle extends AbstractStyle<Row> implements CommonPropertyGroup, BackgroundBorderPropertyGroup, PageBreakBorderPropertyGroup, ContentFlowPropertyGroup {

    public static class BuilderFactory extends AbstractStyle.BuilderFactory<RowStyle, RowStyle.Builder, Row> {

        public RowStyle.Builder builder() {
            return new RowStyle.Builder();
        }

    }

    /**
     * Each setter writes straight into the instance held by the base builder and returns this, so
     * calls can be chained. Setting the same property twice goes through setProperty both times,
     * and the later call is the one made last.
     */
    public static class Builder extends AbstractStyle.Builder<RowStyle, RowStyle.Builder, Row> {

        /**
         * Called by the base builder to obtain the instance the setters fill. As a nested class it
         * can reach the private constructor.
         */
        protected RowStyle createInstance() {
            return new RowStyle();
        }

        
        public RowStyle.Builder setAdditionalCssClasses(String value) {
            getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
            return this;
        }
        
        public RowStyle.Builder setBackgroundColor(Color value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
            return this;
        }
        
        public RowStyle.Builder setMargin(Indents value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
            return this;
        }
        
        public RowStyle.Builder setPadding(Indents value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
            return this;
        }
        
        public RowStyle.Builder setBorder(Borders value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
            return this;
        }
        
        public RowStyle.Builder setSpaceBefore(Spacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
            return this;
        }
        
        public RowStyle.Builder setSpaceAfter(Spacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
            return this;
        }
        
        public RowStyle.Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
            return this;
        }
        
        /**
         * Page-break border settings exist only on RowStyle. RowStyleVariant does not implement
         * PageBreakBorderPropertyGroup and has no such setter.
         */
        public RowStyle.Builder setTopBorderAtPageBreak(LineStyle value) {
            getBuiltInstance().setProperty(PageBreakBorderProperties.TOP_BORDER_AT_PAGE_BREAK, value);
            return this;
        }
        
        public RowStyle.Builder setBottomBorderAtPageBreak(LineStyle value) {
            getBuiltInstance().setProperty(PageBreakBorderProperties.BOTTOM_BORDER_AT_PAGE_BREAK, value);
            return this;
        }
        
        /**
         * A boxed Boolean, so null can be passed as well as true and false.
         */
        public RowStyle.Builder setKeepWithNext(Boolean value) {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_NEXT, value);
            return this;
        }
        
        public RowStyle.Builder setKeepWithPrevious(Boolean value) {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS, value);
            return this;
        }
        
        public RowStyle.Builder setKeepTogether(Boolean value) {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_TOGETHER, value);
            return this;
        }
        
        public RowStyle.Builder setBreakBefore(BreakType value) {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
            return this;
        }
        
        public RowStyle.Builder setBreakAfter(BreakType value) {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
            return this;
        }
        
        public RowStyle.Builder setVerticalPosition(AlignmentInParent value) {
            getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
            return this;
        }
        
    }

    /**
     * Names of the property groups this style accepts. They are the simple names of the group
     * interfaces in the implements clause and must be kept in step with it. A group added there
     * but not here is reported as unsupported. Matching is exact and case-sensitive, so
     * "commonPropertyGroup" does not match.
     */
    private static final Set<String> PROPERTY_GROUPS  = new HashSet<>();
    static {
        PROPERTY_GROUPS.add("CommonPropertyGroup");
        PROPERTY_GROUPS.add("BackgroundBorderPropertyGroup");
        PROPERTY_GROUPS.add("PageBreakBorderPropertyGroup");
        PROPERTY_GROUPS.add("ContentFlowPropertyGroup");
    }

    /**
     * Lets callers check a group by name before any RowStyle exists. It gives the same answer as
     * isPropertyGroupSupported. A null or unknown id returns false, because HashSet.contains only
     * matches stored entries.
     */
    public static boolean supportsPropertyGroup(String groupId) {
        return PROPERTY_GROUPS.contains(groupId);
    }

    /**
     * Must use the same set as the static supportsPropertyGroup, so that the static and instance
     * checks never disagree.
     */
    @Override
    public boolean isPropertyGroupSupported(String groupId) {
        return PROPERTY_GROUPS.contains(groupId);
    }

    /**
     * True for Row and any subclass of Row. A null element gives false, because instanceof is
     * false for null.
     */
    @Override
    public <T extends ContentElement> boolean isFor(T contentElement) {
        return contentElement instanceof Row;
    }

    @Override
    public Iterable<Style<?>> getChildElementsStyles() {
        return super.getChildElementsStyles();
    }

    /**
     * Narrows the declared element type, so callers get RowStyleVariant values without casting.
     * This compiles only while the inherited getVariants returns a type assignable to
     * Iterable<RowStyleVariant>.
     */
    @Override
    public Iterable<RowStyleVariant> getVariants() {
        return super.getVariants();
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
     * Simple background color of the row. Set to 'transparent' for no background.
     */
    @Override
    public Color getBackgroundColor() {
        return getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
    }

    /**
     * This specifies the distance to the borders of the surrounding area. If space is available, margins will be handled like space before, if
     * the element is not on top of the surrounding area. Same for margins behind the element if the element is not at the bottom. All-pages-frames
     * will explicitly ignore margins at top or bottom if the frame will be placed with a 'bottom' or 'top' alignment.
     */
    @Override
    public Indents getMargin() {
        return getProperty(BackgroundBorderProperties.MARGIN);
    }

    /**
     * This specifies the distance from the border of the frame to the content area. The background color, if any, will be painted between the borders
     * and the element area.
     */
    @Override
    public Indents getPadding() {
        return getProperty(BackgroundBorderProperties.PADDING);
    }

    /**
     * Border line around the frame, each side specified individually. The border 'widths' will reserve space inside the element. This space is
     * not affected by the 'padding'.
     */
    @Override
    public Borders getBorder() {
        return getProperty(BackgroundBorderProperties.BORDER);
    }

    /**
     * If space is available, this specifies the distance between the start of the frame and the start of the content of the frame.
     */
    @Override
    public Spacing getSpaceBefore() {
        return getProperty(BackgroundBorderProperties.SPACE_BEFORE);
    }

    /**
     * If space is available, this specifies the distance from the end of the content to the end of the frame.
     */
    @Override
    public Spacing getSpaceAfter() {
        return getProperty(BackgroundBorderProperties.SPACE_AFTER);
    }

    /**
     * The background color of this element. Usually the background color will be placed directly behind this element and it will behind
     * spacing before and after. Using 'separate' will place the background color separate from this element. This may be required
     * for group labels of fields which may be longer than the overall line area they belong to.
     */
    @Override
    public BackgroundThroughSpacing getBackgroundThroughSpacing() {
        return getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
    }

    /**
     * The border line style for the top of the frame (page-frames) or section (block-frames) at a page-break. The border color or width
     * will not be affected by this value.
     */
    @Override
    public LineStyle getTopBorderAtPageBreak() {
        return getProperty(PageBreakBorderProperties.TOP_BORDER_AT_PAGE_BREAK);
    }

    /**
     * The border line style for the bottom of the frame (page-frames) or section (block-frames) at a page-break. The border color or width
     * will not be affected by this value.
     */
    @Override
    public LineStyle getBottomBorderAtPageBreak() {
        return getProperty(PageBreakBorderProperties.BOTTOM_BORDER_AT_PAGE_BREAK);
    }

    /**
     * Keeps this element together with the next element in tables and add multi column layouts. The behavior is comparable to
     * how XSL FO treats the 'keep-with-next' setting.
     */
    @Override
    public Boolean getKeepWithNext() {
        return getProperty(ContentFlowProperties.KEEP_WITH_NEXT);
    }

    /**
     * Keeps this element together with the previous element in tables and add multi column layouts. The behavior is comparable to
     * how XSL FO treats the 'keep-with-previous' setting.
     */
    @Override
    public Boolean getKeepWithPrevious() {
        return getProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS);
    }

    /**
     * Tries to keep the element as a whole either on the current column/page or the whole element on the next column/page. If the
     * row is longer than one page and this flag is enabled, then the row will expand over the current page. It won't
     * be moved as a whole to the next page. It is usually not possible to use this mechanism for newspaper layouts (where
     * the text flows down one column and continues in the next column). Tables for example one row per paragraph, then the text
     * will be flow through all columns and no individual row will be placed in a column.
     */
    @Override
    public Boolean getKeepTogether() {
        return getProperty(ContentFlowProperties.KEEP_TOGETHER);
    }

    /**
     * Value indicating whether a break is necessary/forced before the row. This either relies on simple 'page' and 'column' numbering or series breaks.
     * Series breaks will trigger MTEXT's paging mechanism and thus has a much more powerful mechanism than the 'break' variant which may be
     * sufficient in simpler cases and this helps understanding when MTEXT's paging (odd) counter will apply.
     */
    @Override
    public BreakType getBreakBefore() {
        return getProperty(ContentFlowProperties.BREAK_BEFORE);
    }

    /**
     * Value indicating whether a break is necessary/forced after the row. This either relies on simple 'page' and 'column' numbering or series breaks.
     * Series breaks will trigger MTEXT's paging mechanism and thus has a much more powerful mechanism than the 'break' variant which may be
     * sufficient in simpler cases and this helps understanding when MTEXT's paging (odd) counter will apply.
     */
    @Override
    public BreakType getBreakAfter() {
        return getProperty(ContentFlowProperties.BREAK_AFTER);
    }

    /**
     * Vertical position of the element in the parent element if the parent is larger i.e. if there is additional space for moving the element.
     */
    @Override
    public AlignmentInParent getVerticalPosition() {
        return getProperty(ContentFlowProperties.VERTICAL_POSITION);
    }

    /**
     * Returns a new, empty RowStyle. No properties of this instance are carried over.
     */
    protected RowStyle createInstance() {
        return new RowStyle();
    }

    /**
     * Private, so RowStyle objects come only from the nested Builder and from createInstance.
     */
    private RowStyle() {
    }

    /**
     * One shared factory. It holds no state, and every builder() call on it yields a fresh
     * Builder.
     */
    public static final RowStyle.BuilderFactory FACTORY = new RowStyle.BuilderFactory();

    /**
     * Equivalent to FACTORY.builder(). Each call starts a separate Builder over a separate
     * RowStyle.
     */
    public static RowStyle.Builder builder() {
        return new RowStyle.Builder();
    }

}
