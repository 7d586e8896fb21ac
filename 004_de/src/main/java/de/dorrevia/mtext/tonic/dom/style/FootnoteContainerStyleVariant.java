/*
 * Holds the style settings of a footnote container as keyed properties from seven property groups:
 * background and border, content flow, columns, accessibility, overflow, vertical alignment and
 * horizontal position. A Builder comes from builder(parent) or from FACTORY. Each Builder setter
 * writes one value through setProperty on the instance being built, using a constant from the
 * matching property class, and returns the builder so calls can be chained. Each getter here reads
 * that value back through getProperty with the same constant, so a setter and its getter must
 * always use the same key.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.FootnoteContainer;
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
 * Implements a style variant for {@link FootnoteContainer}
 * 
 */
public class FootnoteContainerStyleVariant extends AbstractStyleVariant<FootnoteContainer, FootnoteContainerStyle>
	implements BackgroundBorderPropertyGroup, ContentFlowPropertyGroup, ColumnPropertyGroup, AccessibilityPropertyGroup, OverflowPropertyGroup, VerticalAlignmentPropertyGroup, HorizontalPositionPropertyGroup
{
	/**
	 * Lets generic code that only knows AbstractStyleVariant.BuilderFactory get a builder for this
	 * variant type; FACTORY holds the instance created here.
	 */
	public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<FootnoteContainerStyleVariant, FootnoteContainerStyleVariant.Builder, FootnoteContainer, FootnoteContainerStyle>
	{
		@Override
		public FootnoteContainerStyleVariant.Builder builder(FootnoteContainerStyle parent)
		{
			// Gives the same result as the static builder(parent): a new Builder bound to the
			// given parent style.
			return new FootnoteContainerStyleVariant.Builder(parent);
		}
	}
	
	/**
	 * Each setter here writes into the object returned by getBuiltInstance() and returns this, so
	 * several properties can be set in one chained expression.
	 */
	public static class Builder extends AbstractStyleVariant.Builder<FootnoteContainerStyleVariant, FootnoteContainerStyleVariant.Builder, FootnoteContainer, FootnoteContainerStyle>
	{
		/**
		 * Package-private, so code outside this package gets a builder only through
		 * builder(parent) or FACTORY; the parent style is passed on to the base builder.
		 */
		Builder(FootnoteContainerStyle parent)
		{
			super(parent);
		}
		
		/**
		 * Supplies the concrete variant that the builder fills; it is needed because the variant's
		 * constructor is private and only this class and its nested types can call it.
		 */
		@Override
		protected FootnoteContainerStyleVariant createInstance()
		{
			return new FootnoteContainerStyleVariant();
		}
		
		/**
		 * @param value {@link Color} 
		 */
		public FootnoteContainerStyleVariant.Builder setBackgroundColor(Color value)
		{
			// The background colour, margin, padding, border, spacing and
			// background-through-spacing setters all store under BackgroundBorderProperties keys,
			// which the BackgroundBorderPropertyGroup getters read back.
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
			return this;
		}
		
		/**
		 * @param value {@link Indents} 
		 */
		public FootnoteContainerStyleVariant.Builder setMargin(Indents value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
			return this;
		}
		
		/**
		 * @param value {@link Indents} 
		 */
		public FootnoteContainerStyleVariant.Builder setPadding(Indents value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
			return this;
		}
		
		/**
		 * @param value {@link Borders} 
		 */
		public FootnoteContainerStyleVariant.Builder setBorder(Borders value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
			return this;
		}
		
		/**
		 * @param value {@link Spacing} 
		 */
		public FootnoteContainerStyleVariant.Builder setSpaceBefore(Spacing value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
			return this;
		}
		
		/**
		 * @param value {@link Spacing} 
		 */
		public FootnoteContainerStyleVariant.Builder setSpaceAfter(Spacing value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
			return this;
		}
		
		/**
		 * @param value {@link BackgroundThroughSpacing} 
		 */
		public FootnoteContainerStyleVariant.Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value)
		{
			// Takes its own BackgroundThroughSpacing type rather than a Boolean, unlike the keep
			// flags below.
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
			return this;
		}
		
		/**
		 * @param value {@link Boolean} 
		 */
		public FootnoteContainerStyleVariant.Builder setKeepWithNext(Boolean value)
		{
			// The keep, break and vertical position setters store under ContentFlowProperties
			// keys.
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_NEXT, value);
			return this;
		}
		
		/**
		 * @param value {@link Boolean} 
		 */
		public FootnoteContainerStyleVariant.Builder setKeepWithPrevious(Boolean value)
		{
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS, value);
			return this;
		}
		
		/**
		 * @param value {@link Boolean} 
		 */
		public FootnoteContainerStyleVariant.Builder setKeepTogether(Boolean value)
		{
			getBuiltInstance().setProperty(ContentFlowProperties.KEEP_TOGETHER, value);
			return this;
		}
		
		/**
		 * @param value {@link BreakType} 
		 */
		public FootnoteContainerStyleVariant.Builder setBreakBefore(BreakType value)
		{
			getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
			return this;
		}
		
		/**
		 * @param value {@link BreakType} 
		 */
		public FootnoteContainerStyleVariant.Builder setBreakAfter(BreakType value)
		{
			getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
			return this;
		}
		
		/**
		 * @param value {@link AlignmentInParent} 
		 */
		public FootnoteContainerStyleVariant.Builder setVerticalPosition(AlignmentInParent value)
		{
			// Vertical position is kept with the content flow keys, while horizontal position has
			// its own HorizontalPositionProperties key, although both take an AlignmentInParent.
			getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
			return this;
		}
		
		/**
		 * @param value {@link ColumnsDefinition} 
		 */
		public FootnoteContainerStyleVariant.Builder setColumnsDefinition(ColumnsDefinition value)
		{
			// The single column setting, stored under ColumnProperties.
			getBuiltInstance().setProperty(ColumnProperties.COLUMNS_DEFINITION, value);
			return this;
		}
		
		/**
		 * @param value {@link RoleType} 
		 */
		public FootnoteContainerStyleVariant.Builder setRole(RoleType value)
		{
			// The role is the only accessibility property this variant sets.
			getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
			return this;
		}
		
		/**
		 * @param value {@link ElementSize} 
		 */
		public FootnoteContainerStyleVariant.Builder setHeight(ElementSize value)
		{
			// Height is stored as an overflow property, next to the two overflow settings and
			// content rotation.
			getBuiltInstance().setProperty(OverflowProperties.HEIGHT, value);
			return this;
		}
		
		/**
		 * @param value {@link VerticalOverflow} 
		 */
		public FootnoteContainerStyleVariant.Builder setVerticalOverflow(VerticalOverflow value)
		{
			getBuiltInstance().setProperty(OverflowProperties.VERTICAL_OVERFLOW, value);
			return this;
		}
		
		/**
		 * @param value {@link HorizontalOverflow} 
		 */
		public FootnoteContainerStyleVariant.Builder setHorizontalOverflow(HorizontalOverflow value)
		{
			getBuiltInstance().setProperty(OverflowProperties.HORIZONTAL_OVERFLOW, value);
			return this;
		}
		
		/**
		 * @param value {@link Rotation} 
		 */
		public FootnoteContainerStyleVariant.Builder setContentRotation(Rotation value)
		{
			getBuiltInstance().setProperty(OverflowProperties.CONTENT_ROTATION, value);
			return this;
		}
		
		/**
		 * @param value {@link Alignment} 
		 */
		public FootnoteContainerStyleVariant.Builder setVerticalAlignment(Alignment value)
		{
			// Vertical alignment takes an Alignment and is stored under a different key from
			// vertical position, which takes an AlignmentInParent.
			getBuiltInstance().setProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT, value);
			return this;
		}
		
		/**
		 * @param value {@link AlignmentInParent} 
		 */
		public FootnoteContainerStyleVariant.Builder setHorizontalPosition(AlignmentInParent value)
		{
			getBuiltInstance().setProperty(HorizontalPositionProperties.HORIZONTAL_POSITION, value);
			return this;
		}
	}
	
	/**
	 * Each getter reads the key its Builder setter writes, which is how this class meets the
	 * property-group interfaces it implements.
	 */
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
	public ColumnsDefinition getColumnsDefinition()
	{
		return getProperty(ColumnProperties.COLUMNS_DEFINITION);
	}
	
	@Override
	public RoleType getRole()
	{
		return getProperty(AccessibilityProperties.ROLE);
	}
	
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
	 * The base class declares this hook; returning this concrete type keeps new instances of the
	 * right class, the same as the Builder's createInstance.
	 */
	@Override
	protected FootnoteContainerStyleVariant createInstance()
	{
		return new FootnoteContainerStyleVariant();
	}
	
	/**
	 * Shared factory instance; its builder(parent) does the same as the static builder(parent)
	 * below.
	 */
	public static final FootnoteContainerStyleVariant.BuilderFactory FACTORY = new FootnoteContainerStyleVariant.BuilderFactory();
	
	/**
	 * Private, so instances come only from createInstance, either here or in Builder.
	 */
	private FootnoteContainerStyleVariant()
	{
	}
	
	/**
	 * Main entry point: returns a new Builder tied to parent, on which setters are chained.
	 */
	public static FootnoteContainerStyleVariant.Builder builder(FootnoteContainerStyle parent)
	{
		return new FootnoteContainerStyleVariant.Builder(parent);
	}
}
