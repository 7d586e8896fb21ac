/*
 * Defines the style for endnote containers: the style object keeps its values through getProperty
 * and setProperty inherited from AbstractEndnoteContainerStyle, keyed by constants from the
 * property classes, and exposes them as typed getters grouped under ten property-group interfaces.
 * Values go in through the nested Builder, whose setters write into the instance returned by
 * getBuiltInstance and return the builder for chaining, and come out through the getters. A static
 * set of group names answers whether a named group applies, with or without an instance. isFor
 * ties the style to EndnoteContainer elements.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.EndnoteContainer;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionPropertyGroup;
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
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;

import java.util.HashSet;
import java.util.Set;

/**
 * The ten implemented interfaces match the ten names stored in PROPERTY_GROUPS one to one; adding
 * a group interface without adding its simple name to the set makes both support checks report
 * false for it.
 */
public class EndnoteContainerStyle
		extends AbstractEndnoteContainerStyle
		implements CommonPropertyGroup, BackgroundBorderPropertyGroup, PageBreakBorderPropertyGroup,
		ContentFlowPropertyGroup, RegionPropertyGroup, ColumnPropertyGroup, AccessibilityPropertyGroup,
		OverflowPropertyGroup, VerticalAlignmentPropertyGroup, HorizontalPositionPropertyGroup {
	/**
	 * Keys are the interfaces' simple names as plain strings, so a fully qualified name or a name
	 * in different letter case is not found. The set is filled once in the static block and not
	 * changed anywhere in this class.
	 */
	private final static Set<String> PROPERTY_GROUPS = new HashSet<>();
	static {
		// The strings are typed by hand rather than taken from the interface classes, so renaming
		// an interface leaves its old name here.
		PROPERTY_GROUPS.add("CommonPropertyGroup");
		PROPERTY_GROUPS.add("BackgroundBorderPropertyGroup");
		PROPERTY_GROUPS.add("PageBreakBorderPropertyGroup");
		PROPERTY_GROUPS.add("ContentFlowPropertyGroup");
		PROPERTY_GROUPS.add("RegionPropertyGroup");
		PROPERTY_GROUPS.add("ColumnPropertyGroup");
		PROPERTY_GROUPS.add("AccessibilityPropertyGroup");
		PROPERTY_GROUPS.add("OverflowPropertyGroup");
		PROPERTY_GROUPS.add("VerticalAlignmentPropertyGroup");
		PROPERTY_GROUPS.add("HorizontalPositionPropertyGroup");
	}

	/**
	 * Lets code check group support before any style exists. HashSet.contains is case-sensitive,
	 * so "RegionPropertyGroup" returns true while "regionpropertygroup" returns false, and a null
	 * id returns false.
	 */
	public static boolean supportsPropertyGroup(String groupId) {
		return PROPERTY_GROUPS.contains(groupId);
	}

	@Override
	public boolean isPropertyGroupSupported(String groupId) {
		// Reads the same static set as supportsPropertyGroup, so the instance answer and the
		// static answer are always the same.
		return PROPERTY_GROUPS.contains(groupId);
	}

	@Override
	public <T extends ContentElement> boolean isFor(T contentElement) {
		// instanceof also accepts subclasses of EndnoteContainer, and a null element gives false.
		return contentElement instanceof EndnoteContainer;
	}

	@Override
	public Iterable<Style<?>> getChildElementsStyles() {
		// Delegates unchanged to the base class; no filtering or copying happens in this override.
		return super.getChildElementsStyles();
	}

	@Override
	public Iterable<EndnoteContainerStyleVariant> getVariants() {
		// Same pass-through as above; the variants are whatever the base class holds.
		return super.getVariants();
	}

	// >>> CommonPropertyGroup

	@Override
	public String getAdditionalCssClasses() {
		// The getters apply no default and no conversion: each returns exactly what the base class
		// yields for its key, so an unset property comes back however getProperty reports it.
		return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
	}

	// >>> BackgroundBorderPropertyGroup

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

	// >>> PageBreakBorderPropertyGroup

	@Override
	public LineStyle getTopBorderAtPageBreak() {
		return getProperty(PageBreakBorderProperties.TOP_BORDER_AT_PAGE_BREAK);
	}

	@Override
	public LineStyle getBottomBorderAtPageBreak() {
		return getProperty(PageBreakBorderProperties.BOTTOM_BORDER_AT_PAGE_BREAK);
	}

	// >>> ContentFlowPropertyGroup

	@Override
	public Boolean getKeepWithNext() {
		// The three keep flags are boxed Boolean, so besides true and false a getter can pass on
		// an absent value to callers that must tell "not set" apart from false.
		return getProperty(ContentFlowProperties.KEEP_WITH_NEXT);
	}

	@Override
	public Boolean getKeepWithPrevious() {
		return getProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS);
	}

	@Override
	public Boolean getKeepTogether() {
		return getProperty(ContentFlowProperties.KEEP_TOGETHER);
	}

	@Override
	public BreakType getBreakBefore() {
		return getProperty(ContentFlowProperties.BREAK_BEFORE);
	}

	@Override
	public BreakType getBreakAfter() {
		return getProperty(ContentFlowProperties.BREAK_AFTER);
	}

	@Override
	public AlignmentInParent getVerticalPosition() {
		// Vertical position is read from ContentFlowProperties, while its horizontal counterpart
		// has its own group below; both return AlignmentInParent but use separate keys, so setting
		// one never changes the other.
		return getProperty(ContentFlowProperties.VERTICAL_POSITION);
	}

	// >>> RegionPropertyGroup

	@Override
	public String getRegionRef() {
		return getProperty(RegionProperties.REGION_REF);
	}

	@Override
	public Region getRegion() {
		return getProperty(RegionProperties.REGION);
	}

	// >>> ColumnPropertyGroup

	@Override
	public ColumnsDefinition getColumnsDefinition() {
		return getProperty(ColumnProperties.COLUMNS_DEFINITION);
	}

	// >>> AccessibilityPropertyGroup

	@Override
	public RoleType getRole() {
		return getProperty(AccessibilityProperties.ROLE);
	}

	// >>> OverflowPropertyGroup

	@Override
	public ElementSize getHeight() {
		return getProperty(OverflowProperties.HEIGHT);
	}

	@Override
	public VerticalOverflow getVerticalOverflow() {
		return getProperty(OverflowProperties.VERTICAL_OVERFLOW);
	}

	@Override
	public HorizontalOverflow getHorizontalOverflow() {
		return getProperty(OverflowProperties.HORIZONTAL_OVERFLOW);
	}

	@Override
	public Rotation getContentRotation() {
		return getProperty(OverflowProperties.CONTENT_ROTATION);
	}

    // >>> VerticalAlignmentPropertyGroup

    @Override
    public Alignment getVerticalAlignment() {
        return getProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT);
    }

    // >>> HorizontalPositionPropertyGroup

    @Override
    public AlignmentInParent getHorizontalPosition() {
        // Reads HorizontalPositionProperties, not ContentFlowProperties, which is why this getter
        // sits under its own group and its own entry in PROPERTY_GROUPS.
        return getProperty(HorizontalPositionProperties.HORIZONTAL_POSITION);
    }

    // <<<

	@Override
	protected EndnoteContainerStyle createInstance() {
		// Each call yields a new, separate EndnoteContainerStyle; this class sets no properties on
		// it.
		return new EndnoteContainerStyle();
	}

	/**
	 * The constructor is private, so outside code cannot call new directly; the nested Builder and
	 * BuilderFactory can, because nested classes share private access with the outer class.
	 */
	private EndnoteContainerStyle() {
		// nothing to do here
	}

	/**
	 * Each call returns a new Builder object; it is the same as FACTORY.builder().
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * The second type argument is the builder's own class, the self-type pattern that lets methods
	 * inherited from AbstractStyle.Builder return Builder; the third ties the style to
	 * EndnoteContainer.
	 */
	public static class Builder extends AbstractStyle.Builder<EndnoteContainerStyle, Builder, EndnoteContainer> {
		@Override
		protected EndnoteContainerStyle createInstance() {
			// Mirrors the outer createInstance so the builder side also produces a plain new
			// style.
			return new EndnoteContainerStyle();
		}

		// >>> CommonPropertyGroup

		public Builder setAdditionalCssClasses(String value) {
			// Every setter follows this shape: write the value into the instance being built under
			// the group's key, then return this so calls chain, for example
			// builder().setKeepTogether(true).setBreakBefore(type). A null value is handed to
			// setProperty unchanged; what it does there is up to the base class.
			getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
			return this;
		}

		// >>> BackgroundBorderPropertyGroup

		public Builder setBackgroundColor(Color value) {
			// Background, margin, padding, border and spacing setters all write to
			// BackgroundBorderProperties keys, matching the getters of the same names one to one.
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

		// >>> PageBreakBorderPropertyGroup

		public Builder setTopBorderAtPageBreak(LineStyle value) {
			getBuiltInstance().setProperty(PageBreakBorderProperties.TOP_BORDER_AT_PAGE_BREAK, value);
			return this;
		}

		public Builder setBottomBorderAtPageBreak(LineStyle value) {
			getBuiltInstance().setProperty(PageBreakBorderProperties.BOTTOM_BORDER_AT_PAGE_BREAK, value);
			return this;
		}

		// >>> ContentFlowPropertyGroup

		public Builder setKeepWithNext(Boolean value) {
			// Taking Boolean instead of boolean keeps the absent state available, matching the
			// boxed getters.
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
		 * Writes the ContentFlowProperties key; setHorizontalPosition at the end writes a
		 * different group's key even though both take AlignmentInParent.
		 */
		public Builder setVerticalPosition(AlignmentInParent value) {
			getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
			return this;
		}

		// >>> RegionPropertyGroup

		public Builder setRegionRef(String value) {
			// Region reference and region are two separate keys; setting one leaves the other as
			// it was.
			getBuiltInstance().setProperty(RegionProperties.REGION_REF, value);
			return this;
		}

		public Builder setRegion(Region value) {
			getBuiltInstance().setProperty(RegionProperties.REGION, value);
			return this;
		}

		// >>> ColumnPropertyGroup

		public Builder setColumnsDefinition(ColumnsDefinition value) {
			getBuiltInstance().setProperty(ColumnProperties.COLUMNS_DEFINITION, value);
			return this;
		}

		// >>> AccessibilityPropertyGroup

		public Builder setRole(RoleType value) {
			getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
			return this;
		}

		// >>> OverflowPropertyGroup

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

		// >>> VerticalAlignmentPropertyGroup

		public Builder setVerticalAlignment(Alignment value) {
			getBuiltInstance().setProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT, value);
			return this;
		}

		// >>> HorizontalPositionPropertyGroup

		public Builder setHorizontalPosition(AlignmentInParent value) {
			// The last setter; its getter under HorizontalPositionPropertyGroup reads the same
			// key.
			getBuiltInstance().setProperty(HorizontalPositionProperties.HORIZONTAL_POSITION, value);
			return this;
		}

		// <<<
	}

	/**
	 * Lets code that works with the abstract factory type obtain builders for this style without
	 * naming EndnoteContainerStyle.Builder.
	 */
	public static class BuilderFactory
			extends AbstractStyle.BuilderFactory<EndnoteContainerStyle, Builder, EndnoteContainer> {
		@Override
		public Builder builder() {
			// Returns a fresh Builder on every call, so builders from the factory never share
			// state with each other.
			return new Builder();
		}
	}

	/**
	 * One shared factory serves all callers; it holds no fields of its own, so sharing it carries
	 * no state between builds.
	 */
	public static final BuilderFactory FACTORY = new BuilderFactory();

}
