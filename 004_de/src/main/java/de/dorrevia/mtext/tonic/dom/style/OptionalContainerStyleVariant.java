/*
 * Defines a style variant for OptionalContainer elements whose values are stored under property
 * keys drawn from seven property groups. A Builder is bound to a parent OptionalContainerStyle and
 * can be obtained from the static builder method or from FACTORY. Each builder setter writes one
 * key on the variant being built through setProperty, and the matching getter reads that same key
 * back through getProperty. A setter and its getter must therefore name the same constant, or a
 * value written by the builder can't be read back. The constructor is private, so new variants
 * come only from the two createInstance methods.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.VerticalAlignmentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.VerticalAlignmentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;

/**
 * Implements seven property-group interfaces; the getters further down supply their accessors, one
 * getter per key the Builder can set.
 */
public class OptionalContainerStyleVariant
		extends AbstractStyleVariant<OptionalContainer, OptionalContainerStyle>
		implements BackgroundBorderPropertyGroup, ContentFlowPropertyGroup, ColumnPropertyGroup, AccessibilityPropertyGroup, OverflowPropertyGroup, VerticalAlignmentPropertyGroup, HorizontalPositionPropertyGroup {
	/**
	 * Lets code that holds only a parent style get a typed Builder; it does the same as the static
	 * builder method at the end of the class.
	 */
	public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<OptionalContainerStyleVariant, OptionalContainerStyleVariant.Builder, OptionalContainer, OptionalContainerStyle> {

		@Override
		public OptionalContainerStyleVariant.Builder builder(OptionalContainerStyle parent) {
			return new OptionalContainerStyleVariant.Builder(parent);
		}
	}

	public static class Builder extends AbstractStyleVariant.Builder<OptionalContainerStyleVariant, OptionalContainerStyleVariant.Builder, OptionalContainer, OptionalContainerStyle> {
		/**
		 * The constructor is package-private, so code outside this package gets a Builder through
		 * the static builder method or through FACTORY. The parent style is handed unchanged to
		 * the base builder.
		 */
		Builder(OptionalContainerStyle parent) {
			super(parent);
		}

		/**
		 * The nested class can call the variant's private constructor, so the builder creates its
		 * variant here rather than the base class doing it.
		 */
		@Override
		protected OptionalContainerStyleVariant createInstance() {
			return new OptionalContainerStyleVariant();
		}

		/**
		 * Each setter writes a single key on the variant being built and returns this, so calls
		 * can be chained. Calling the same setter again writes the same key again.
		 */
		public OptionalContainerStyleVariant.Builder setBackgroundColor(Color value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
			return this;
		}

		public OptionalContainerStyleVariant.Builder setMargin(Indents value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
			return this;
		}

		public OptionalContainerStyleVariant.Builder setPadding(Indents value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
			return this;
		}

		public OptionalContainerStyleVariant.Builder setBorder(Borders value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
			return this;
		}

		public OptionalContainerStyleVariant.Builder setSpaceBefore(Spacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
			return this;
		}

		public OptionalContainerStyleVariant.Builder setSpaceAfter(Spacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
			return this;
		}

		/**
		 * The key belongs to BackgroundBorderProperties, like the other six setters above, which
		 * matches the BackgroundBorderPropertyGroup getter.
		 */
		public OptionalContainerStyleVariant.Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
			return this;
		}

		/**
		 * Takes a boxed Boolean, so a null reaches setProperty unchanged; the same applies to
		 * setKeepWithPrevious and setKeepTogether.
		 */
		public OptionalContainerStyleVariant.Builder setKeepWithNext(Boolean value) {
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_NEXT, value);
			return this;
		}

		public OptionalContainerStyleVariant.Builder setKeepWithPrevious(Boolean value) {
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS, value);
			return this;
		}

		public OptionalContainerStyleVariant.Builder setKeepTogether(Boolean value) {
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_TOGETHER, value);
			return this;
		}

		public OptionalContainerStyleVariant.Builder setBreakBefore(BreakType value) {
			getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
			return this;
		}

		public OptionalContainerStyleVariant.Builder setBreakAfter(BreakType value) {
			getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
			return this;
		}

		/**
		 * Stored under ContentFlowProperties, not VerticalAlignmentProperties. It is a separate
		 * key from setVerticalAlignment, which takes an Alignment rather than an
		 * AlignmentInParent.
		 */
		public OptionalContainerStyleVariant.Builder setVerticalPosition(AlignmentInParent value) {
			getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
			return this;
		}

		/**
		 * The only setter for ColumnProperties; getColumnsDefinition reads the same key.
		 */
		public OptionalContainerStyleVariant.Builder setColumnsDefinition(ColumnsDefinition value) {
			getBuiltInstance().setProperty(ColumnProperties.COLUMNS_DEFINITION, value);
			return this;
		}

		public OptionalContainerStyleVariant.Builder setRole(RoleType value) {
			getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
			return this;
		}

		/**
		 * Height is keyed in OverflowProperties, grouped with the two overflow settings and
		 * content rotation, not with the spacing settings.
		 */
		public OptionalContainerStyleVariant.Builder setHeight(ElementSize value) {
			getBuiltInstance().setProperty(OverflowProperties.HEIGHT, value);
			return this;
		}

		public OptionalContainerStyleVariant.Builder setVerticalOverflow(VerticalOverflow value) {
			getBuiltInstance().setProperty(OverflowProperties.VERTICAL_OVERFLOW, value);
			return this;
		}

		public OptionalContainerStyleVariant.Builder setHorizontalOverflow(HorizontalOverflow value) {
			getBuiltInstance().setProperty(OverflowProperties.HORIZONTAL_OVERFLOW, value);
			return this;
		}

		public OptionalContainerStyleVariant.Builder setContentRotation(Rotation value) {
			getBuiltInstance().setProperty(OverflowProperties.CONTENT_ROTATION, value);
			return this;
		}

		public OptionalContainerStyleVariant.Builder setVerticalAlignment(Alignment value) {
			getBuiltInstance().setProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT, value);
			return this;
		}

		/**
		 * Uses the same AlignmentInParent type as setVerticalPosition but a key in
		 * HorizontalPositionProperties, so the two positions are stored independently.
		 */
		public OptionalContainerStyleVariant.Builder setHorizontalPosition(AlignmentInParent value) {
			getBuiltInstance().setProperty(HorizontalPositionProperties.HORIZONTAL_POSITION, value);
			return this;
		}
	}

	/**
	 * Returns the value of the 'backgroundColor' property.
	 */
	@Override
	public Color getBackgroundColor() {
		// Reads BACKGROUND_COLOR, the key Builder.setBackgroundColor writes. If one of the two
		// constants is changed, the other must change with it.
		return getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
	}

	/**
	 * Returns the value of the 'margin' property.
	 */
	@Override
	public Indents getMargin() {
		return getProperty(BackgroundBorderProperties.MARGIN);
	}

	/**
	 * Returns the value of the 'padding' property.
	 */
	@Override
	public Indents getPadding() {
		return getProperty(BackgroundBorderProperties.PADDING);
	}

	/**
	 * Returns the value of the 'border' property.
	 */
	@Override
	public Borders getBorder() {
		return getProperty(BackgroundBorderProperties.BORDER);
	}

	/**
	 * Returns the value of the 'spaceBefore' property.
	 */
	@Override
	public Spacing getSpaceBefore() {
		return getProperty(BackgroundBorderProperties.SPACE_BEFORE);
	}

	/**
	 * Returns the value of the 'spaceAfter' property.
	 */
	@Override
	public Spacing getSpaceAfter() {
		return getProperty(BackgroundBorderProperties.SPACE_AFTER);
	}

	/**
	 * Returns the value of the 'backgroundThroughSpacing' property.
	 */
	@Override
	public BackgroundThroughSpacing getBackgroundThroughSpacing() {
		return getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
	}

	/**
	 * Returns the value of the 'keepWithNext' property.
	 */
	@Override
	public Boolean getKeepWithNext() {
		// Returns the boxed Boolean as stored, so callers unboxing it must handle null.
		return getProperty(ContentFlowProperties.KEEP_WITH_NEXT);
	}

	/**
	 * Returns the value of the 'keepWithPrevious' property.
	 */
	@Override
	public Boolean getKeepWithPrevious() {
		return getProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS);
	}

	/**
	 * Returns the value of the 'keepTogether' property.
	 */
	@Override
	public Boolean getKeepTogether() {
		return getProperty(ContentFlowProperties.KEEP_TOGETHER);
	}

	/**
	 * Returns the value of the 'breakBefore' property.
	 */
	@Override
	public BreakType getBreakBefore() {
		return getProperty(ContentFlowProperties.BREAK_BEFORE);
	}

	/**
	 * Returns the value of the 'breakAfter' property.
	 */
	@Override
	public BreakType getBreakAfter() {
		return getProperty(ContentFlowProperties.BREAK_AFTER);
	}

	/**
	 * Returns the value of the 'verticalPosition' property.
	 */
	@Override
	public AlignmentInParent getVerticalPosition() {
		// Reads the ContentFlowProperties key, matching setVerticalPosition; getHorizontalPosition
		// reads a different group's key.
		return getProperty(ContentFlowProperties.VERTICAL_POSITION);
	}

	/**
	 * Returns the value of the 'columnsDefinition' property.
	 */
	@Override
	public ColumnsDefinition getColumnsDefinition() {
		return getProperty(ColumnProperties.COLUMNS_DEFINITION);
	}

	/**
	 * Returns the value of the 'role' property.
	 */
	@Override
	public RoleType getRole() {
		return getProperty(AccessibilityProperties.ROLE);
	}

	/**
	 * Returns the value of the 'height' property.
	 */
	@Override
	public ElementSize getHeight() {
		// Reads OverflowProperties.HEIGHT, the same group as the overflow getters below.
		return getProperty(OverflowProperties.HEIGHT);
	}

	/**
	 * Returns the value of the 'verticalOverflow' property.
	 */
	@Override
	public VerticalOverflow getVerticalOverflow() {
		return getProperty(OverflowProperties.VERTICAL_OVERFLOW);
	}

	/**
	 * Returns the value of the 'horizontalOverflow' property.
	 */
	@Override
	public HorizontalOverflow getHorizontalOverflow() {
		return getProperty(OverflowProperties.HORIZONTAL_OVERFLOW);
	}

	/**
	 * Returns the value of the 'contentRotation' property.
	 */
	@Override
	public Rotation getContentRotation() {
		return getProperty(OverflowProperties.CONTENT_ROTATION);
	}

	/**
	 * Returns the value of the 'verticalAlignment' property.
	 */
	@Override
	public Alignment getVerticalAlignment() {
		return getProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT);
	}

	/**
	 * Returns the value of the 'horizontalPosition' property.
	 */
	@Override
	public AlignmentInParent getHorizontalPosition() {
		return getProperty(HorizontalPositionProperties.HORIZONTAL_POSITION);
	}

	/**
	 * A second way to create a variant, apart from the builder's createInstance. Both go through
	 * the private constructor and return an empty variant.
	 */
	@Override
	protected OptionalContainerStyleVariant createInstance() {
		return new OptionalContainerStyleVariant();
	}

	/**
	 * One factory object for all callers; it holds no fields, so sharing it carries no state
	 * between builders.
	 */
	public static final OptionalContainerStyleVariant.BuilderFactory FACTORY = new OptionalContainerStyleVariant.BuilderFactory();

	/**
	 * Private, so outside code cannot create a variant directly.
	 */
	private OptionalContainerStyleVariant() {
	}

	/**
	 * Gives the same result as FACTORY.builder(parent): a new Builder bound to the given parent.
	 */
	public static OptionalContainerStyleVariant.Builder builder(OptionalContainerStyle parent) {
		return new OptionalContainerStyleVariant.Builder(parent);
	}
}
