/*
 * Defines a variant of a table style, built against a parent TableStyle that the builder passes on
 * to AbstractStyleVariant.Builder. It offers the same accessor and builder pattern as TableStyle,
 * but over six property groups instead of eight: the common group and the page-break border group
 * are left out. Getters read values by key through the inherited getProperty. Builder setters
 * write onto the instance from getBuiltInstance and return the builder for chaining. Instances
 * come only from createInstance, the static builder(parent) and FACTORY, since the constructor is
 * private.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;

/**
 * Six groups are implemented, so a variant has no accessor or setter for additional CSS classes or
 * page-break borders.
 */
public class TableStyleVariant extends AbstractStyleVariant<Table, TableStyle> implements
	BackgroundBorderPropertyGroup,
	ContentFlowPropertyGroup,
	OrphanWidowPropertyGroup,
	AccessibilityPropertyGroup,
	BidiPropertyGroup,
	HorizontalPositionPropertyGroup
{
	/**
	 * Each getter below reads by property key through the inherited getProperty; how an unset key
	 * resolves, and whether the parent is consulted, is decided in AbstractStyleVariant, not here.
	 */
	@Override
	public Color getBackgroundColor() {
		return this.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
	}

	@Override
	public Indents getMargin() {
		return this.getProperty(BackgroundBorderProperties.MARGIN);
	}

	@Override
	public Indents getPadding() {
		return this.getProperty(BackgroundBorderProperties.PADDING);
	}

	@Override
	public Borders getBorder() {
		return this.getProperty(BackgroundBorderProperties.BORDER);
	}

	@Override
	public Spacing getSpaceBefore() {
		return this.getProperty(BackgroundBorderProperties.SPACE_BEFORE);
	}

	@Override
	public Spacing getSpaceAfter() {
		return this.getProperty(BackgroundBorderProperties.SPACE_AFTER);
	}

	@Override
	public BackgroundThroughSpacing getBackgroundThroughSpacing() {
		return this.getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
	}

	/**
	 * Returned as a boxed Boolean, so unboxing the result directly fails if getProperty yields
	 * null.
	 */
	@Override
	public Boolean getKeepWithNext() {
		return this.getProperty(ContentFlowProperties.KEEP_WITH_NEXT);
	}

	@Override
	public Boolean getKeepWithPrevious() {
		return this.getProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS);
	}

	@Override
	public Boolean getKeepTogether() {
		return this.getProperty(ContentFlowProperties.KEEP_TOGETHER);
	}

	@Override
	public BreakType getBreakBefore() {
		return this.getProperty(ContentFlowProperties.BREAK_BEFORE);
	}

	@Override
	public BreakType getBreakAfter() {
		return this.getProperty(ContentFlowProperties.BREAK_AFTER);
	}

	@Override
	public AlignmentInParent getVerticalPosition() {
		return this.getProperty(ContentFlowProperties.VERTICAL_POSITION);
	}

	/**
	 * The Integer is returned as stored, with no range check in this class.
	 */
	@Override
	public Integer getOrphans() {
		return this.getProperty(OrphanWidowProperties.ORPHANS);
	}

	@Override
	public Integer getWidows() {
		return this.getProperty(OrphanWidowProperties.WIDOWS);
	}

	@Override
	public RoleType getRole() {
		return getProperty(AccessibilityProperties.ROLE);
	}

	@Override
	public TextDirection getDirection() {
		return getProperty(BidiProperties.DIRECTION);
	}

	@Override
	public AlignmentInParent getHorizontalPosition() {
		return getProperty(HorizontalPositionProperties.HORIZONTAL_POSITION);
	}

	/**
	 * Returns a new, empty variant on each call; this class may call its own private constructor.
	 */
	@Override
	protected TableStyleVariant createInstance() {
		return new TableStyleVariant();
	}

	/**
	 * Unlike TableStyle.BuilderFactory, builder here takes the parent TableStyle, because every
	 * variant builder needs one to construct.
	 */
	public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<TableStyleVariant, TableStyleVariant.Builder, Table, TableStyle> {
		@Override
		public TableStyleVariant.Builder builder(final TableStyle parent) {
			return new TableStyleVariant.Builder(parent);
		}
	}

	/**
	 * Single shared factory without fields, so it carries no state from one builder to the next.
	 */
	public static final TableStyleVariant.BuilderFactory FACTORY = new TableStyleVariant.BuilderFactory();

	/**
	 * Private, so variants can be made only from inside this class and its nested classes.
	 */
	private TableStyleVariant() {
	}

	/**
	 * Same result as FACTORY.builder(parent): a new Builder bound to the given parent.
	 */
	public static TableStyleVariant.Builder builder(final TableStyle parent) {
		return new TableStyleVariant.Builder(parent);
	}

	/**
	 * Type parameters tie the builder to Table elements and to a TableStyle parent.
	 */
	public static class Builder extends AbstractStyleVariant.Builder<TableStyleVariant, TableStyleVariant.Builder, Table, TableStyle> {
		/**
		 * Package-private, so code outside this package must go through builder(parent) or
		 * FACTORY; the parent is handed unchanged to the superclass.
		 */
		Builder(final TableStyle parent) {
			super(parent);
		}

		/**
		 * Being nested, the builder can reach the private TableStyleVariant constructor.
		 */
		@Override
		protected TableStyleVariant createInstance() {
			return new TableStyleVariant();
		}

		/**
		 * Every setter stores the value as given, with no null check, and returns this so calls
		 * can be chained.
		 */
		public TableStyleVariant.Builder setBackgroundColor(final Color value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
			return this;
		}

		public TableStyleVariant.Builder setMargin(final Indents value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
			return this;
		}

		public TableStyleVariant.Builder setPadding(final Indents value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
			return this;
		}

		public TableStyleVariant.Builder setBorder(final Borders value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
			return this;
		}

		public TableStyleVariant.Builder setSpaceBefore(final Spacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
			return this;
		}

		public TableStyleVariant.Builder setSpaceAfter(final Spacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
			return this;
		}

		public TableStyleVariant.Builder setBackgroundThroughSpacing(final BackgroundThroughSpacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
			return this;
		}

		public TableStyleVariant.Builder setKeepWithNext(final Boolean value) {
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_NEXT, value);
			return this;
		}

		public TableStyleVariant.Builder setKeepWithPrevious(final Boolean value) {
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS, value);
			return this;
		}

		public TableStyleVariant.Builder setKeepTogether(final Boolean value) {
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_TOGETHER, value);
			return this;
		}

		public TableStyleVariant.Builder setBreakBefore(final BreakType value) {
			getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
			return this;
		}

		public TableStyleVariant.Builder setBreakAfter(final BreakType value) {
			getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
			return this;
		}

		public TableStyleVariant.Builder setVerticalPosition(final AlignmentInParent value) {
			getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
			return this;
		}

		/**
		 * No range check on the count; the value reaches the variant as given.
		 */
		public TableStyleVariant.Builder setOrphans(final Integer value) {
			getBuiltInstance().setProperty(OrphanWidowProperties.ORPHANS, value);
			return this;
		}

		public TableStyleVariant.Builder setWidows(final Integer value) {
			getBuiltInstance().setProperty(OrphanWidowProperties.WIDOWS, value);
			return this;
		}

		public TableStyleVariant.Builder setRole(final RoleType value) {
			getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
			return this;
		}

		public TableStyleVariant.Builder setDirection(final TextDirection value) {
			getBuiltInstance().setProperty(BidiProperties.DIRECTION, value);
			return this;
		}

		public TableStyleVariant.Builder setHorizontalPosition(final AlignmentInParent value) {
			getBuiltInstance().setProperty(HorizontalPositionProperties.HORIZONTAL_POSITION, value);
			return this;
		}
	}
}
