package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;

/**
 * Variant of a RowStyle that carries only background/border and content-flow properties. It has no
 * setter for additional CSS classes or page-break borders, because it implements neither of those
 * groups.
 */
public class RowStyleVariant extends AbstractStyleVariant<Row, RowStyle> implements BackgroundBorderPropertyGroup, ContentFlowPropertyGroup {

    /**
     * Unlike RowStyle's factory, this one needs the parent RowStyle, because every variant builder
     * is bound to a parent.
     */
    public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<RowStyleVariant, RowStyleVariant.Builder, Row, RowStyle> {

        public RowStyleVariant.Builder builder(RowStyle parent) {
            return new RowStyleVariant.Builder(parent);
        }

    }

    public static class Builder extends AbstractStyleVariant.Builder<RowStyleVariant, RowStyleVariant.Builder, Row, RowStyle> {
        /**
         * Package-private, so code outside this package must go through builder(parent) or
         * FACTORY.builder(parent). The parent is handed to the base builder unchanged.
         */
        Builder(RowStyle parent) {
            super(parent);
        }

        /**
         * Supplies the empty variant that the setters fill. As a nested class it can reach the
         * private constructor.
         */
        protected RowStyleVariant createInstance() {
            return new RowStyleVariant();
        }

        
        /**
         * Each setter writes into the instance from getBuiltInstance and returns this, so calls
         * can be chained.
         */
        public RowStyleVariant.Builder setBackgroundColor(Color value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
            return this;
        }
        
        public RowStyleVariant.Builder setMargin(Indents value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
            return this;
        }
        
        public RowStyleVariant.Builder setPadding(Indents value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
            return this;
        }
        
        public RowStyleVariant.Builder setBorder(Borders value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
            return this;
        }
        
        public RowStyleVariant.Builder setSpaceBefore(Spacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
            return this;
        }
        
        public RowStyleVariant.Builder setSpaceAfter(Spacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
            return this;
        }
        
        public RowStyleVariant.Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
            return this;
        }
        
        /**
         * A boxed Boolean, so null can be passed as well as true and false.
         */
        public RowStyleVariant.Builder setKeepWithNext(Boolean value) {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_NEXT, value);
            return this;
        }
        
        public RowStyleVariant.Builder setKeepWithPrevious(Boolean value) {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS, value);
            return this;
        }
        
        public RowStyleVariant.Builder setKeepTogether(Boolean value) {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_TOGETHER, value);
            return this;
        }
        
        public RowStyleVariant.Builder setBreakBefore(BreakType value) {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
            return this;
        }
        
        public RowStyleVariant.Builder setBreakAfter(BreakType value) {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
            return this;
        }
        
        public RowStyleVariant.Builder setVerticalPosition(AlignmentInParent value) {
            getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
            return this;
        }
        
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
     * Returns a new, empty variant. No properties are copied from this one.
     */
    protected RowStyleVariant createInstance() {
        return new RowStyleVariant();
    }

    /**
     * Private, so variants are created only by the nested Builder and by createInstance.
     */
    private RowStyleVariant() {
    }

    /**
     * Shared factory that holds no state. The parent is supplied per builder(parent) call and is
     * not held here.
     */
    public static final RowStyleVariant.BuilderFactory FACTORY = new RowStyleVariant.BuilderFactory();

    /**
     * Same as FACTORY.builder(parent). Each call returns a new Builder bound to the given parent.
     */
    public static RowStyleVariant.Builder builder(RowStyle parent) {
        return new RowStyleVariant.Builder(parent);
    }

}
