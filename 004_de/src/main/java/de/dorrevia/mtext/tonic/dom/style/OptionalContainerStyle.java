/*
 * Describes the style for OptionalContainer content elements as typed properties spread over nine
 * property groups. Each getter reads one group key through the inherited getProperty, and each
 * Builder setter writes that same key through setProperty on the instance being built. A static
 * set of group names answers which groups this style supports. A second static block registers
 * this class's default overrides in the shared mDefaultsOverrides map when the class is
 * initialised. The constructor is private, so instances come only through the nested Builder,
 * reached via builder() or the shared FACTORY.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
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
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;

import java.util.HashSet;
import java.util.Set;

public class OptionalContainerStyle extends AbstractStyle<OptionalContainer>
	implements CommonPropertyGroup, BackgroundBorderPropertyGroup, ContentFlowPropertyGroup,
	RegionPropertyGroup, ColumnPropertyGroup, AccessibilityPropertyGroup,
	OverflowPropertyGroup, VerticalAlignmentPropertyGroup, HorizontalPositionPropertyGroup
{
	/**
	 * Holds the simple names of the nine group interfaces in the implements clause, as plain
	 * strings. Lookups are exact and case-sensitive: "ColumnPropertyGroup" matches, while
	 * "columnPropertyGroup" or a fully qualified name does not. A group added to the implements
	 * clause is reported as unsupported until its name is also added here.
	 */
	private final static Set<String> PROPERTY_GROUPS = new HashSet<>();
	static
	{
		PROPERTY_GROUPS.add("CommonPropertyGroup");
		PROPERTY_GROUPS.add("BackgroundBorderPropertyGroup");
		PROPERTY_GROUPS.add("ContentFlowPropertyGroup");
		PROPERTY_GROUPS.add("RegionPropertyGroup");
		PROPERTY_GROUPS.add("ColumnPropertyGroup");
		PROPERTY_GROUPS.add("AccessibilityPropertyGroup");
		PROPERTY_GROUPS.add("OverflowPropertyGroup");
		PROPERTY_GROUPS.add("VerticalAlignmentPropertyGroup");
		PROPERTY_GROUPS.add("HorizontalPositionPropertyGroup");
	}



	/**
	 * Static form of isPropertyGroupSupported that needs no instance. Both consult the same set,
	 * so "RegionPropertyGroup" yields true and "NumberingPropertyGroup" yields false.
	 */
	public static boolean supportsPropertyGroup(String groupId)
	{
		return PROPERTY_GROUPS.contains(groupId);
	}



	/**
	 * Stores the overrides built by OptionalContainerStyleDefaultsOverrides in the inherited
	 * static mDefaultsOverrides map, keyed by this class. It runs once during class
	 * initialisation, after the group-name block above, so the entry exists before any
	 * OptionalContainerStyle instance is created.
	 */
	static
	{
		mDefaultsOverrides.put(OptionalContainerStyle.class, new OptionalContainerStyleDefaultsOverrides().createDefaultsOverrides());
	}



	/**
	 * Checks the same static set, so every OptionalContainerStyle gives the same answer whichever
	 * properties it has set.
	 */
	@Override
	public boolean isPropertyGroupSupported(String groupId)
	{
		return PROPERTY_GROUPS.contains(groupId);
	}



	/**
	 * Matches by runtime type, so subclasses of OptionalContainer also match. A null element
	 * yields false because instanceof is false for null.
	 */
	@Override
	public <T extends ContentElement> boolean isFor(T contentElement)
	{
		return contentElement instanceof OptionalContainer;
	}



	@Override
	public Iterable<Style<?>> getChildElementsStyles()
	{
		return super.getChildElementsStyles();
	}



	/**
	 * Narrows the declared element type to OptionalContainerStyleVariant, so callers can iterate
	 * the variants without casting. The contents come from the inherited implementation.
	 */
	@Override
	public Iterable<OptionalContainerStyleVariant> getVariants()
	{
		return super.getVariants();
	}



	/**
	 * Like every getter below, returns what the inherited getProperty yields for the named group
	 * constant. A getter and its Builder setter must use the same constant, or a value that is set
	 * is never read back.
	 */
	@Override
	public String getAdditionalCssClasses()
	{
		return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
	}



	@Override
	public Color getBackgroundColor()
	{
		return getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
	}



	@Override
	public Indents getMargin()
	{
		return getProperty(BackgroundBorderProperties.MARGIN);
	}



	@Override
	public Indents getPadding()
	{
		return getProperty(BackgroundBorderProperties.PADDING);
	}



	@Override
	public Borders getBorder()
	{
		return getProperty(BackgroundBorderProperties.BORDER);
	}



	@Override
	public Spacing getSpaceBefore()
	{
		return getProperty(BackgroundBorderProperties.SPACE_BEFORE);
	}



	@Override
	public Spacing getSpaceAfter()
	{
		return getProperty(BackgroundBorderProperties.SPACE_AFTER);
	}



	@Override
	public BackgroundThroughSpacing getBackgroundThroughSpacing()
	{
		return getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
	}



	/**
	 * The keep and break getters, and getVerticalPosition, all read ContentFlowProperties keys.
	 * The horizontal counterpart is read from HorizontalPositionProperties, although both
	 * positions return AlignmentInParent.
	 */
	@Override
	public Boolean getKeepWithNext()
	{
		return getProperty(ContentFlowProperties.KEEP_WITH_NEXT);
	}



	@Override
	public Boolean getKeepWithPrevious()
	{
		return getProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS);
	}



	@Override
	public Boolean getKeepTogether()
	{
		return getProperty(ContentFlowProperties.KEEP_TOGETHER);
	}



	@Override
	public BreakType getBreakBefore()
	{
		return getProperty(ContentFlowProperties.BREAK_BEFORE);
	}



	@Override
	public BreakType getBreakAfter()
	{
		return getProperty(ContentFlowProperties.BREAK_AFTER);
	}



	@Override
	public AlignmentInParent getVerticalPosition()
	{
		return getProperty(ContentFlowProperties.VERTICAL_POSITION);
	}



	@Override
	public String getRegionRef()
	{
		return getProperty(RegionProperties.REGION_REF);
	}



	@Override
	public Region getRegion()
	{
		return getProperty(RegionProperties.REGION);
	}



	@Override
	public ColumnsDefinition getColumnsDefinition()
	{
		return getProperty(ColumnProperties.COLUMNS_DEFINITION);
	}



	@Override
	public RoleType getRole()
	{
		return getProperty(AccessibilityProperties.ROLE);
	}



	/**
	 * Height sits under OverflowProperties together with both overflow modes and content rotation,
	 * so all four depend on OverflowPropertyGroup being listed in the supported set.
	 */
	@Override
	public ElementSize getHeight()
	{
		return getProperty(OverflowProperties.HEIGHT);
	}



	@Override
	public VerticalOverflow getVerticalOverflow()
	{
		return getProperty(OverflowProperties.VERTICAL_OVERFLOW);
	}



	@Override
	public HorizontalOverflow getHorizontalOverflow()
	{
		return getProperty(OverflowProperties.HORIZONTAL_OVERFLOW);
	}



	@Override
	public Rotation getContentRotation()
	{
		return getProperty(OverflowProperties.CONTENT_ROTATION);
	}



	@Override
	public Alignment getVerticalAlignment()
	{
		return getProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT);
	}



	@Override
	public AlignmentInParent getHorizontalPosition()
	{
		return getProperty(HorizontalPositionProperties.HORIZONTAL_POSITION);
	}



	/**
	 * Gives the inherited base class a new instance of this concrete type, created through the
	 * private constructor.
	 */
	@Override
	protected OptionalContainerStyle createInstance()
	{
		return new OptionalContainerStyle();
	}



	/**
	 * A factory used to create {@link OptionalContainerStyle} instances.
	 */
	public static class BuilderFactory extends AbstractStyle.BuilderFactory<OptionalContainerStyle, Builder, OptionalContainer>
	{
		/**
		 * Returns a new Builder on every call; the factory itself holds no per-build state.
		 */
		@Override
		public Builder builder()
		{
			return new Builder();
		}
	}



	/**
	 * A builder used to create {@link OptionalContainerStyle} instances.
	 */
	public static class Builder extends AbstractStyle.Builder<OptionalContainerStyle, Builder, OptionalContainer>
	{
		/**
		 * Creates the OptionalContainerStyle that this builder fills. As a nested class, it is
		 * allowed to call the outer class's private constructor.
		 */
		@Override
		protected OptionalContainerStyle createInstance()
		{
			return new OptionalContainerStyle();
		}



		/**
		 * Each setter writes one property key on the instance returned by getBuiltInstance and
		 * returns this builder, so calls chain. For example, builder().setMargin(m).setPadding(p)
		 * writes MARGIN and then PADDING through one builder.
		 */
		public Builder setAdditionalCssClasses(String value)
		{
			getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
			return this;
		}



		public Builder setBackgroundColor(Color value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
			return this;
		}



		public Builder setMargin(Indents value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
			return this;
		}



		public Builder setPadding(Indents value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
			return this;
		}



		public Builder setBorder(Borders value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
			return this;
		}



		public Builder setSpaceBefore(Spacing value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
			return this;
		}



		public Builder setSpaceAfter(Spacing value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
			return this;
		}



		public Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
			return this;
		}



		/**
		 * Accepts a boxed Boolean, so null can be passed; how setProperty treats a null value is
		 * decided by the base class.
		 */
		public Builder setKeepWithNext(Boolean value)
		{
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_NEXT, value);
			return this;
		}



		public Builder setKeepWithPrevious(Boolean value)
		{
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS, value);
			return this;
		}



		public Builder setKeepTogether(Boolean value)
		{
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_TOGETHER, value);
			return this;
		}



		public Builder setBreakBefore(BreakType value)
		{
			getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
			return this;
		}



		public Builder setBreakAfter(BreakType value)
		{
			getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
			return this;
		}



		public Builder setVerticalPosition(AlignmentInParent value)
		{
			getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
			return this;
		}



		public Builder setRegionRef(String value)
		{
			getBuiltInstance().setProperty(RegionProperties.REGION_REF, value);
			return this;
		}



		public Builder setRegion(Region value)
		{
			getBuiltInstance().setProperty(RegionProperties.REGION, value);
			return this;
		}



		public Builder setColumnsDefinition(ColumnsDefinition value)
		{
			getBuiltInstance().setProperty(ColumnProperties.COLUMNS_DEFINITION, value);
			return this;
		}



		public Builder setRole(RoleType value)
		{
			getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
			return this;
		}



		public Builder setHeight(ElementSize value)
		{
			getBuiltInstance().setProperty(OverflowProperties.HEIGHT, value);
			return this;
		}



		public Builder setVerticalOverflow(VerticalOverflow value)
		{
			getBuiltInstance().setProperty(OverflowProperties.VERTICAL_OVERFLOW, value);
			return this;
		}



		public Builder setHorizontalOverflow(HorizontalOverflow value)
		{
			getBuiltInstance().setProperty(OverflowProperties.HORIZONTAL_OVERFLOW, value);
			return this;
		}



		public Builder setContentRotation(Rotation value)
		{
			getBuiltInstance().setProperty(OverflowProperties.CONTENT_ROTATION, value);
			return this;
		}



		public Builder setVerticalAlignment(Alignment value)
		{
			getBuiltInstance().setProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT, value);
			return this;
		}



		/**
		 * Writes the HorizontalPositionProperties key, which is separate from the
		 * ContentFlowProperties.VERTICAL_POSITION key written by setVerticalPosition.
		 */
		public Builder setHorizontalPosition(AlignmentInParent value)
		{
			getBuiltInstance().setProperty(HorizontalPositionProperties.HORIZONTAL_POSITION, value);
			return this;
		}
	}



	/**
	 * Shared factory, initialised after both static blocks above because static blocks and static
	 * field initialisers run in textual order.
	 */
	public final static BuilderFactory FACTORY = new BuilderFactory();



	/**
	 * Private, so instances arise only from the createInstance methods of this class and its
	 * Builder.
	 */
	private OptionalContainerStyle()
	{
	}



	/**
	 * Behaves like FACTORY.builder(): each call returns a separate new Builder.
	 */
	public static Builder builder()
	{
		return new Builder();
	}
}
