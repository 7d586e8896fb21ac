/*
 * Holds one variant of an inline-field style: a property bag keyed by constants from the
 * background/border, stretch and HTML-event property groups, tied to a parent InlineFieldStyle.
 * The constructor is private, so instances come from the nested Builder, reached through
 * builder(parent) or FACTORY. Each Builder setter writes one property into the instance from
 * getBuiltInstance() and returns the same Builder so calls chain. Each getter on the variant reads
 * the value back with getProperty under the same key, so a getter and its setter must share one
 * key constant or a stored value is never read back.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HTMLEventsProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HTMLEventsPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

/**
 * The three implemented group interfaces correspond to the three key classes the getters read
 * from. The generic arguments bind the variant to InlineField content and an InlineFieldStyle
 * parent.
 */
public class InlineFieldStyleVariant extends AbstractStyleVariant<InlineField, InlineFieldStyle> implements BackgroundBorderPropertyGroup, StretchPropertyGroup, HTMLEventsPropertyGroup
{
	/**
	 * The parent is handed unchanged to the Builder constructor, which passes it on to the base
	 * builder.
	 */
	public static InlineFieldStyleVariant.Builder builder(InlineFieldStyle parent) { return new InlineFieldStyleVariant.Builder(parent); }

	/**
	 * A single shared factory, so generic code typed on AbstractStyleVariant.BuilderFactory can
	 * create builders for this variant without naming this class.
	 */
	public final static BuilderFactory FACTORY = new BuilderFactory();
	public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<InlineFieldStyleVariant, Builder, InlineField, InlineFieldStyle>
	{
		/**
		 * Forwards to the static builder(parent), so both routes yield the same kind of Builder.
		 */
		public Builder builder(InlineFieldStyle parent)
		{
			return InlineFieldStyleVariant.builder(parent);
		}
	}

	/**
	 * Reads the value stored under BACKGROUND_COLOR, the key the Builder's setBackgroundColor
	 * writes.
	 */
	public Color getBackgroundColor()
	{
		return getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
	}

	public Indents getMargin()
	{
		return getProperty(BackgroundBorderProperties.MARGIN);
	}

	public Indents getPadding()
	{
		return getProperty(BackgroundBorderProperties.PADDING);
	}

	public Borders getBorder()
	{
		return getProperty(BackgroundBorderProperties.BORDER);
	}

	public Spacing getSpaceBefore()
	{
		return getProperty(BackgroundBorderProperties.SPACE_BEFORE);
	}

	public Spacing getSpaceAfter()
	{
		return getProperty(BackgroundBorderProperties.SPACE_AFTER);
	}

	public BackgroundThroughSpacing getBackgroundThroughSpacing()
	{
		return getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
	}

	/**
	 * Width and height are UnitValue, while the fill-container flags below are boxed Boolean and
	 * can hold null, so unboxing them into boolean without a check would throw.
	 */
	public UnitValue getWidth()
	{
		return getProperty(StretchProperties.WIDTH);
	}

	public UnitValue getHeight()
	{
		return getProperty(StretchProperties.HEIGHT);
	}

	public Boolean getFillContainerWidth()
	{
		return getProperty(StretchProperties.FILL_CONTAINER_WIDTH);
	}

	public Boolean getFillContainerHeight()
	{
		return getProperty(StretchProperties.FILL_CONTAINER_HEIGHT);
	}

	public Stretch getStretch()
	{
		return getProperty(StretchProperties.STRETCH);
	}

	public AlignmentInParent getVerticalAlignment()
	{
		return getProperty(StretchProperties.VERTICAL_ALIGNMENT);
	}

	public AlignmentInParent getHorizontalAlignment()
	{
		return getProperty(StretchProperties.HORIZONTAL_ALIGNMENT);
	}

	/**
	 * Reads HTMLEVENTS, the single key this class takes from HTMLEventsProperties.
	 */
	public HTMLEvents getHTMLEvents()
	{
		return getProperty(HTMLEventsProperties.HTMLEVENTS);
	}

