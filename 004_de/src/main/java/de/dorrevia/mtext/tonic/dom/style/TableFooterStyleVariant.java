/*
 * Defines a variant of a table footer style that carries only background and border properties. A
 * Builder is always created with a parent TableFooterStyle, whether through the static
 * builder(parent) or through FACTORY. Its setters store values under BackgroundBorderProperties
 * keys, and the matching getters read those same keys back. The variant has no common-group setter
 * such as an additional CSS classes setter, so that property cannot be set through this Builder.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;

/**
 * Style variant which can be applied to TableFooter content elements.
 */
public class TableFooterStyleVariant extends AbstractStyleVariant<TableFooter, TableFooterStyle> implements BackgroundBorderPropertyGroup {
    /**
     * Factory form of builder(parent), for generic code that holds only an
     * AbstractStyleVariant.BuilderFactory.
     */
    public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<TableFooterStyleVariant, Builder, TableFooter, TableFooterStyle> {
        public BuilderFactory() {
        }

        /**
         * Each call creates a separate Builder bound to the given parent style.
         */
        public TableFooterStyleVariant.Builder builder(TableFooterStyle parent) {
            return new TableFooterStyleVariant.Builder(parent);
        }
    }

    /**
     * Setters write straight into the instance being built and return this builder for chaining;
     * setting a key twice keeps the later value.
     */
    public static class Builder extends AbstractStyleVariant.Builder<TableFooterStyleVariant, Builder, TableFooter, TableFooterStyle> {
        /**
         * Package-private, so code outside this package must go through builder(parent) or
         * FACTORY; the parent is passed on to the superclass builder.
         */
        Builder(TableFooterStyle parent) {
            super(parent);
        }

        /**
         * Supplies the empty variant the inherited builder fills; nested access allows the private
         * constructor.
         */
        protected TableFooterStyleVariant createInstance() {
            return new TableFooterStyleVariant();
        }

        /**
         * Stores the value under the key that getBackgroundColor reads.
         */
        public TableFooterStyleVariant.Builder setBackgroundColor(Color setValue) {
            this.getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, setValue);
            return this;
        }

        public TableFooterStyleVariant.Builder setMargin(Indents setValue) {
            this.getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, setValue);
            return this;
        }

        public TableFooterStyleVariant.Builder setPadding(Indents setValue) {
            this.getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, setValue);
            return this;
        }

        public TableFooterStyleVariant.Builder setBorder(Borders setValue) {
            this.getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, setValue);
            return this;
        }

        public TableFooterStyleVariant.Builder setSpaceBefore(Spacing setValue) {
            this.getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, setValue);
            return this;
        }

        public TableFooterStyleVariant.Builder setSpaceAfter(Spacing setValue) {
            this.getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, setValue);
            return this;
        }

        /**
         * Uses the same key constant as the getter of the same name, so a value written here is
         * the value read there.
         */
        public TableFooterStyleVariant.Builder setBackgroundThroughSpacing(BackgroundThroughSpacing setValue) {
            this.getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, setValue);
            return this;
        }
    }

    /**
     * Reads only this variant's own stored value.
     */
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
     * Gives the superclass a fresh, empty variant of this exact type.
     */
    protected TableFooterStyleVariant createInstance() {
        return new TableFooterStyleVariant();
    }

    /**
     * Ready once the class is initialised; it holds no state of its own.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * Private, so a variant cannot be built outside this class's own code, including its Builder.
     */
    private TableFooterStyleVariant() {
    }

    /**
     * A parent is required at creation, not set later.
     */
    public static TableFooterStyleVariant.Builder builder(TableFooterStyle parent) {
        return new TableFooterStyleVariant.Builder(parent);
    }
}
