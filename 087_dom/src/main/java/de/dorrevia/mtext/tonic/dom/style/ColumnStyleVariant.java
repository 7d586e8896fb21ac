/*
 * Typed get and set access for the background, border, spacing and column-width properties of a
 * table column style variant. The variant keeps its values in the generic property store it
 * inherits from AbstractStyleVariant. Each getter reads the value under one key from
 * BackgroundBorderProperties or TableColumnProperties. The matching Builder setter writes the
 * value under that same key into the instance the builder holds. Instances come into being only
 * through createInstance, either on the variant itself or on its Builder.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TableColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TableColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;

/**
 * Styles for {@link de.dorrevia.mtext.tonic.dom.Column} when used in context of a {@link StyleCollection}.
 */
public class ColumnStyleVariant extends AbstractStyleVariant<Column, ColumnStyle> implements BackgroundBorderPropertyGroup, TableColumnPropertyGroup {
	/**
	 * Each getter here returns whatever the inherited store holds under its
	 * BackgroundBorderProperties key, which is what satisfies BackgroundBorderPropertyGroup.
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
	 * Column width is read from the separate TableColumnProperties key set, which is what lets
	 * this class also implement TableColumnPropertyGroup.
	 */
	@Override
	public ColumnWidth getColumnWidth() {
		return getProperty(TableColumnProperties.COLUMN_WIDTH);
	}
	/**
	 * Supplies a new empty variant of this concrete type, which the generic base class cannot
	 * construct on its own.
	 */
	@Override
	protected ColumnStyleVariant createInstance() {
		return new ColumnStyleVariant();
	}
	
	/**
	 * Lets generic code get a Builder for a parent ColumnStyle without naming this class; it has
	 * no fields, so the single shared FACTORY instance is enough.
	 */
	public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<ColumnStyleVariant, ColumnStyleVariant.Builder, Column, ColumnStyle> {
		@Override
		public Builder builder(ColumnStyle parent) {
			return new ColumnStyleVariant.Builder(parent);
		}
	}	
	
	public static final BuilderFactory FACTORY = new BuilderFactory();

	/**
	 * Private, so instances come only from createInstance here or in the nested Builder.
	 */
	private ColumnStyleVariant() {
	};
	
	/**
	 * Same result as FACTORY.builder(parent).
	 */
	public static Builder builder(ColumnStyle parent) {
		return new Builder(parent);
	}
	
	public static class Builder extends AbstractStyleVariant.Builder<ColumnStyleVariant, ColumnStyleVariant.Builder, Column, ColumnStyle> {

		/**
		 * Package-private, so code outside the package obtains builders through builder(parent) or
		 * FACTORY.
		 */
		Builder(ColumnStyle parent) {
			super(parent);
		}
		
		@Override
		protected ColumnStyleVariant createInstance() {
			return new ColumnStyleVariant();
		}

		/**
		 * Every setter writes under the same key its matching getter reads and returns this, so
		 * calls chain, e.g. builder(parent).setPadding(p).setColumnWidth(w).
		 */
		public ColumnStyleVariant.Builder setBackgroundColor(Color value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
			return this;
		}
		public ColumnStyleVariant.Builder setMargin(Indents value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
			return this;
		}
		public ColumnStyleVariant.Builder setPadding(Indents value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
			return this;
		}
		public ColumnStyleVariant.Builder setBorder(Borders value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
			return this;
		}
		public ColumnStyleVariant.Builder setSpaceBefore(Spacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
			return this;
		}
		public ColumnStyleVariant.Builder setSpaceAfter(Spacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
			return this;
		}
		public ColumnStyleVariant.Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
			return this;
		}
		/**
		 * This is the only setter that writes a TableColumnProperties key rather than a
		 * BackgroundBorderProperties one.
		 */
		public ColumnStyleVariant.Builder setColumnWidth(ColumnWidth value) {
			getBuiltInstance().setProperty(TableColumnProperties.COLUMN_WIDTH, value);
			return this;
		}
	}
}