	/**
	 * Returns a new, empty variant of this concrete type for the base class to use.
	 */
	@Override
	protected InlineFieldStyleVariant createInstance()
	{
		return new InlineFieldStyleVariant();
	}

	/**
	 * Setters write into the instance from getBuiltInstance() and return this, so calls chain,
	 * e.g. builder(parent).setWidth(w).setStretch(s).
	 */
	public static class Builder extends AbstractStyleVariant.Builder<InlineFieldStyleVariant, InlineFieldStyleVariant.Builder, InlineField, InlineFieldStyle>
	{
		/**
		 * Package-private, so code outside this package gets a Builder only from builder(parent)
		 * or FACTORY.
		 */
		Builder(InlineFieldStyle parent)
		{
			super(parent);
		}

		/**
		 * Supplies the empty variant the base builder fills. As a nested class it can reach the
		 * private constructor.
		 */
		@Override
		protected InlineFieldStyleVariant createInstance()
		{
			return new InlineFieldStyleVariant();
		}

		/**
		 * Writes BACKGROUND_COLOR, the key getBackgroundColor reads. A null argument is passed to
		 * setProperty as it is.
		 */
		public InlineFieldStyleVariant.Builder setBackgroundColor(Color value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
			return this;
		}

		public InlineFieldStyleVariant.Builder setMargin(Indents value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
			return this;
		}

		public InlineFieldStyleVariant.Builder setPadding(Indents value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
			return this;
		}

		public InlineFieldStyleVariant.Builder setBorder(Borders value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
			return this;
		}

		public InlineFieldStyleVariant.Builder setSpaceBefore(Spacing value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
			return this;
		}

		public InlineFieldStyleVariant.Builder setSpaceAfter(Spacing value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
			return this;
		}

		public InlineFieldStyleVariant.Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value)
		{
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
			return this;
		}

		/**
		 * From here the stretch-group setters use StretchProperties keys, matching the getters of
		 * the same names.
		 */
		public InlineFieldStyleVariant.Builder setWidth(UnitValue value)
		{
			getBuiltInstance().setProperty(StretchProperties.WIDTH, value);
			return this;
		}

		public InlineFieldStyleVariant.Builder setHeight(UnitValue value)
		{
			getBuiltInstance().setProperty(StretchProperties.HEIGHT, value);
			return this;
		}

		public InlineFieldStyleVariant.Builder setFillContainerWidth(Boolean value)
		{
			getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_WIDTH, value);
			return this;
		}

		public InlineFieldStyleVariant.Builder setFillContainerHeight(Boolean value)
		{
			getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_HEIGHT, value);
			return this;
		}

		public InlineFieldStyleVariant.Builder setStretch(Stretch value)
		{
			getBuiltInstance().setProperty(StretchProperties.STRETCH, value);
			return this;
		}

		public InlineFieldStyleVariant.Builder setVerticalAlignment(AlignmentInParent value)
		{
			getBuiltInstance().setProperty(StretchProperties.VERTICAL_ALIGNMENT, value);
			return this;
		}

		public InlineFieldStyleVariant.Builder setHorizontalAlignment(AlignmentInParent value)
		{
			getBuiltInstance().setProperty(StretchProperties.HORIZONTAL_ALIGNMENT, value);
			return this;
		}

		/**
		 * Stores the value under HTMLEVENTS, the key getHTMLEvents reads.
		 */
		public InlineFieldStyleVariant.Builder setHTMLEvents(HTMLEvents value)
		{
			getBuiltInstance().setProperty(HTMLEventsProperties.HTMLEVENTS, value);
			return this;
		}
	}

	/**
	 * Private, so instances come only from the createInstance overrides in this class and in its
	 * Builder.
	 */
	private InlineFieldStyleVariant()
	{
	}
}
