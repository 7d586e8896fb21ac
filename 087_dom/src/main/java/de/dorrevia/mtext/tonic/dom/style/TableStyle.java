/*
 * Defines the style object for Table elements. It declares eight property groups and answers which
 * group names it supports. Each property is exposed as a typed getter that reads a key through the
 * inherited getProperty. In this file values are written through the nested Builder, whose setters
 * store each value on the instance from getBuiltInstance and return the builder for chaining.
 * Class initialisation fills the group-name set and registers the table defaults from
 * TableStyleDefaultsOverrides under TableStyle.class. The private constructor leaves
 * createInstance, Builder, the static builder() and FACTORY as the ways in this file to get an
 * instance.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;

import java.util.HashSet;
import java.util.Set;

/**
 * Each interface implemented here must also have its simple name added to PROPERTY_GROUPS;
 * otherwise supportsPropertyGroup and isPropertyGroupSupported would report a group this class
 * implements as unsupported.
 */
public class TableStyle extends AbstractTableStyle implements
	CommonPropertyGroup,
	BackgroundBorderPropertyGroup,
	PageBreakBorderPropertyGroup,
	ContentFlowPropertyGroup,
	OrphanWidowPropertyGroup,
	AccessibilityPropertyGroup,
	BidiPropertyGroup,
	HorizontalPositionPropertyGroup
{
	/**
	 * Holds simple class names, not Class objects, so a lookup matches only the bare name string
	 * such as "BidiPropertyGroup"; a fully qualified name gives false. It is filled once in the
	 * static block below and only read afterwards.
	 */
	private static final Set<String> PROPERTY_GROUPS = new HashSet<>();
	static {
		PROPERTY_GROUPS.add(CommonPropertyGroup.class.getSimpleName());
		PROPERTY_GROUPS.add(BackgroundBorderPropertyGroup.class.getSimpleName());
		PROPERTY_GROUPS.add(PageBreakBorderPropertyGroup.class.getSimpleName());
		PROPERTY_GROUPS.add(ContentFlowPropertyGroup.class.getSimpleName());
		PROPERTY_GROUPS.add(OrphanWidowPropertyGroup.class.getSimpleName());
		PROPERTY_GROUPS.add(AccessibilityPropertyGroup.class.getSimpleName());
		PROPERTY_GROUPS.add(BidiPropertyGroup.class.getSimpleName());
		PROPERTY_GROUPS.add(HorizontalPositionPropertyGroup.class.getSimpleName());
	}

	/**
	 * Static form of the check, usable without an instance; it reads the same set as
	 * isPropertyGroupSupported, so the two always agree. A null argument gives false, since
	 * HashSet.contains(null) is false when no null was added.
	 */
	public static boolean supportsPropertyGroup(final String propertyGroup) {
		return PROPERTY_GROUPS.contains(propertyGroup);
	}

	static {
		// Builds the table defaults once, at class initialisation, and stores them in the
		// inherited mDefaultsOverrides map under the key TableStyle.class.
		mDefaultsOverrides.put(TableStyle.class, new TableStyleDefaultsOverrides().createDefaultsOverrides());
	}

	@Override
	public boolean isPropertyGroupSupported(final String propertyGroup) {
		return PROPERTY_GROUPS.contains(propertyGroup);
	}

	@Override
	public <T extends ContentElement> boolean isFor(final T contentElement) {
		// Matches by runtime type, so instances of any subclass of Table are accepted too; null
		// gives false because instanceof is false for null.
		return contentElement instanceof Table;
	}

	/**
	 * Delegates unchanged to AbstractTableStyle.
	 */
	@Override
	public Iterable<Style<?>> getChildElementsStyles() {
		return super.getChildElementsStyles();
	}

	/**
	 * Delegates unchanged to the superclass; the element type shows that a table style's variants
	 * are TableStyleVariant objects.
	 */
	@Override
	public Iterable<TableStyleVariant> getVariants() {
		return super.getVariants();
	}

	/**
	 * Each getter below reads its value by property key through the inherited getProperty, with
	 * the return type fixed by the key; what an unset key yields is decided there, not here.
	 */
	@Override
	public String getAdditionalCssClasses() {
		return this.getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
	}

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
	 * The two page-break border getters belong to PageBreakBorderPropertyGroup, which
	 * TableStyleVariant does not implement, so only the base style offers them.
	 */
	@Override
	public LineStyle getTopBorderAtPageBreak() {
		return this.getProperty(PageBreakBorderProperties.TOP_BORDER_AT_PAGE_BREAK);
	}

	@Override
	public LineStyle getBottomBorderAtPageBreak() {
		return this.getProperty(PageBreakBorderProperties.BOTTOM_BORDER_AT_PAGE_BREAK);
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
	 * For tables, TableStyleDefaultsOverrides sets both orphans and widows to 0.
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
	 * Returns a new, empty TableStyle on each call; this class may call its own private
	 * constructor.
	 */
	@Override
	protected TableStyle createInstance() {
		return new TableStyle();
	}

	/**
	 * Lets callers obtain a builder through a factory object; each builder() call returns a fresh
	 * Builder.
	 */
	public static class BuilderFactory extends AbstractStyle.BuilderFactory<TableStyle, TableStyle.Builder, Table> {
		@Override
		public TableStyle.Builder builder() {
			return new TableStyle.Builder();
		}
	}

	/**
	 * Single shared factory; it has no fields, so sharing it carries no state from one builder to
	 * the next.
	 */
	public static final TableStyle.BuilderFactory FACTORY = new TableStyle.BuilderFactory();

	/**
	 * Private, so code outside TableStyle and its nested classes cannot construct an instance
	 * directly.
	 */
	private TableStyle() {
	}

	/**
	 * Same result as FACTORY.builder(): a new Builder on every call.
	 */
	public static TableStyle.Builder builder() {
		return new TableStyle.Builder();
	}

	/**
	 * Setters write straight onto the instance under construction and return this, so calls can be
	 * chained.
	 */
	public static class Builder extends AbstractStyle.Builder<TableStyle, TableStyle.Builder, Table> {
		/**
		 * Being nested, the builder can reach the private TableStyle constructor.
		 */
		@Override
		protected TableStyle createInstance() {
			return new TableStyle();
		}

		/**
		 * The value is passed through as given; no check for null or empty is made here.
		 */
		public TableStyle.Builder setAdditionalCssClasses(final String value) {
			getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
			return this;
		}

		public TableStyle.Builder setBackgroundColor(final Color value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
			return this;
		}

		public TableStyle.Builder setMargin(final Indents value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
			return this;
		}

		public TableStyle.Builder setPadding(final Indents value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
			return this;
		}

		public TableStyle.Builder setBorder(final Borders value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
			return this;
		}

		public TableStyle.Builder setSpaceBefore(final Spacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
			return this;
		}

		public TableStyle.Builder setSpaceAfter(final Spacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
			return this;
		}

		public TableStyle.Builder setBackgroundThroughSpacing(final BackgroundThroughSpacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
			return this;
		}

		public TableStyle.Builder setTopBorderAtPageBreak(final LineStyle value) {
			getBuiltInstance().setProperty(PageBreakBorderProperties.TOP_BORDER_AT_PAGE_BREAK, value);
			return this;
		}

		public TableStyle.Builder setBottomBorderAtPageBreak(final LineStyle value) {
			getBuiltInstance().setProperty(PageBreakBorderProperties.BOTTOM_BORDER_AT_PAGE_BREAK, value);
			return this;
		}

		public TableStyle.Builder setKeepWithNext(final Boolean value) {
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_NEXT, value);
			return this;
		}

		public TableStyle.Builder setKeepWithPrevious(final Boolean value) {
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS, value);
			return this;
		}

		public TableStyle.Builder setKeepTogether(final Boolean value) {
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_TOGETHER, value);
			return this;
		}

		public TableStyle.Builder setBreakBefore(final BreakType value) {
			getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
			return this;
		}

		public TableStyle.Builder setBreakAfter(final BreakType value) {
			getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
			return this;
		}

		public TableStyle.Builder setVerticalPosition(final AlignmentInParent value) {
			getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
			return this;
		}

		/**
		 * Integer values go in unchanged; no range check happens here, so a negative number
		 * reaches the style as is.
		 */
		public TableStyle.Builder setOrphans(final Integer value) {
			getBuiltInstance().setProperty(OrphanWidowProperties.ORPHANS, value);
			return this;
		}

		public TableStyle.Builder setWidows(final Integer value) {
			getBuiltInstance().setProperty(OrphanWidowProperties.WIDOWS, value);
			return this;
		}

		public TableStyle.Builder setRole(final RoleType value) {
			getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
			return this;
		}

		public TableStyle.Builder setDirection(final TextDirection value) {
			getBuiltInstance().setProperty(BidiProperties.DIRECTION, value);
			return this;
		}

		public TableStyle.Builder setHorizontalPosition(final AlignmentInParent value) {
			getBuiltInstance().setProperty(HorizontalPositionProperties.HORIZONTAL_POSITION, value);
			return this;
		}
	}
}
