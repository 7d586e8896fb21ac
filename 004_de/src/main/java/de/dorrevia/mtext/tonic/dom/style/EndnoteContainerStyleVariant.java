/*
 * Defines a style variant for endnote containers, which holds values keyed by property constants
 * from seven property groups and exposes one typed getter per key. Values are written only through
 * the nested Builder. Each Builder setter calls setProperty on the instance from getBuiltInstance,
 * then returns the builder so calls can be chained. Getters read the same keys back through the
 * inherited getProperty. The constructor is private, so callers reach a new variant through the
 * static builder method or FACTORY, both of which bind a Builder to a parent
 * EndnoteContainerStyle.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.EndnoteContainer;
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
 * Each implemented group interface is satisfied by getters that read exactly one constant from the
 * matching properties class, so adding a group means adding its interface here, its getters below
 * and its setters in Builder.
 */
public class EndnoteContainerStyleVariant 
	extends AbstractStyleVariant<EndnoteContainer, EndnoteContainerStyle>
	implements BackgroundBorderPropertyGroup, 
			   ContentFlowPropertyGroup,
			   ColumnPropertyGroup,
			   AccessibilityPropertyGroup,
			   OverflowPropertyGroup,
			   VerticalAlignmentPropertyGroup,
			   HorizontalPositionPropertyGroup {

	/**
	 * Gives generic code a way to obtain a Builder without calling the static method; its
	 * builder(parent) produces the same result as EndnoteContainerStyleVariant.builder(parent).
	 */
	public static class BuilderFactory 
		extends AbstractStyleVariant.BuilderFactory<
			EndnoteContainerStyleVariant, 
			EndnoteContainerStyleVariant.Builder, 
			EndnoteContainer,
			EndnoteContainerStyle
		> {

		@Override
		public EndnoteContainerStyleVariant.Builder builder(EndnoteContainerStyle parent) {
			return new EndnoteContainerStyleVariant.Builder(parent);
		}

	}

	/**
	 * The constructor is package-private, so code outside this package has to start from the
	 * static builder method or FACTORY rather than calling new.
	 */
	public static class Builder 
		extends AbstractStyleVariant.Builder<
			EndnoteContainerStyleVariant, 
			EndnoteContainerStyleVariant.Builder, 
			EndnoteContainer,
			EndnoteContainerStyle
		> {

		/**
		 * The parent style is handed to the base builder, which keeps it along with the instance
		 * being built.
		 */
		Builder(EndnoteContainerStyle parent) {
			super(parent);
		}

		/**
		 * Needed because the variant's constructor is private: only code nested in this class can
		 * call it, so the base builder depends on this override to get a concrete instance.
		 */
		@Override
		protected EndnoteContainerStyleVariant createInstance() { 
			return new EndnoteContainerStyleVariant(); 
		}

		/**
		 * All setters follow one pattern: write a single key on the instance under construction
		 * and return this. Because each setter writes a distinct key, the order of calls for
		 * different properties does not matter.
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
		 * The three keep flags take the Boolean wrapper type, matching the getters, rather than
		 * the primitive boolean.
		 */
		public Builder setKeepWithNext(Boolean value) {
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_NEXT, value);
			return this;
		}

		public Builder setKeepWithPrevious(Boolean value) {
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS, value);
			return this;
		}

		public Builder setKeepTogether(Boolean value) {
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_TOGETHER, value);
			return this;
		}

		public Builder setBreakBefore(BreakType value) {
			getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
			return this;
		}

		public Builder setBreakAfter(BreakType value) {
			getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
			return this;
		}

		/**
		 * Vertical position is stored under ContentFlowProperties, while horizontal position is
		 * stored under HorizontalPositionProperties. Both take AlignmentInParent, but their keys
		 * differ, so setting one never overwrites the other.
		 */
		public Builder setVerticalPosition(AlignmentInParent value) {
			getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
			return this;
		}

		public Builder setColumnsDefinition(ColumnsDefinition value) {
			getBuiltInstance().setProperty(ColumnProperties.COLUMNS_DEFINITION, value);
			return this;
		}

		public Builder setRole(RoleType value) {
			getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
			return this;
		}

		/**
		 * Height belongs to the overflow group here rather than a sizing group, so getHeight reads
		 * OverflowProperties.HEIGHT.
		 */
		public Builder setHeight(ElementSize value) {
			getBuiltInstance().setProperty(OverflowProperties.HEIGHT, value);
			return this;
		}

		public Builder setVerticalOverflow(VerticalOverflow value) {
			getBuiltInstance().setProperty(OverflowProperties.VERTICAL_OVERFLOW, value);
			return this;
		}

		public Builder setHorizontalOverflow(HorizontalOverflow value) {
			getBuiltInstance().setProperty(OverflowProperties.HORIZONTAL_OVERFLOW, value);
			return this;
		}

		public Builder setContentRotation(Rotation value) {
			getBuiltInstance().setProperty(OverflowProperties.CONTENT_ROTATION, value);
			return this;
		}

		/**
		 * Vertical alignment takes an Alignment and is a separate key from vertical position,
		 * which takes an AlignmentInParent.
		 */
		public Builder setVerticalAlignment(Alignment value) {
			getBuiltInstance().setProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT, value);
			return this;
		}

		public Builder setHorizontalPosition(AlignmentInParent value) {
			getBuiltInstance().setProperty(HorizontalPositionProperties.HORIZONTAL_POSITION, value);
			return this;
		}

	}	

	/* BackgroundBorderPropertyGroup */
	@Override
	public Color getBackgroundColor() { return getProperty(BackgroundBorderProperties.BACKGROUND_COLOR); }
	/**
	 * The getters return whatever getProperty yields for their key and do no conversion or
	 * defaulting in this class.
	 */
	@Override
	public Indents getMargin() { return getProperty(BackgroundBorderProperties.MARGIN); }
	@Override
	public Indents getPadding() { return getProperty(BackgroundBorderProperties.PADDING); }
	@Override
	public Borders getBorder() { return getProperty(BackgroundBorderProperties.BORDER); }
	@Override
	public Spacing getSpaceBefore() { return getProperty(BackgroundBorderProperties.SPACE_BEFORE); }
	@Override
	public Spacing getSpaceAfter() { return getProperty(BackgroundBorderProperties.SPACE_AFTER); }
	@Override
	public BackgroundThroughSpacing getBackgroundThroughSpacing() { return getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING); }

	/* ContentFlowPropertyGroup */
	@Override
	public Boolean getKeepWithNext() { return getProperty(ContentFlowProperties.KEEP_WITH_NEXT); }
	/**
	 * These return Boolean, so a caller that uses the result directly in a condition relies on
	 * auto-unboxing, which throws a NullPointerException if the stored value is null.
	 */
	@Override
	public Boolean getKeepWithPrevious() { return getProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS); }
	@Override
	public Boolean getKeepTogether() { return getProperty(ContentFlowProperties.KEEP_TOGETHER); }
	@Override
	public BreakType getBreakBefore() { return getProperty(ContentFlowProperties.BREAK_BEFORE); }
	@Override
	public BreakType getBreakAfter() { return getProperty(ContentFlowProperties.BREAK_AFTER); }
	/**
	 * Reads the ContentFlowProperties key written by setVerticalPosition, not the
	 * HorizontalPositionProperties key used by getHorizontalPosition.
	 */
	@Override
	public AlignmentInParent getVerticalPosition() { return getProperty(ContentFlowProperties.VERTICAL_POSITION); }

	/* ColumnPropertyGroup */
	@Override
	public ColumnsDefinition getColumnsDefinition() { return getProperty(ColumnProperties.COLUMNS_DEFINITION); }

	/* AccessibilityPropertyGroup */
	@Override
	public RoleType getRole() { return getProperty(AccessibilityProperties.ROLE); }

	/* OverflowPropertyGroup */
	@Override
	public ElementSize getHeight() { return getProperty(OverflowProperties.HEIGHT); }
	/**
	 * The overflow settings for each axis are stored under separate keys, so vertical and
	 * horizontal overflow are set and read independently.
	 */
	@Override
	public VerticalOverflow getVerticalOverflow() { return getProperty(OverflowProperties.VERTICAL_OVERFLOW); }
	@Override
	public HorizontalOverflow getHorizontalOverflow() { return getProperty(OverflowProperties.HORIZONTAL_OVERFLOW); }
	/**
	 * Content rotation sits with the overflow group and is read from
	 * OverflowProperties.CONTENT_ROTATION.
	 */
	@Override
	public Rotation getContentRotation() { return getProperty(OverflowProperties.CONTENT_ROTATION); }

	/* VerticalAlignmentPropertyGroup */
	@Override
	public Alignment getVerticalAlignment() { return getProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT); }

	/* HorizontalPositionPropertyGroup */
	@Override
	public AlignmentInParent getHorizontalPosition() { return getProperty(HorizontalPositionProperties.HORIZONTAL_POSITION); }

	/**
	 * The variant's own override of the base-class factory hook also calls the private
	 * constructor, in the same way as the Builder's createInstance.
	 */
	@Override
	protected EndnoteContainerStyleVariant createInstance() { return new EndnoteContainerStyleVariant(); }

	/**
	 * BuilderFactory has no fields, so a single shared instance can serve every caller.
	 */
	public static final EndnoteContainerStyleVariant.BuilderFactory FACTORY = new EndnoteContainerStyleVariant.BuilderFactory();

	/**
	 * Private, so new instances come only from the two createInstance overrides.
	 */
	private EndnoteContainerStyleVariant() { }

	/**
	 * A shortcut that yields the same kind of Builder as FACTORY.builder(parent), bound to the
	 * given parent style.
	 */
	public static EndnoteContainerStyleVariant.Builder builder(EndnoteContainerStyle parent) { 
		return new EndnoteContainerStyleVariant.Builder(parent);
	}

}
